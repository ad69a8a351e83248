/*
 * Builds Guide objects with a raw join that starts from guidelanguage and runs through the guide's
 * root location, its localized name and its 'guide_name' metadata. getGuide builds an ORMLite
 * WHERE on the select-list names, has the base class render it onto the raw query, and reads one
 * row. GuideUpdatedEvent carries a guide id, language and time, and can be checked against a
 * Guide.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class GuideDao extends BaseRawQueryDao<Guide, Void> {
    /**
     * These names must match aliases in the raw select list, because the WHERE in getGuide uses
     * them unqualified.
     */
    public static final String COLUMN_LANGUAGE = "language", COLUMN_PARTNER_ID = "partnerId", COLUMN_TRIP_ID = "tripId", COLUMN_LOCATION_ID = "locationId";

    public GuideDao(ConnectionSource connectionSource, DatabaseTableConfig<Guide> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        // Opts in to the base class wrapping of the raw query, unlike DistinctChildCategoryDao.
        return true;
    }

    @Override
    protected String getRawQuery() {
        // The root location is the one whose locationId equals the guide id. Because all the joins
        // are LEFT, the location fields are null when that row is missing, and tripId (from
        // guidemetadata) is null without a guide_name entry. The name takes the metadata value
        // first. Metadata 'City Guide' over the location name 'Vienna' gives 'City Guide'.
        return "SELECT DISTINCT \n" +
                "l.locationId as locationId, gl.guideId as guideId, gl.productType as productType, gmd.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes, " +
                " \n" +
                "l.added_to_trip_count as added_to_trip_count, l.hasImage as hasImage, " +
                " l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType, " +
                " \n" +
                "l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel, " +
                " l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                "coalesce(gmd.value,ll.name) as name, " +
                "\ngl.language as language FROM guidelanguage gl\n" +
                "LEFT JOIN location l ON l.locationId = gl.guideId AND l.guideId = gl.guideId \n" +
                "LEFT JOIN locationlanguage ll ON ll.locationId = gl.guideId and ll.language=gl.language\n" +
                "LEFT JOIN guidemetadata gmd ON gmd.guideId = gl.guideId AND gmd.language = gl.language and  gmd.key='guide_name'\n";
    }

    public GuideDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Guide.class);
    }

    /**
     * Reloads a guide from its location id, trip id and language. Its other fields are not used.
     */
    public Guide getGuide(Guide guide) throws SQLException {
        return getGuide(guide.getLocationId(), guide.getTripId(), guide.getLanguage());
    }

    public Guide getGuide(int locationId, int tripId, Language language) throws SQLException {
        checkForInitialized();
        Where<Guide, Void> where = queryBuilder().where().eq(COLUMN_LOCATION_ID, locationId)
                .and().eq(COLUMN_TRIP_ID, tripId)
                .and().eq(COLUMN_LANGUAGE, language);
        // The WHERE is rendered into raw SQL and run, and the result is read as a single Guide.
        String query = prepareQuery(where);
        return executeRawSelectQuerySingle(query);
    }

    /**
     * Reads from the CORE database's LocationMapEntryDao, not from this DAO's connection.
     */
    public List<LocationMapEntry> getGuideMapEntries(int guideId) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().getDownloaded(guideId);
    }

    /**
     * Immutable notice that a guide in one language was updated at a given time.
     */
    public static final class GuideUpdatedEvent {
        private int mGuideId;
        private Language mLanguage;
        private Date mUpdateTime;

        public GuideUpdatedEvent(int guideId, Language language, Date updateTime) {
            mGuideId = guideId;
            mLanguage = language;
            mUpdateTime = updateTime;
        }

        public GuideUpdatedEvent(Guide guide, Date updateTime) {
            this(guide.getGuideId(), guide.getLanguage(), updateTime);
        }

        public int getGuideId() {
            return mGuideId;
        }

        public Language getLanguage() {
            return mLanguage;
        }

        public Date getUpdateTime() {
            return mUpdateTime;
        }

        /**
         * False for a null guide. Otherwise it matches on guide id and language only, with trip
         * and update time ignored.
         */
        public boolean isForGuide(Guide guide) {
            return guide != null && guide.getGuideId() == mGuideId && guide.getLanguage() == mLanguage;
        }
    }
}
