/*
 * Answers questions about stored guide purchase states: whether a guide is downloaded in its
 * current language, whether it also has a street index, and which states exist for a language or
 * for a guide id. Each method builds its PreparedQuery on its first call and reuses it afterwards.
 * All four queries read the same SelectArg fields, so every method sets each argument its own
 * query uses before running it.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class GuidePurchaseStateDao extends TwBaseDao<GuidePurchaseState, Void> {

    /**
     * Reusable bind slots that the prepared queries refer to, so a value set here changes what the
     * next run of any query using that slot matches.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();

    private PreparedQuery<GuidePurchaseState> mQueryIsDownloadedInCurrentLanguage;
    private PreparedQuery<GuidePurchaseState> mQueryStatesByLanguage;
    private PreparedQuery<GuidePurchaseState> mQueryStatesByGuideId;
    private PreparedQuery<GuidePurchaseState> mQueryGuideHasStreetIndex;

    public GuidePurchaseStateDao(ConnectionSource connectionSource, Class<GuidePurchaseState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public GuidePurchaseStateDao(Class<GuidePurchaseState> dataClass) throws SQLException {
        super(dataClass);
    }

    public GuidePurchaseStateDao(ConnectionSource connectionSource, DatabaseTableConfig<GuidePurchaseState> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public boolean isDownloadedInCurrentLanguage(Guide guide) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mTripIdArg.setValue(guide.getTripId());
        mLanguageArg.setValue(guide.getLanguage());

        // setCountOf(true) makes the prepared statement return a row count, which countOf
        // requires; the count of rows matching guideId, tripId and language is then compared with
        // zero.
        if (mQueryIsDownloadedInCurrentLanguage == null) {
            mQueryIsDownloadedInCurrentLanguage = queryBuilder()
                    .setCountOf(true)
                    .limit(1L)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }

        return countOf(mQueryIsDownloadedInCurrentLanguage) != 0;
    }

    public List<GuidePurchaseState> getStates(Language language) throws SQLException {
        mLanguageArg.setValue(language);

        if (mQueryStatesByLanguage == null) {
            mQueryStatesByLanguage = queryBuilder().where().eq("language", mLanguageArg).prepare();
        }
        return query(mQueryStatesByLanguage);
    }

    /**
     * Matches on guideId alone, so rows for every trip and language of that guide are returned;
     * only mGuideIdArg is rebound here.
     */
    public List<GuidePurchaseState> getStates(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        if (mQueryStatesByGuideId == null) {
            mQueryStatesByGuideId = queryBuilder().where().eq("guideId", mGuideIdArg).prepare();
        }
        return query(mQueryStatesByGuideId);
    }

    public boolean hasStreetIndex(Guide guide) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mTripIdArg.setValue(guide.getTripId());
        mLanguageArg.setValue(guide.getLanguage());

        // The same three-column count as isDownloadedInCurrentLanguage plus a non-null
        // timestampNodeIndex, so a matching row whose timestampNodeIndex is null yields false.
        if (mQueryGuideHasStreetIndex == null) {
            mQueryGuideHasStreetIndex = queryBuilder().limit(1L)
                    .setCountOf(true)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .isNotNull("timestampNodeIndex")
                    .prepare();
        }

        return countOf(mQueryGuideHasStreetIndex) != 0;
    }
}
