/*
 * Plain OrmLite DAO for PoiListChapter rows keyed by an Integer id; it adds no queries to
 * TwBaseDao, and both constructors pass their arguments straight on.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.PoiListChapter;

import java.sql.SQLException;

public class PoiListChapterDao extends TwBaseDao<PoiListChapter, Integer> {

    public PoiListChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<PoiListChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PoiListChapterDao(ConnectionSource connectionSource, Class<PoiListChapter> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
