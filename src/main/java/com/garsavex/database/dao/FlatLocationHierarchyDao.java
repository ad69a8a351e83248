/*
 * Finds the flattened hierarchy row of one location in one language; everything else comes from
 * TwBaseDao, and the constructors pass a table config or the entity class straight on.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FlatLocationHierarchy;
import com.garsavex.models.Language;
import com.garsavex.models.Location;

import java.sql.SQLException;

public class FlatLocationHierarchyDao extends TwBaseDao<FlatLocationHierarchy, Void> {

    public FlatLocationHierarchyDao(ConnectionSource connectionSource, DatabaseTableConfig<FlatLocationHierarchy> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public FlatLocationHierarchyDao(ConnectionSource connectionSource, Class<FlatLocationHierarchy> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns null when the location has no hierarchy row in that language.
     */
    public FlatLocationHierarchy getLocationHierarchyForLanguage(Location location, Language language) throws SQLException {
        // A location is matched by location id, guide id and trip id together, plus the language;
        // if several rows match, only the first is returned.
        return queryBuilder().where()
                .eq(FlatLocationHierarchy.COLUMN_LOCATION_ID, location.getLocationId()).and()
                .eq(FlatLocationHierarchy.COLUMN_GUIDE_ID, location.getGuideId()).and()
                .eq(FlatLocationHierarchy.COLUMN_TRIP_ID, location.getTripId()).and()
                .eq(FlatLocationHierarchy.COLUMN_LANGUAGE, language)
                .queryForFirst();
    }
}
