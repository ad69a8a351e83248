/*
 * Looks up facility type groups by group id for a single language.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class FacilityTypeGroupDao extends TwBaseDao<FacilityTypeGroup, Integer> {
    public FacilityTypeGroupDao(Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityTypeGroupDao(ConnectionSource connectionSource, Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityTypeGroupDao(ConnectionSource connectionSource, DatabaseTableConfig<FacilityTypeGroup> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Keeps the groups whose id is in the collection, in ascending seqOrder.
     */
    public List<FacilityTypeGroup> getGroupsForIds(Collection<Integer> facilityGroupIds, Language language) throws SQLException {
        return queryBuilder().orderBy("seqOrder", true).where().in("facilityGroupId", facilityGroupIds).and().eq("language", language).query();
    }

    /**
     * Returns the first group matching the id and language, or null when none matches
     * (queryForFirst).
     */
    public FacilityTypeGroup getGroupForId(int facilityGroupId, Language language) throws SQLException {
        return queryBuilder().where().eq("facilityGroupId", facilityGroupId).and().eq("language", language).queryForFirst();
    }
}
