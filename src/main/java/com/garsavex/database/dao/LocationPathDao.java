/*
 * Reads the path strings stored for a location within a guide and wraps one of them as a
 * LocationPath, returning LocationPath.EMPTY when no row matches. The first-path and existence
 * lookups reuse prepared queries with shared SelectArg bindings. The shortest and longest lookups
 * build a new raw query on each call, which also computes each path's length.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.LocationPath;
import com.garsavex.models.LocationPathRow;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocationPathDao extends TwBaseDao<LocationPathRow, Void> {

    private final SelectArg locationIdArg = new SelectArg();
    private final SelectArg guideIdArg = new SelectArg();

    private PreparedQuery<LocationPathRow> queryLocationPaths;
    private PreparedQuery<LocationPathRow> queryAllPathsForGuide;


    public LocationPathDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationPathRow> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationPathDao(ConnectionSource connectionSource, Class<LocationPathRow> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationPathDao(Class<LocationPathRow> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * No ordering is given, so when the location has several paths the one returned is whichever
     * row the database yields first.
     */
    public LocationPath getFirstPath(int locationId, int guideId) throws SQLException {
        locationIdArg.setValue(locationId);
        guideIdArg.setValue(guideId);

        if (queryLocationPaths == null) {
            queryLocationPaths = queryBuilder().where().eq("locationId", locationIdArg).and().eq("guideId", guideIdArg).prepare();
        }

        LocationPathRow result = queryForFirst(queryLocationPaths);
        return result != null ? LocationPath.ofSingle(result.getPath()) : LocationPath.EMPTY;
    }


    public LocationPath getShortestPath(int locationId, int guideId) throws SQLException {
        // Each raw row holds the path and then its length. Ascending length with limit 1 keeps the
        // shortest, e.g. "/5/12/" (6 chars) beats "/5/12/40/" (9 chars); ties fall to database
        // order, and result[0] is the path column.
        String[] result = queryBuilder().limit(1L)
                .orderByRaw("length ASC")
                .selectRaw("path, length(path) as length")
                .where()
                .eq("locationId", locationId)
                .and()
                .eq("guideId", guideId)
                .queryRawFirst();
        return result != null ? LocationPath.ofSingle(result[0]) : LocationPath.EMPTY;
    }

    public LocationPath getLongestPath(int locationId, int guideId) throws SQLException {
        // Mirrors getShortestPath with descending length, so in the same example "/5/12/40/" is
        // returned.
        String[] result = queryBuilder().limit(1L)
                .orderByRaw("length DESC")
                .selectRaw("path, length(path) as length")
                .where()
                .eq("locationId", locationId)
                .and()
                .eq("guideId", guideId)
                .queryRawFirst();
        return result != null ? LocationPath.ofSingle(result[0]) : LocationPath.EMPTY;
    }

    public boolean hasRecords(int guideId) throws SQLException {
        guideIdArg.setValue(guideId);

        if (queryAllPathsForGuide == null) {
            // Loads only guideId from at most one row, so the check costs a single-row read.
            queryAllPathsForGuide = queryBuilder().limit(1L).selectColumns("guideId").where().eq("guideId", guideIdArg).prepare();
        }
        return !query(queryAllPathsForGuide).isEmpty();
    }


    /**
     * Gives the base class pathLength as its one unmapped column name, building a new set on every
     * call.
     */
    @Override
    protected Set<String> getUnmappedColumnNames() {
        return new HashSet<>(Collections.singletonList("pathLength"));
    }
}
