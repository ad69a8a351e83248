/*
 * Answers whether a location is mapped into a guide's chapters through one prepared query that is
 * built on the first call and reused afterwards. The four SelectArg fields are bound into that
 * query once; each call writes fresh values into them and then runs it, so the arguments and the
 * prepared query are shared state and calls on one instance must not overlap.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Language;

import java.sql.SQLException;

/**
 * Mappings of locations (child view ids) into the chapters of a guide.
 */
public class CategoryLocationMappingDao extends TwBaseDao<CategoryLocationMapping, Void> {

    /**
     * Placeholders bound into mQueryMappingExists; changing their values changes the parameters of
     * its next run.
     */
    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mTripIdArg = new SelectArg();
    private final SelectArg mLanguageArg = new SelectArg();

    private PreparedQuery<CategoryLocationMapping> mQueryMappingExists;

    public CategoryLocationMappingDao(ConnectionSource connectionSource, DatabaseTableConfig<CategoryLocationMapping> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CategoryLocationMappingDao(ConnectionSource connectionSource, Class<CategoryLocationMapping> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * True when the location is mapped into any chapter of the guide in the given language.
     */
    public boolean locationMappingExists(int locationId, int guideId, int tripId, Language language) throws SQLException {
        // Values are set before the lazy build so they are already in place when the query is
        // first prepared and run.
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);
        mLanguageArg.setValue(language);

        if (mQueryMappingExists == null) {
            // One row and one column are enough, since only whether a row exists matters.
            mQueryMappingExists = queryBuilder().limit(1L)
                    .selectColumns(CategoryLocationMapping.COLUMN_CHILD_VIEW_ID)
                    .where()
                    .eq(CategoryLocationMapping.COLUMN_CHILD_VIEW_ID, mLocationIdArg).and()
                    .eq(CategoryLocationMapping.COLUMN_GUIDE_ID, mGuideIdArg).and()
                    .eq(CategoryLocationMapping.COLUMN_TRIP_ID, mTripIdArg).and()
                    .eq(CategoryLocationMapping.COLUMN_LANGUAGE, mLanguageArg)
                    .prepare();
        }
        // A non-empty result means at least one row matched all four values.
        return !query(mQueryMappingExists).isEmpty();
    }
}
