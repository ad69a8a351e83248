/*
 * Checks LocationMapEntry rows against LocationMapGuideMapping rows reached through the CORE
 * database helper. It tells whether entries for a guide are downloaded and whether any entry
 * carries a version other than the given one. Guide filters join both tables on locationId; the
 * remaining methods list entries or delete them.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;
import java.util.List;

public class LocationMapEntryDao extends TwBaseDao<LocationMapEntry, Integer> {

    public LocationMapEntryDao(Class<LocationMapEntry> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationMapEntryDao(ConnectionSource connectionSource, Class<LocationMapEntry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMapEntryDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMapEntry> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Joins entries to the mappings with this guideId, loading only locationId and at most one
     * row, so the result is true as soon as one mapped entry exists.
     */
    public boolean hasAnyDownloaded(int guideId) throws SQLException {
        QueryBuilder<LocationMapGuideMapping, Void> mappingsOfOtherGuides =
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao().queryBuilder();
        mappingsOfOtherGuides.where().eq("guideId", guideId);

        List<LocationMapEntry> downloadedFromLiveScheme = queryBuilder().selectColumns("locationId").limit(1L)
                .join("locationId", "locationId", mappingsOfOtherGuides)
                .query();
        return !downloadedFromLiveScheme.isEmpty();
    }

    /**
     * Rows with a null version never count as old; e.g. with actualVersion "3", versions "2" and
     * "4" count, while "3" and null do not.
     */
    public boolean hasAnyOld(String actualVersion) throws SQLException {
        return !queryBuilder().limit(1L).selectColumns("locationId").where()
                .isNotNull("version").and().ne("version", actualVersion)
                .query().isEmpty();
    }

    public List<LocationMapEntry> getDownloaded(int guideId) throws SQLException {
        QueryBuilder<LocationMapGuideMapping, Void> mappingsOfOtherGuides =
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao().queryBuilder();
        mappingsOfOtherGuides.where().eq("guideId", guideId);

        // The join is inner, so entries without a mapping for this guide are left out, and an
        // entry appears once for each matching mapping row.
        return queryBuilder().join("locationId", "locationId", mappingsOfOtherGuides).query();
    }

    /**
     * A delete builder with no where clause removes every row and returns how many were deleted.
     */
    public int deleteAll() throws SQLException {
        return deleteBuilder().delete();
    }
}
