/*
 * Gives the base raw-query DAO the SQL text that maps ServerSideChapterFilter rows. Each row
 * describes the child view of a category mapping entry. The inner select joins
 * categoryLocationMapping to location and locationlanguage, using the entry's childViewId, guideId
 * and tripId, plus the language for the name row. It also left joins locationfacts, so a location
 * with no facts still yields a row. The outer select takes the chapter columns from that subquery.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.ServerSideChapterFilter;

import java.sql.SQLException;

/**
 * The key type is Void, so these rows are used without a primary key.
 */
public class ServerSideChapterFilterDao extends BaseRawQueryDao<ServerSideChapterFilter, Void> {
    //region ctor
    public ServerSideChapterFilterDao(ConnectionSource connectionSource, DatabaseTableConfig<ServerSideChapterFilter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideChapterFilterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideChapterFilter.class);
    }
    //endregion

    //region overrides
    @Override
    protected String getRawQuery() {
        // This returns a template, not a finished statement. It holds the literal markers
        // $WHERE_CLAUSE$, ^2 and ^1, which this class never fills in. itemType is always NULL.
        // possibleChildCount comes from the mapping's count and position from its seqOrder. The
        // inner left join can give one row per fact. factValue is not in the outer select list, so
        // the outer DISTINCT folds rows that differ only in their fact back into one.
        return " SELECT DISTINCT\n" +
                "              subquery.title,\n" +
                "              subquery.categorySubName,\n" +
                "              subquery.contentSourceId,\n" +
                "              subquery.listItemTypeId,\n" +
                "              subquery.itemType,\n" +
                "              subquery.ancestorViewId,\n" +
                "              subquery.parentViewId,\n" +
                "              subquery.currentViewId,\n" +
                "              subquery.childViewId,\n" +
                "              subquery.guideId,\n" +
                "              subquery.tripId,\n" +
                "              subquery.language,\n" +
                "              subquery.locationId,\n" +
                "              subquery.parentId,\n" +
                "              subquery.categoryId,\n" +
                "              subquery.votes,\n" +
                "              subquery.added_to_trip_count,\n" +
                "              subquery.hasImage,\n" +
                "              subquery.latitude,\n" +
                "              subquery.longitude,\n" +
                "              subquery.mediaSourceType,\n" +
                "              subquery.mediaSourceAuthor,\n" +
                "              subquery.ltpLevel,\n" +
                "              subquery.categorySubId,\n" +
                "              subquery.elevation,\n" +
                "              subquery.possibleChildCount,\n" +
                "              subquery.iconId,\n" +
                "              subquery.path,\n" +
                "              subquery.commonName,\n" +
                "              subquery.position,\n" +
                "              subquery.isPreviewRestrictable\n" +
                "          FROM (\n" +
                "          SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
                "                 ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
                "                 NULL as itemType,\n" +
                "                 clm.ancestorViewId as ancestorViewId,\n" +
                "                 clm.parentViewId as parentViewId,\n" +
                "                 clm.currentViewId as currentViewId,\n" +
                "                 clm.childViewId as childViewId,\n" +
                "                 clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
                "                 clm.count as possibleChildCount, clm.seqOrder as position,\n" +
                "                 clm.iconId as iconId,\n" +
                "                 l.path as path,\n" +
                "                 clm.commonName as commonName,\n" +
                "                 l.locationId as locationId, l.parentId as parentId,\n" +
                "                 l.guideId as guideId, l.tripId as tripId,\n" +
                "                 l.categoryId as categoryId, l.votes as votes,\n" +
                "                 l.added_to_trip_count as added_to_trip_count,\n" +
                "                 l.hasImage as hasImage,\n" +
                "                 l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
                "                 l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
                "                 l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                "                  l.isPreviewRestrictable as isPreviewRestrictable,\n" +
                "                  lf.value as factValue" +
                "          FROM categoryLocationMapping clm\n" +
                "          JOIN location l ON clm.childViewId = l.locationId AND clm.guideId = l.guideId AND clm.tripId = l.tripId \n" +
                "          JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND clm.guideId = ll.guideId AND clm.tripId = ll.tripId AND ll.language = clm.language\n" +
                "          LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND lf.guideId = l.guideId AND lf.tripId = l.tripId \n" +
                "          $WHERE_CLAUSE$\n" +
                "          ^2\n" +
                "          ) as subquery\n" +
                "      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid AND lf.guideId=subquery.guideId AND lf.tripId=subquery.tripId ^1";
    }

    /**
     * This is constant false. The text above already has its own outer SELECT around a named
     * subquery.
     */
    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }
    //endregion
}
