/*
 * Stores data values for place lists, addressed by the pair of placeListId and placeListDataTypeId
 * rather than by an id column, and reads them back as typed values. Both create overloads and
 * createIfNotExists go through createOrUpdate. createOrUpdate first runs the prepared update for
 * the pair and inserts only when no row changed, so repeated writes replace a value instead of
 * adding rows. Deletion sets a flag per pair, while deleteForDeletedPlaceLists removes the data of
 * lists flagged deleted in the CORE database. The typed getters all read through getStringData.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlaceListDataDao extends TwBaseDao<PlaceListData, Void> {

    /**
     * Shared bound values; update, updateDeleted and getNonDeleted each set the ones they use
     * before running their cached statement.
     */
    private final SelectArg mPlaceListIdArg = new SelectArg();
    private final SelectArg mTypeIdArg = new SelectArg();
    private final SelectArg mModifiedDateArg = new SelectArg();
    private final SelectArg mValueArg = new SelectArg();
    private final SelectArg mIsDeletedArg = new SelectArg();

    private PreparedUpdate<PlaceListData> mSetDeleted;
    private PreparedDelete<PlaceListData> mDeleteForDeletedPlaceLists;
    private PreparedQuery<PlaceListData> mQueryForListAndType;
    private PreparedUpdate<PlaceListData> mUpdate;


    public PlaceListDataDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListDataDao(ConnectionSource connectionSource, Class<PlaceListData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListDataDao(Class<PlaceListData> dataClass) throws SQLException {
        super(dataClass);
    }


    /**
     * Returns the rows changed by whichever of the update or the insert ran.
     */
    @Override
    public int create(PlaceListData data) throws SQLException {
        return createOrUpdate(data).getNumLinesChanged();
    }

    @Override
    public int create(Collection<PlaceListData> datas) throws SQLException {
        int affectedRows = 0;
        for (PlaceListData data : datas) {
            affectedRows += createOrUpdate(data).getNumLinesChanged();
        }
        return affectedRows;
    }

    /**
     * Looks for a row with the same pair whatever its isDeleted flag; when one is found, that
     * stored row is returned and the given data is not written.
     */
    @Override
    public PlaceListData createIfNotExists(PlaceListData data) throws SQLException {

        PlaceListData existing = queryBuilder().where().eq("placeListId", data.getPlaceList().getPlaceListId())
                .and().eq("placeListDataTypeId", data.getTypeId()).queryForFirst();
        if (existing == null) {
            createOrUpdate(data);
        } else {
            data = existing;
        }

        return data;
    }

    /**
     * Matches on list id and type and overwrites value, modified and isDeleted; returns the rows
     * changed, which is 0 when no row has the pair.
     */
    @Override
    public int update(PlaceListData data) throws SQLException {
        mPlaceListIdArg.setValue(data.getPlaceList().getPlaceListId());
        mTypeIdArg.setValue(data.getTypeId());
        mModifiedDateArg.setValue(data.getModifiedDate());
        mValueArg.setValue(data.getValue());
        mIsDeletedArg.setValue(data.isDeleted());
        if (mUpdate == null) {
            UpdateBuilder<PlaceListData, Void> builder = updateBuilder();
            builder.updateColumnValue("value", mValueArg)
                .updateColumnValue("modified", mModifiedDateArg)
                .updateColumnValue("isDeleted", mIsDeletedArg)
                .where().eq("placeListId", mPlaceListIdArg).and().eq("placeListDataTypeId", mTypeIdArg);
            mUpdate = builder.prepare();
        }
        return update(mUpdate);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(PlaceListData data) throws SQLException {
        CreateOrUpdateStatus createOrUpdateStatus;
        boolean created = false;
        boolean updated = false;
        int rows = update(data);
        if (rows != 0) { // Update was performed
            updated = true;
        } else {  // update failed - perform insert.
            created = true;
            // super.create is used because this class's create overrides call createOrUpdate,
            // which would recurse back here.
            rows = super.create(data);
        }
        // Created is reported only when the insert actually changed a row, and updated only when
        // the first update did.
        createOrUpdateStatus = new CreateOrUpdateStatus(created && rows != 0, updated, rows);

        return createOrUpdateStatus;
    }

    public List<PlaceListData> getForItemIds(Iterable<UUID> itemIds) throws SQLException {
        // The given ids are matched against placeListId, and deleted rows are included.
        return queryBuilder().where().in("placeListId", itemIds).query();
    }

    /**
     * Flags only a row for the pair that is not yet deleted, so it returns 0 when the row is
     * missing or already flagged.
     */
    public int updateDeleted(UUID placeListId, PlaceListDataType type) throws SQLException {
        mPlaceListIdArg.setValue(placeListId);
        mTypeIdArg.setValue(type.id);
        if (mSetDeleted == null) {
            UpdateBuilder<PlaceListData, Void> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true).where()
                .eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and()
                    .eq("placeListDataTypeId", mTypeIdArg);
            mSetDeleted = builder.prepare();
        }
        return update(mSetDeleted);
    }

    public int updateDeleted(PlaceListData data) throws SQLException {
        return updateDeleted(data.getPlaceList().getPlaceListId(), data.getType());
    }

    /**
     * The subquery selects lists flagged deleted in the CORE database's PlaceList table; their
     * data rows are removed outright, whatever their own isDeleted flag.
     */
    public int deleteForDeletedPlaceLists() throws SQLException {
        if (mDeleteForDeletedPlaceLists == null) {
            QueryBuilder<PlaceList, UUID> placeListQueryBuilder = DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getPlaceListDao().queryBuilder();
            placeListQueryBuilder.selectColumns("placeListId").where().eq("isDeleted", true);

            DeleteBuilder<PlaceListData, Void> builder = deleteBuilder();
            builder.where().in("placeListId", placeListQueryBuilder);
            mDeleteForDeletedPlaceLists = builder.prepare();
        }

        return delete(mDeleteForDeletedPlaceLists);
    }

    public PlaceListData getNonDeleted(UUID itemId, PlaceListDataType dataType) throws SQLException {
        mPlaceListIdArg.setValue(itemId);
        mTypeIdArg.setValue(dataType.id);

        if (mQueryForListAndType == null) {
            mQueryForListAndType = queryBuilder().where().eq("placeListId", mPlaceListIdArg)
                .and().eq("placeListDataTypeId", mTypeIdArg).and().eq("isDeleted", false)
                    .prepare();
        }
        return queryForFirst(mQueryForListAndType);
    }

    /**
     * The stored value is whole seconds since the epoch: "1000" becomes 1,000,000 ms. Non-numeric
     * text yields null, as does a missing value.
     */
    public Date getDateData(PlaceList list, PlaceListDataType type) {
        Date date = null;
        String data = getStringData(list, type);
        if (data != null) {
            try {
                date = new Date(Long.valueOf(data) * 1000L);
            } catch (NumberFormatException e) {}
        }
        return date;
    }

    public Integer getIntData(PlaceList list, PlaceListDataType type) {
        Integer integer = null;
        String data = getStringData(list, type);
        if (data != null) {
            try {
                integer = Integer.valueOf(data);
            } catch (NumberFormatException e) {}
        }
        return integer;
    }

    /**
     * "1" and "0" map to true and false; other text goes through Boolean.valueOf, so only "true"
     * in any letter case gives true and anything else gives false.
     */
    public Boolean getBoolData(PlaceList list, PlaceListDataType type) {
        String data = getStringData(list, type);
        return data == null ? null : (
                data.equalsIgnoreCase("1") ? true :
                (data.equalsIgnoreCase("0") ? false : Boolean.valueOf(data)));
    }

    public Double getDoubleData(PlaceList list, PlaceListDataType type) {
        String data = getStringData(list, type);
        return data == null ? null : Double.valueOf(data);
    }

    /**
     * An SQLException is logged and treated as missing data, so callers get null both when no
     * non-deleted row exists and when the read fails.
     */
    public String getStringData(PlaceList list, PlaceListDataType type) {
        PlaceListData data = null;
        try {
            data = getNonDeleted(list.getPlaceListId(), type);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to retrieve PlaceListData for list and type: " + list + ", " + type);
        }
        return data == null ? null : data.getValue();
    }
}
