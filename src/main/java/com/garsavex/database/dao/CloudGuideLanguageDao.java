/*
 * Reads and writes the rows that link a guide id to a language, for a table whose DAO id type is
 * Void, so rows are found by guide id and language. Each query, update and delete is prepared on
 * first use and then reused. The SelectArg fields are shared by all these statements, and each
 * method writes its values into them just before it runs its statement. Those values stay in the
 * args until the next call overwrites them. Updates of whole objects go through a
 * CompoundKeyTableUpdater built from this DAO.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CloudGuideLanguageDao extends TwBaseDao<CloudGuideLanguage, Void> {
    /**
     * Created on the first update(CloudGuideLanguage) call and reused after that.
     */
    private CompoundKeyTableUpdater<CloudGuideLanguage> mUpdater;
    /**
     * Each statement is null until its method first runs. It is then prepared once against the
     * SelectArg placeholders below.
     */
    private PreparedQuery<CloudGuideLanguage> mQueryForGuideAndLanguage, mQueryExistsForGuideAndLanguage, mQueryGuideDownloadedInOtherLanguages, mQueryDistinctGuideIds;
    private PreparedDelete<CloudGuideLanguage> mDeleteForGuideId;
    private PreparedUpdate<CloudGuideLanguage> mUpdateGuideDownloaded;

    /**
     * Placeholders bound when a prepared statement runs. Several statements share mGuideIdArg and
     * mLanguageArg, so every method sets all the args it uses before it executes.
     */
    private SelectArg mGuideIdArg = new SelectArg(), mLanguageArg = new SelectArg(), mNameArg = new SelectArg(), mGuideDownloadedArg = new SelectArg(), mProductTypeArg = new SelectArg();

    public CloudGuideLanguageDao(ConnectionSource connectionSource, DatabaseTableConfig<CloudGuideLanguage> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CloudGuideLanguageDao(ConnectionSource connectionSource, Class<CloudGuideLanguage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CloudGuideLanguageDao(Class<CloudGuideLanguage> dataClass) throws SQLException {
        super(dataClass);
    }

    @Override
    public int update(CloudGuideLanguage data) throws SQLException {
        // With no single id column, ORMLite's id-based update cannot pick a row, so row matching
        // is left to the compound-key updater.
        if (mUpdater == null) mUpdater = new CompoundKeyTableUpdater<>(this);
        return mUpdater.update(data);
    }

    /**
     * Returns the first row whose guide id and language both match, or null when there is none
     * (queryForFirst).
     */
    public CloudGuideLanguage getForGuideAndLanguage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        // Prepared only once. Later calls reach the new guide id and language through the args set
        // just above.
        if (mQueryForGuideAndLanguage == null) {
            mQueryForGuideAndLanguage = queryBuilder().where().eq("guideId", mGuideIdArg).and().eq("language", mLanguageArg).prepare();
        }
        return queryForFirst(mQueryForGuideAndLanguage);
    }

    public boolean existsForGuideAndLanguage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        if (mQueryExistsForGuideAndLanguage == null) {
            // Only the two key columns are read, and limit 1 means at most one row comes back,
            // which is all that the emptiness check needs.
            mQueryExistsForGuideAndLanguage = queryBuilder().selectColumns("guideId", "language").limit(1L).where().eq("guideId", mGuideIdArg).and().eq("language", mLanguageArg).prepare();
        }

        return !query(mQueryExistsForGuideAndLanguage).isEmpty();
    }

    /**
     * Stamps the row for this guide and language with the current time, name and product type. It
     * returns the changed-row count, which is 0 when no such row exists.
     */
    public int updateGuideDownloaded(final int guideId, final Language language, String name, GuideProductType productType) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        mNameArg.setValue(name);
        // The time is taken at each call, because the prepared statement reads it from the arg.
        mGuideDownloadedArg.setValue(new Date());
        mProductTypeArg.setValue(productType);
        if (mUpdateGuideDownloaded == null) {
            UpdateBuilder<CloudGuideLanguage, Void> updateBuilder = updateBuilder();
            // The filter matches guideId and language, so only the row of this language gets the
            // name, product type and timestamp. The result is the number of rows changed.
            updateBuilder
                    .updateColumnValue("lastDownloadedGuide", mGuideDownloadedArg)
                    .updateColumnValue("name", mNameArg)
                    .updateColumnValue("productType", mProductTypeArg)
                    .where().eq("guideId", mGuideIdArg).and().eq("language", mLanguageArg)
                    .prepare();
            mUpdateGuideDownloaded = updateBuilder.prepare();
        }
        // This is ORMLite's update(PreparedUpdate) overload, not the update(CloudGuideLanguage)
        // override above, so mUpdater plays no part here.
        return update(mUpdateGuideDownloaded);
    }

    /**
     * Removes the rows of every language for the guide and returns how many were deleted.
     */
    public int delete(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        if (mDeleteForGuideId == null) {
            DeleteBuilder<CloudGuideLanguage, Void> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("guideId", mGuideIdArg);
            mDeleteForGuideId = deleteBuilder.prepare();
        }
        return delete(mDeleteForGuideId);
    }

    /**
     * True when the guide has a row in any language other than the one given. With rows (5, EN)
     * and (5, DE), a call with 5 and EN gives true. With only (5, EN) it gives false.
     */
    public boolean isDownloadedInOtherLanguages(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        if (mQueryGuideDownloadedInOtherLanguages == null) {
            mQueryGuideDownloadedInOtherLanguages = queryBuilder().limit(1L).selectColumns("guideId").where()
                    .eq("guideId", mGuideIdArg).and().ne("language", mLanguageArg).prepare();
        }
        return !query(mQueryGuideDownloadedInOtherLanguages).isEmpty();
    }

    /**
     * Grouping by guideId yields one row per guide. The rows (3, EN), (3, DE) and (7, EN) give the
     * ids 3 and 7.
     */
    public List<Integer> getDistinctGuideIds() throws SQLException {
        if (mQueryDistinctGuideIds == null) {
            mQueryDistinctGuideIds = queryBuilder()
                    .groupBy("guideId")
                    .selectColumns("guideId")
                    .prepare();
        }

        // The fetched objects carry only the guideId column, so reading their guide id is the only
        // use made of them.
        return CollectionUtils.map(query(mQueryDistinctGuideIds), new Mapper<CloudGuideLanguage, Integer>() {
            @Override
            public Integer apply(CloudGuideLanguage cloudGuideLanguage) {
                return cloudGuideLanguage.getGuideId();
            }
        });
    }
}
