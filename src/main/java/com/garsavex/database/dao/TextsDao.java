/*
 * Looks up one localized name from the Texts table, matching location, guide, trip and language.
 * It uses a single prepared query that is built on first use and then reused, with new argument
 * values bound on each call.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.Texts;

import java.sql.SQLException;

public class TextsDao extends TwBaseDao<Texts, Void> {

    private PreparedQuery<Texts> mQueryForName;
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();
    private SelectArg mLocationIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();

    public TextsDao(Class<Texts> dataClass) throws SQLException {
        super(dataClass);
    }

    public TextsDao(ConnectionSource connectionSource, DatabaseTableConfig<Texts> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public TextsDao(ConnectionSource connectionSource, Class<Texts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Synchronized because every call writes the same four shared SelectArg fields and then runs
     * the query. Without the lock, two threads could mix one call's ids with another call's
     * language.
     */
    public synchronized String getName(int locationId, int guideId, int tripId, Language language) throws SQLException {
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);
        mLanguageArg.setValue(language);

        // Built only once. The prepared query holds the SelectArg objects themselves, so the
        // values set above are read at each execution rather than fixed when the query is
        // prepared.
        if (mQueryForName == null) {
            mQueryForName = queryBuilder().selectColumns("name").where()
                    .eq("locationId", mLocationIdArg).and()
                    .eq("language", mLanguageArg).and()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("tripId", mTripIdArg).prepare();
        }
        Texts t = queryForFirst(mQueryForName);
        // Only the name column is selected, so only the name is read from the row. When no row
        // matches, the method returns null.
        return t != null ? t.getName() : null;
    }
}
