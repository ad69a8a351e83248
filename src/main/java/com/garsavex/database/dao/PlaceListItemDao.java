/*
 * Finds place list items through their data rows and soft-deletes items. Items are linked to a
 * location only through PlaceListItemData rows of type LOCATION_ID, whose value holds the location
 * id. So every lookup by location runs a subquery on that table (through the CORE helper's data
 * DAO) and keeps only item ids in its result. Two statements are prepared once and cached. Each
 * reads a SelectArg field that the calling method sets just before running it.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class PlaceListItemDao extends TwBaseDao<PlaceListItem, UUID> {
    //region fields
    private PreparedQuery<PlaceListItem> mItemForPoiQuery;
    /**
     * Bound into the cached location query when it is built. The statement reads this value each
     * time it runs, so callers change it with setValue rather than rebuilding the query.
     */
    private SelectArg mLocationIdArg = new SelectArg();
    private SelectArg mPlaceListItemIdArg = new SelectArg();
    private PreparedUpdate<PlaceListItem> mSetDeletedUpdate;
    //endregion

    public PlaceListItemDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListItem> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    public PlaceListItemDao(Class<PlaceListItem> clazz) throws SQLException {
        super(clazz);
    }

    //region public methods
    public PlaceListItem getNonDeletedItemForPoi(int locationId) throws SQLException {
        // This is set before the lazy build so that the first call and every later call run with
        // the current location id.
        mLocationIdArg.setValue(locationId);

        // The query is built only on first use. The subquery returns the ids of items whose
        // LOCATION_ID data row has a value equal to the bound argument. The outer query then keeps
        // the non-deleted items among them.
        if (mItemForPoiQuery == null) {
            QueryBuilder<PlaceListItemData, UUID> itemDataBuilder =
                    DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDataDao().queryBuilder();
            itemDataBuilder.selectColumns("placeListItemId");
            itemDataBuilder.where()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                    .and()
                    .eq("value", mLocationIdArg);

            QueryBuilder<PlaceListItem, UUID> itemBuilder = queryBuilder();
            itemBuilder.where()
                    .eq("isDeleted", false)
                    .and()
                    .in("placeListItemId", itemDataBuilder);

            mItemForPoiQuery = itemBuilder.prepare();
        }

        // If several items match, only the first row comes back. If none match, the result is
        // null.
        return queryForFirst(mItemForPoiQuery);
    }

    /**
     * This query is rebuilt on every call, because the IN list is a plain collection whose length
     * changes from call to call, so it cannot use a single cached argument.
     */
    public List<PlaceListItem> getNonDeletedItemsForPois(List<Integer> poiIds) throws SQLException {
        QueryBuilder<PlaceListItemData, UUID> itemDataBuilder =
                DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDataDao().queryBuilder();
        itemDataBuilder.selectColumns("placeListItemId");
        itemDataBuilder.where()
                .eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                .and()
                .in("value", poiIds);

        QueryBuilder<PlaceListItem, UUID> itemBuilder = queryBuilder();
        itemBuilder.where()
                .eq("isDeleted", false)
                .and()
                .in("placeListItemId", itemDataBuilder);

        return itemBuilder.query();
    }

    public PlaceListItem getNonDeletedItemForPoi(Location poi) throws SQLException {
        // poi is dereferenced at once, so it must not be null.
        return getNonDeletedItemForPoi(poi.getLocationId());
    }

    public List<PlaceListItem> getItemsForIds(Iterable<UUID> placeListItemIds) throws SQLException {
        // Deleted items are included here. Use getNonDeletedItemsForIds to leave them out.
        return queryBuilder().where().in("placeListItemId", placeListItemIds).query();
    }

    public List<PlaceListItem> getNonDeletedItemsForIds(Iterable<UUID> placeListItemIds) throws SQLException {
        return queryBuilder().where().eq("isDeleted", false).and().in("placeListItemId", placeListItemIds).query();
    }

    /**
     * The row is kept and only its isDeleted flag is set to true. The number of updated rows is
     * dropped, so a call for an unknown id goes unreported.
     */
    public void setDeleted(PlaceListItem item) throws SQLException {
        mPlaceListItemIdArg.setValue(item.getPlaceListItemId());

        if (mSetDeletedUpdate == null) {
            final UpdateBuilder<PlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true).where().eq("placeListItemId", mPlaceListItemIdArg);
            mSetDeletedUpdate = builder.prepare();
        }
        update(mSetDeletedUpdate);
    }
    //endregion
}
