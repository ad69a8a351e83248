/*
 * Reads tours for one location and language: either all of them, best rated first, or only the
 * newest one. Each method builds a fresh query for the call.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.Tour;

import java.sql.SQLException;
import java.util.List;

public class TourDao extends TwBaseDao<Tour, Void> {

    public TourDao(ConnectionSource connectionSource, Class<Tour> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public TourDao(ConnectionSource connectionSource, DatabaseTableConfig<Tour> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Passing false to orderBy sorts rating in descending order, so the highest-rated tour comes
     * first. The result is an empty list when nothing matches.
     */
    public List<Tour> getRelatedTours(int locationId, Language language) throws SQLException {
        return queryBuilder()
                .orderBy("rating", false)
                .where()
                .eq("location_id", locationId).and()
                .eq("language", language)
                .query();
    }

    /**
     * Orders by created, newest first, and keeps only the first row, so this yields the most
     * recent tour, or null when none match.
     */
    public Tour getRecentTour(int locationId, Language language) throws SQLException {
        return queryBuilder()
                .orderBy("created", false)
                .where()
                .eq("location_id", locationId).and()
                .eq("language", language)
                .queryForFirst();
    }
}
