package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO class for {@link GuideMetaData}
 */
public class GuideMetaDataDao extends TwBaseDao<GuideMetaData, Void> {

    /**
     * These holders are shared by all prepared statements below. Each method sets every holder its
     * statement reads before executing it.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mKeyArg = new SelectArg();
    private SelectArg mValueArg = new SelectArg();

    private PreparedQuery<GuideMetaData> mGetForGuideLanguageAndKey;
    private PreparedUpdate<GuideMetaData> mUpdateForGuideAndLanguageAndKey;
    private CompoundKeyTableUpdater<GuideMetaData> mUpdater;

    private PreparedQuery<GuideMetaData> mGetForGuideAndLanguage;

    public GuideMetaDataDao(Class<GuideMetaData> dataClass) throws SQLException {
        super(dataClass);
    }

    public GuideMetaDataDao(ConnectionSource connectionSource, Class<GuideMetaData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public GuideMetaDataDao(ConnectionSource connectionSource, DatabaseTableConfig<GuideMetaData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Get all {@link GuideMetaData} for the guide id and language
     * given as arguments
     *
     * @param guideId The guide id
     * @param language The language of the guide
     * @return List of {@link GuideMetaData} of the given guide id and language
     *
     * @throws SQLException
     */
    public List<GuideMetaData> getForGuideAndLanguage(int guideId, Language language)
            throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        // Prepared once on first use. Later calls only change the holder values.
        if (mGetForGuideAndLanguage == null) {
            mGetForGuideAndLanguage = queryBuilder()
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }
        
        return query(mGetForGuideAndLanguage);
    }

    /**
     * Get {@link GuideMetaData} for the guide id, language and key given as arguments
     *
     * @param guideId The guide id
     * @param language The language of the guide
     * @param key The key string
     * @return The {@link GuideMetaData} matching argument values
     *
     * @throws SQLException
     */
    public GuideMetaData getForGuideLanguageAndKey(int guideId, Language language, String key)
            throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        mKeyArg.setValue(key);

        if (mGetForGuideLanguageAndKey == null) {
            mGetForGuideLanguageAndKey = queryBuilder()
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("key", mKeyArg)
                    .prepare();
        }

        // Returns null when no row has this guide, language and key.
        return queryForFirst(mGetForGuideLanguageAndKey);
    }

    /**
     * Update a {@link GuideMetaData} with the key, value pair given as arguments.
     * If a non-existent <code>key</code> is updated, no data will be inserted or changed.
     *
     * @param guideId The guide id
     * @param language The language of the guide
     * @param key The key string
     * @param value The value to be set for the given <code>key</code>
     * @return Number of rows changed.
     *
     * @throws SQLException
     */
    public int update(int guideId, Language language, String key, String value)
            throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        mKeyArg.setValue(key);
        mValueArg.setValue(value);

        // This only changes existing rows and never inserts. For an unknown key it returns 0.
        if (mUpdateForGuideAndLanguageAndKey == null) {
            UpdateBuilder<GuideMetaData,Void> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("value", mValueArg)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("key", mKeyArg);
            mUpdateForGuideAndLanguageAndKey = updateBuilder.prepare();
        }

        return update(mUpdateForGuideAndLanguageAndKey);
    }

    @Override
    public int update(GuideMetaData guideMetaData) throws SQLException {
        // With Void as the id type there is no single id column to update by. Updates go through
        // the compound key updater, which is created once and then reused.
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<>(this);
        }
        return mUpdater.update(guideMetaData);
    }
}
