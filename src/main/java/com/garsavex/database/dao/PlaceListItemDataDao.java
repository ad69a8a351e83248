/*
 * Stores typed value rows for place list items. A row is identified by the pair (placeListItemId,
 * placeListItemDataTypeId), not by its own UUID. Every create path goes through createOrUpdate.
 * That method first runs an update keyed on the pair and inserts only when no row changed, so a
 * pair is not inserted twice through these methods. Deletion happens in two steps: the
 * updateDeleted methods set a flag, and deleteForDeletedPlaceListItems physically removes data
 * rows whose owning item is flagged. The cached prepared statements share the SelectArg fields,
 * and each method rebinds the fields it needs before it runs its statement.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class PlaceListItemDataDao extends TwBaseDao<PlaceListItemData, UUID> {
    //region fields
    private final SelectArg mPlaceListItemIdArg = new SelectArg();
    /**
     * mPlaceListItemIdArg and mTypeIdArg are read by both mUpdate and mSetDeleted. mTypeIdArg and
     * mValueArg are also read by mSetDeletedForTypeAndValue, so each method must set them again
     * before it executes.
     */
    private final SelectArg mTypeIdArg = new SelectArg();
    private final SelectArg mModifiedDateArg = new SelectArg();
    private final SelectArg mValueArg = new SelectArg();
    private final SelectArg mIsDeletedArg = new SelectArg();
    private PreparedUpdate<PlaceListItemData> mUpdate;
    private PreparedDelete<PlaceListItemData> mDeleteForDeletedPlaceListItems;
    private PreparedUpdate<PlaceListItemData> mSetDeleted;
    private PreparedUpdate<PlaceListItemData> mSetDeletedForTypeAndValue;
    //endregion

    public PlaceListItemDataDao(ConnectionSource connectionSource,
                                DatabaseTableConfig<PlaceListItemData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListItemDataDao(ConnectionSource connectionSource,
                                Class<PlaceListItemData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListItemDataDao(Class<PlaceListItemData> dataClass) throws SQLException {
        super(dataClass);
    }

    //region overrides
    @Override
    public int update(PlaceListItemData entity) throws SQLException {
        // The match uses the item id and type id, not the entity's own id. getPlaceListItem() must
        // therefore be non-null.
        mPlaceListItemIdArg.setValue(entity.getPlaceListItem().getPlaceListItemId());
        mTypeIdArg.setValue(entity.getTypeId());
        mModifiedDateArg.setValue(entity.getModifiedDate());
        mValueArg.setValue(entity.getValue());
        mIsDeletedArg.setValue(entity.isDeleted());

        // Overwrites value, modified and isDeleted on the row for the pair. The result is the
        // number of changed rows, and 0 means no row exists for that pair yet.
        if (mUpdate == null) {
            final UpdateBuilder<PlaceListItemData, UUID> builder = updateBuilder();
            builder.updateColumnValue("value", mValueArg)
                    .updateColumnValue("modified", mModifiedDateArg)
                    .updateColumnValue("isDeleted", mIsDeletedArg)
                    .where().eq("placeListItemId", mPlaceListItemIdArg).and()
                    .eq("placeListItemDataTypeId", mTypeIdArg);
            mUpdate = builder.prepare();
        }
        return update(mUpdate);
    }

    @Override
    public int create(PlaceListItemData entity) throws SQLException {
        // If a row for the pair already exists, this updates it instead of inserting a duplicate,
        // and it returns the number of changed lines.
        final CreateOrUpdateStatus status = createOrUpdate(entity);
        return status.getNumLinesChanged();
    }

    @Override
    public int create(Collection<PlaceListItemData> datas) throws SQLException {
        // Adds up the line counts per element. For example, if two elements match existing pairs
        // and one is new, each changes one row and the sum is 3.
        int rows = 0;
        for (final PlaceListItemData data : datas)
            rows += createOrUpdate(data).getNumLinesChanged();

        return rows;
    }

    @Override
    public PlaceListItemData createIfNotExists(PlaceListItemData data) throws SQLException {
        // If a row for the pair exists, the stored row is returned and the passed values are
        // ignored. Otherwise data is written and returned as passed in.
        final PlaceListItemData dbData =
                queryBuilder().where()
                        .eq("placeListItemId",
                                data.getPlaceListItem().getPlaceListItemId())
                        .and()
                        .eq("placeListItemDataTypeId", data.getTypeId())
                        .queryForFirst();
        if (dbData != null)
            return dbData;
        else {
            // No row exists for the pair at this point, so the update inside createOrUpdate
            // changes nothing and the data is inserted.
            createOrUpdate(data);
            return data;
        }
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(PlaceListItemData data) throws SQLException {
        boolean created = false;
        boolean updated = false;
        // update is tried first. A nonzero count means the pair already existed.
        int rows = update(data);
        if (rows != 0)
            updated = true;
        else {
            created = true;
            // This calls super.create, not create. The overridden create calls back into
            // createOrUpdate, so calling it here would recurse without end.
            rows = super.create(data);
        }
        // created is reported only when the insert actually wrote rows. updated is reported when
        // the keyed update changed something.
        final CreateOrUpdateStatus rtn = new Dao.CreateOrUpdateStatus(created && rows != 0, updated, rows);
        return rtn;
    }
    //endregion

    //region public methods
    public List<PlaceListItemData> getForItemIds(Iterable<UUID> placeListItemIds) throws SQLException {
        // Data rows flagged as deleted are included.
        return queryBuilder().where().in("placeListItemId", placeListItemIds).query();
    }

    /**
     * Removes the data rows of every item whose isDeleted is true. The item rows themselves stay.
     * The statement has no arguments, so it is built once and reused. It returns the number of
     * deleted rows.
     */
    public int deleteForDeletedPlaceListItems() throws SQLException {
        if (mDeleteForDeletedPlaceListItems == null) {
            final QueryBuilder<PlaceListItem, UUID> itemBuilder = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();
            itemBuilder.selectColumns("placeListItemId");
            itemBuilder.where().eq("isDeleted", true);

            final DeleteBuilder<PlaceListItemData, UUID> dataBuilder = deleteBuilder();
            dataBuilder.where().in("placeListItemId", itemBuilder);
            mDeleteForDeletedPlaceListItems = dataBuilder.prepare();
        }
        return delete(mDeleteForDeletedPlaceListItems);
    }

    /**
     * Flags only the row for this item and type, and only if it is not already flagged. It returns
     * 0 if the row is absent or already deleted, and it leaves value and modified unchanged.
     */
    public int updateDeleted(PlaceListItemData entity) throws SQLException {
        mPlaceListItemIdArg.setValue(entity.getPlaceListItem().getPlaceListItemId());
        mTypeIdArg.setValue(entity.getTypeId());

        if (mSetDeleted == null) {
            final UpdateBuilder<PlaceListItemData, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true)
                    .where().eq("isDeleted", false).and()
                    .eq("placeListItemId", mPlaceListItemIdArg)
                    .and().eq("placeListItemDataTypeId", mTypeIdArg);
            mSetDeleted = builder.prepare();
        }
        return update(mSetDeleted);
    }

    /**
     * Flags every undeleted row of this type with this value, across all items. For example, type
     * LOCATION_ID with value "42" flags every item's link to location 42.
     */
    public int updateDeleted(PlaceListItemDataType typeId, String value) throws SQLException {
        mTypeIdArg.setValue(typeId.getId());
        mValueArg.setValue(value);

        if (mSetDeletedForTypeAndValue == null) {
            final UpdateBuilder<PlaceListItemData, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true)
                    .where().eq("isDeleted", false).and()
                    .eq("placeListItemDataTypeId", mTypeIdArg)
                    .and().eq("value", mValueArg);
            mSetDeletedForTypeAndValue = builder.prepare();
        }
        return update(mSetDeletedForTypeAndValue);
    }
    //endregion
}
