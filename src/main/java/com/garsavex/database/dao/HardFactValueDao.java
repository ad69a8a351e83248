/*
 * Plain OrmLite DAO for HardFactValue rows keyed by an Integer id; it adds no queries to
 * TwBaseDao, and both constructors pass their arguments straight on.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.HardFactValue;

import java.sql.SQLException;

public class HardFactValueDao extends TwBaseDao<HardFactValue, Integer> {

    public HardFactValueDao(ConnectionSource connectionSource, DatabaseTableConfig<HardFactValue> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public HardFactValueDao(ConnectionSource connectionSource, Class<HardFactValue> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
