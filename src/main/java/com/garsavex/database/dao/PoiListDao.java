/*
 * Looks up a PoiList by guide id through one cached query that reads a SelectArg set on each call.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.PoiList;

import java.sql.SQLException;

public class PoiListDao extends TwBaseDao<PoiList, Integer> {
    //region fields
    private PreparedQuery<PoiList> mQueryByGuideId;
    /**
     * Bound into mQueryByGuideId, which reads its current value each time the query runs.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    //endregion

    public PoiListDao(ConnectionSource connectionSource, DatabaseTableConfig<PoiList> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PoiListDao(ConnectionSource connectionSource, Class<PoiList> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    public PoiListDao(Class<PoiList> clazz) throws SQLException {
        super(clazz);
    }

    //region public methods
    public PoiList getFor(int guideId) throws SQLException {
        // This is bound before the lazy build so that every call, the first included, queries the
        // current guide id.
        mGuideIdArg.setValue(guideId);

        if (mQueryByGuideId == null)
            mQueryByGuideId =
                    queryBuilder().where().eq("guideId", mGuideIdArg).prepare();

        // Gives the first PoiList for the guide, or null if none exists.
        return queryForFirst(mQueryByGuideId);
    }
    //endregion
}
