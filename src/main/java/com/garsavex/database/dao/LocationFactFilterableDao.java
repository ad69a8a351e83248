package com.garsavex.database.dao;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.LocationFactFilterable;

import java.sql.SQLException;
import java.util.List;

/**
 * Which facts of which location types can be filtered on, per guide.
 */
public class LocationFactFilterableDao extends TwBaseDao<LocationFactFilterable, Void> {

    public LocationFactFilterableDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationFactFilterable> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationFactFilterableDao(ConnectionSource connectionSource, Class<LocationFactFilterable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Rows for the language plus the rows that are not language specific, in seqOrder.
     */
    public List<LocationFactFilterable> get(Language language) throws SQLException {
        return queryBuilder().orderBy(LocationFactFilterable.COLUMN_SEQ_ORDER, true)
                .where()
                .eq(LocationFactFilterable.COLUMN_LANGUAGE, language).or()
                .isNull(LocationFactFilterable.COLUMN_LANGUAGE)
                .query();
    }

    /**
     * Stamps the rows that carry no guide yet (guideId 0, as written by the prefill script) with
     * the guide's id and language.
     */
    public int updateGuideIdAndLanguage(int guideId, Language language) throws SQLException {
        UpdateBuilder<LocationFactFilterable, Void> builder = updateBuilder();
        builder.updateColumnValue(LocationFactFilterable.COLUMN_GUIDE_ID, guideId)
                .updateColumnValue(LocationFactFilterable.COLUMN_LANGUAGE, language)
                .where().eq(LocationFactFilterable.COLUMN_GUIDE_ID, 0);
        return builder.update();
    }
}
