package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * Base for DAOs whose rows come from a hand-written query instead of a table. Filters are built
 * with a Where and appended to that query; rows are mapped with the safe raw row mapper.
 */
public abstract class BaseRawQueryDao<T, ID> extends TwBaseDao<T, ID> {

    public BaseRawQueryDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public BaseRawQueryDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    protected abstract String getRawQuery();

    /**
     * True when the raw query must be enclosed in a subselect, so that the WHERE clause can name
     * the query's column aliases.
     */
    protected abstract boolean isWrapQueryNeeded();

    protected String prepareQuery(Where<?, ?> where) throws SQLException {
        return prepareQuery(where.getStatement());
    }

    protected String prepareQuery(String whereSql) {
        String query = isWrapQueryNeeded() ? "SELECT * FROM (" + getRawQuery() + ")" : getRawQuery();
        return query + " WHERE " + whereSql;
    }

    protected List<T> executeRawSelectQuery(String query) throws SQLException {
        return queryRaw(query, getRawRowMapper()).getResults();
    }

    protected T executeRawSelectQuerySingle(String query) throws SQLException {
        return queryRaw(query, getRawRowMapper()).getFirstResult();
    }
}
