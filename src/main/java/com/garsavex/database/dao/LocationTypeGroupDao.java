/*
 * Fetches location type groups by id in one language: either a list for several ids, or the single
 * first match for one id. Both lookups build a new query on each call, without cached prepared
 * statements.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeGroup;

import java.sql.SQLException;
import java.util.List;

public class LocationTypeGroupDao extends TwBaseDao<LocationTypeGroup, Void> {
    public LocationTypeGroupDao(Class<LocationTypeGroup> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationTypeGroupDao(ConnectionSource connectionSource, Class<LocationTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationTypeGroupDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationTypeGroup> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Both conditions must hold, so ids with no row in the requested language are simply missing
     * from the list rather than causing an error.
     */
    public List<LocationTypeGroup> getTypeGroupsForIds(List<Integer> locationTypeGroupIds,
                                                       Language language) throws SQLException {
        return queryBuilder().where().in("locationTypeGroupId", locationTypeGroupIds).and().eq("language", language).query();
    }

    /**
     * queryForFirst returns null when the id has no row in that language.
     */
    public LocationTypeGroup getTypeGroupForId(int locationTypeGroupId, Language language) throws SQLException {
        return queryBuilder().where().eq("locationTypeGroupId", locationTypeGroupId)
                .and().eq("language", language).queryForFirst();
    }
}
