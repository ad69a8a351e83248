/*
 * Lists distinct sub-category names and ids for the child locations of server-side chapters. The
 * raw query is a derived table that joins each category mapping to the location and localized
 * location rows of its child view, matching guide, trip and language. A WHERE clause is built with
 * ORMLite on the ServerSideChapter DAO and is then appended to that raw query. The WHERE filters
 * on column names the derived table exposes.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class DistinctChildCategoryDao extends BaseRawQueryDao<DistinctChildCategory, Void> {
    public DistinctChildCategoryDao(ConnectionSource connectionSource, DatabaseTableConfig<DistinctChildCategory> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public DistinctChildCategoryDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DistinctChildCategory.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }

    @Override
    protected String getRawQuery() {
        // The inner select renames its columns (parentViewId, currentViewId, guideId, tripId,
        // language) so the unqualified WHERE from constructMainSelectionWhere can filter on them.
        // Rows with a null categorySubName are dropped.
        return "SELECT distinct categorySubName as value, categorySubId as id FROM (  SELECT ll.categorySubName as categorySubName,  l.categorySubId as categorySubId,  clm.parentViewId as parentViewId,  clm.currentViewId as currentViewId,  clm.childViewId as childViewId,  clm.guideId as guideId,  clm.tripId as tripId,  clm.language as language,  l.locationId as locationId  FROM categoryLocationMapping clm  JOIN location l ON clm.childViewId = l.locationId AND                    clm.guideId = l.guideId AND                     clm.tripId = l.tripId  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                              clm.guideId = ll.guideId AND                              clm.tripId = ll.tripId AND                              ll.language = clm.language  WHERE ll.categorySubName IS NOT NULL ) ";
    }

    /**
     * Moves one level below the chapter. A chapter with current view 10 and child view 20 matches
     * mappings whose parentViewId is 10 and whose currentViewId is 20. It returns the categories
     * of those mappings' child-view locations.
     */
    public List<DistinctChildCategory> getDistinctChaptersForSSC(ServerSideChapter chapter) throws SQLException {
        Where<ServerSideChapter, Void> where = constructMainSelectionWhere(chapter.getGuideId(), chapter.getTripId(), chapter.getLanguage())
                .and().eq("currentViewId", chapter.getChildViewId())
                .and().eq("parentViewId", chapter.getCurrentViewId());
        // Only the rendered WHERE text of the builder is used. It is passed to prepareQuery, and
        // the result runs as raw SQL on this DAO.
        return executeRawSelectQuery(prepareQuery(where.getStatement()));
    }

    /**
     * Builds the guide, trip and language filter from the ServerSideChapter DAO of the guide's
     * GUIDES database. Callers can chain further conditions onto it.
     */
    public Where<ServerSideChapter, Void> constructMainSelectionWhere(int guideId, int tripId, Language language) throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getServerSideChapterDao().queryBuilder().where()
                .eq("language", language)
                .and()
                .eq("guideId", guideId)
                .and()
                .eq("tripId", tripId);
    }
}
