/*
 * Queries facility types and keeps only those that have facilities for a guide. A grouped subquery
 * on the Facility table gives the distinct facilityTypeId values for that guide with tripId 0. It
 * is nested as an IN condition in the type query, which filters by language and sorts by seqOrder.
 * The subquery builder comes from the guide's FACILITIES database helper, but it is embedded in
 * this DAO's statement.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class FacilityTypeDao extends TwBaseDao<FacilityType, Integer> {
    public FacilityTypeDao(Class<FacilityType> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityTypeDao(ConnectionSource connectionSource, Class<FacilityType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityTypeDao(ConnectionSource connectionSource, DatabaseTableConfig<FacilityType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public List<FacilityType> getNonEmptyTypesForGuide(int guideId, Language language) throws SQLException {
        QueryBuilder<Facility, Integer> facilityIntegerQueryBuilder = DBHelperFactory.getHelper(guideId, DatabaseType.FACILITIES).getFacilityDao().queryBuilder();
        // Only facilities with tripId 0 count, so types that exist only in other trips are left
        // out.
        facilityIntegerQueryBuilder.selectColumns("facilityTypeId").groupBy("facilityTypeId").where().eq("guideId", guideId).and().eq("tripId", 0);
        return queryBuilder().orderBy("seqOrder", true).where().eq("language", language).and().in("facilityTypeId", facilityIntegerQueryBuilder).query();
    }

    /**
     * Same as getNonEmptyTypesForGuide, but the types are also limited to one facility group.
     */
    public List<FacilityType> getNonEmptyTypesForGuideAndGroup(int guideId, int facilityGroupId, Language language) throws SQLException {
        QueryBuilder<Facility, Integer> facilityIntegerQueryBuilder = DBHelperFactory.getHelper(guideId, DatabaseType.FACILITIES).getFacilityDao().queryBuilder();
        facilityIntegerQueryBuilder.selectColumns("facilityTypeId").groupBy("facilityTypeId").where().eq("guideId", guideId).and().eq("tripId", 0);
        return queryBuilder().orderBy("seqOrder", true).where().eq("language", language).and()
                .eq("facilityGroupId", facilityGroupId).and()
                .in("facilityTypeId", facilityIntegerQueryBuilder).query();
    }

    /**
     * Has no language filter, so one type id can come back once per language. No order is set.
     */
    public List<FacilityType> getTypesForTypeIds(Collection<Integer> facilityTypeIds) throws SQLException {
        return queryBuilder().where().in("facilityTypeId", facilityTypeIds).query();
    }
}
