/*
 * Gives typed access to the LocationMapGuideMapping table, whose rows have no single id column (id
 * type Void). It adds no queries of its own; LocationMapEntryDao joins on its query builder to
 * match map entries to a guide by guideId.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;

public class LocationMapGuideMappingDao extends TwBaseDao<LocationMapGuideMapping, Void> {
    public LocationMapGuideMappingDao(Class<LocationMapGuideMapping> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationMapGuideMappingDao(ConnectionSource connectionSource, Class<LocationMapGuideMapping> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMapGuideMappingDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMapGuideMapping> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }
}
