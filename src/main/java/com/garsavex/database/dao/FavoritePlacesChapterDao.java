/*
 * Plain OrmLite DAO for FavoritePlacesChapter rows keyed by an Integer id; it adds no queries to
 * TwBaseDao, and both constructors pass a table config or the entity class straight on.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FavoritePlacesChapter;

import java.sql.SQLException;

public class FavoritePlacesChapterDao extends TwBaseDao<FavoritePlacesChapter, Integer> {

    public FavoritePlacesChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<FavoritePlacesChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public FavoritePlacesChapterDao(ConnectionSource connectionSource, Class<FavoritePlacesChapter> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
