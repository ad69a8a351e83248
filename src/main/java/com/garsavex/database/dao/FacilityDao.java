/*
 * Finds the facilities of a guide that are nearest a point. A raw SQL query ranks them by a
 * distance column, where distance is the sum of the absolute latitude and longitude differences in
 * degrees. Because this computed column is not a Facility field, it is declared unmapped so the
 * raw row mapper can still build Facility objects.
 */
package com.garsavex.database.dao;

import android.location.Location;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacilityDao extends TwBaseDao<Facility, Integer> {
    public FacilityDao(Class<Facility> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityDao(ConnectionSource connectionSource, Class<Facility> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityDao(ConnectionSource connectionSource, DatabaseTableConfig<Facility> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * location must not be null. boundingBox may be null, and then no area filter applies. All
     * values are written into the SQL text rather than bound. For the point (48.0, 16.0), a
     * facility at (48.1, 15.8) gets a distance of 0.1 + 0.2 = 0.3.
     */
    public List<Facility> getOrderedByDistance(List<FacilityType> facilityTypes, Guide guide, Location location, BoundingBox boundingBox, long limit) throws SQLException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Joins the type ids with commas, so ids 3, 7 and 9 become "3,7,9" for the IN list.
        for (FacilityType type : facilityTypes) {
            if (first) first = false;
            else builder.append(',');
            builder.append(type.getTypeId());
        }
        GenericRawResults<Facility> rawResults = queryRaw("SELECT id, guideId, \ntripId,\nfacilityTypeId,\nlatitude,\nlongitude,\nfacilityName,\nfacilityDescription" +
                ",\nabs(" + location.getLatitude() + " - latitude) + abs(" + location.getLongitude() + " - longitude) as distance FROM Facility" +
                " WHERE guideId=" + guide.getGuideId() +
                " AND facilityTypeId IN (" + builder.toString() + ")\n" +
                (boundingBox == null ? "" : "AND latitude BETWEEN " + boundingBox.getMinimumLatitude() + " AND " + boundingBox.getMaximumLatitude() + " AND " +
                        "longitude BETWEEN " + boundingBox.getMinimumLongitude() + " AND " + boundingBox.getMaximumLongitude() + "\n") +
                "ORDER BY distance ASC \n" +
                "LIMIT " + limit + ";", getRawRowMapper());
        // Reads every result row, up to the limit, into a list.
        return rawResults.getResults();
    }

    @Override
    protected Set<String> getUnmappedColumnNames() {
        // Names the computed distance alias as a column that Facility does not map.
        return new HashSet<>(Collections.singletonList("distance"));
    }
}
