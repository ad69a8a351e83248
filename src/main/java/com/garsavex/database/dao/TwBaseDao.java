package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * Base for the app's DAOs. It replaces the default raw row mapper with a SafeRawRowMapper built
 * once per DAO.
 */
public abstract class TwBaseDao<T, ID> extends BaseDaoImpl<T, ID> {

    private RawRowMapper<T> rawRowMapper;

    public TwBaseDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        // getUnmappedColumnNames runs from this constructor, before any subclass fields are
        // initialised. An override must not rely on subclass instance state.
        rawRowMapper = new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
    }

    public TwBaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        rawRowMapper = new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
    }

    public TwBaseDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
        // Table info is not available yet; the mapper is built in initialize().
    }

    @Override
    public void initialize() throws SQLException {
        super.initialize();
        if (rawRowMapper == null) {
            rawRowMapper = new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
        }
    }

    @Override
    public RawRowMapper<T> getRawRowMapper() {
        // Returns the same mapper instance on every call.
        return rawRowMapper;
    }

    /**
     * Return column names the raw row mapper should leave unmapped,
     * override this method in subclasses when necessary.
     * @return A set of column names, empty by default.
     */
    protected Set<String> getUnmappedColumnNames() {
        return Collections.emptySet();
    }

}
