/*
 * Looks up image media for a location by matching the location's locationId and guideId against
 * rows whose mediaTypeId is the image type. The queries are prepared on first use. Every method
 * rebinds both SelectArg fields before running, because the queries read the same bind objects.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Location;
import com.garsavex.models.LocationMedia;

import java.sql.SQLException;
import java.util.List;

public class LocationMediaDao extends TwBaseDao<LocationMedia, Void> {
    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();

    /**
     * Shared by getFirstImageMedia and getImageMedia: whichever is called first builds it. Both
     * build an identical query, so call order does not change the results.
     */
    private PreparedQuery<LocationMedia> mQueryImageMediaForLocation;
    private PreparedQuery<LocationMedia> mQueryHasImageMedia;

    public LocationMediaDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMedia> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationMediaDao(ConnectionSource connectionSource, Class<LocationMedia> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMediaDao(Class<LocationMedia> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Rows come ordered by seqOrder ascending, so the image with the lowest seqOrder is returned,
     * or null when the location has no image media; tripId plays no part in the match.
     */
    public LocationMedia getFirstImageMedia(Location location) throws SQLException {
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        if (mQueryImageMediaForLocation == null) {
            mQueryImageMediaForLocation = queryBuilder().orderBy("seqOrder", true)
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }
        return queryForFirst(mQueryImageMediaForLocation);
    }

    public List<LocationMedia> getImageMedia(Location location) throws SQLException {
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        if (mQueryImageMediaForLocation == null) {
            mQueryImageMediaForLocation = queryBuilder().orderBy("seqOrder", true)
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }
        // Returns every image row in seqOrder order, or an empty list when there are none.
        return query(mQueryImageMediaForLocation);
    }

    public boolean hasImageMedia(Location location) throws SQLException {
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        if (mQueryHasImageMedia == null) {
            // Selects only mediaTypeId and stops at one row, so the existence check reads at most
            // a single record.
            mQueryHasImageMedia = queryBuilder().selectColumns("mediaTypeId")
                    .limit(1L)
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }
        return !query(mQueryHasImageMedia).isEmpty();
    }
}
