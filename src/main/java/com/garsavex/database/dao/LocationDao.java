/*
 * Reads and updates Location rows, which have no single id (the DAO's id type is Void) and are
 * found by locationId together with guideId and tripId. Lookups use prepared queries built on
 * first use, whose SelectArg bindings are set again on every call. Updates go through a
 * CompoundKeyTableUpdater created on first use with this DAO.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.Location;
import com.garsavex.models.LocationTypeLabel;

import java.sql.SQLException;

public class LocationDao extends TwBaseDao<Location, Void> {

    private PreparedQuery<Location> mQueryLocationByLocationIdAndGuideId;
    private PreparedQuery<Location> mQueryLocationTypeByLocationId;
    private CompoundKeyTableUpdater<Location> mUpdater;

    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mTripIdArg = new SelectArg();

    public LocationDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Location.class);
    }

    public LocationDao(ConnectionSource connectionSource, DatabaseTableConfig<Location> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public Location findLocation(int locationId, int guideId, int tripId) throws SQLException {
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);

        if (mQueryLocationByLocationIdAndGuideId == null) {
            mQueryLocationByLocationIdAndGuideId = queryBuilder()
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .prepare();
        }
        // queryForFirst returns null when no row has all three key values.
        return queryForFirst(mQueryLocationByLocationIdAndGuideId);
    }

    /**
     * Replaces the inherited update with the compound-key updater; the updater is built once, kept
     * for later calls, and its return value is passed straight through.
     */
    @Override
    public int update(Location data) throws SQLException {
        if(mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<>(this);
        }
        return mUpdater.update(data);
    }

    /**
     * Filters on locationId alone, so when several guides hold that location the first row found
     * decides the result. Only categorySubId is loaded into the returned Location and other fields
     * keep their defaults; null is returned when no row matches.
     */
    public LocationTypeLabel getLocationType(int locationId) throws SQLException {
        mLocationIdArg.setValue(locationId);

        if (mQueryLocationTypeByLocationId == null) {
            mQueryLocationTypeByLocationId = queryBuilder()
                    .selectColumns("categorySubId")
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .prepare();
        }

        Location result = queryForFirst(mQueryLocationTypeByLocationId);
        return result != null ? result.getLocationTypeLabel() : null;
    }
}
