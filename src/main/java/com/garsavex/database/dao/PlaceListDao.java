/*
 * Reads and rewrites PlaceList rows scoped by guide and user. It returns lists in sequence order
 * and keeps the sequence column contiguous after reorders and soft deletes. It also counts
 * standard trip lists that hold an item or a location, and moves lists between a real user id and
 * 0. Nearly every statement is built on first use, cached in a field and reused. Changing values
 * are bound through SelectArg fields, and several cached statements share the same fields, such as
 * mGuideIdArg and mUserIdArg. Each method must therefore set all of its arguments before it runs
 * its statement, because the fields hold whatever the previous caller set.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class PlaceListDao extends TwBaseDao<PlaceList, UUID> {

    /**
     * Bound placeholders for the cached statements below; one SelectArg can appear in several
     * prepared statements, so its current value is whatever was last set by any method.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mUserIdArg = new SelectArg();
    private SelectArg mFirstAffectedSequenceArg = new SelectArg();
    private SelectArg mLastAffectedSequenceArg = new SelectArg();
    private SelectArg mPlaceListIdArg = new SelectArg();
    private SelectArg mMovedNewSequenceArg = new SelectArg();
    private SelectArg mPlaceListItemIdArg1 = new SelectArg();
    private SelectArg mPlaceListItemIdArg2 = new SelectArg();
    private SelectArg mLocationIdArg = new SelectArg();
    /**
     * Each prepared statement stays null until the method that uses it first runs, then is reused
     * for every later call with only the bound values changing.
     */
    private PreparedQuery<PlaceList> mQueryByItem;
    private PreparedQuery<PlaceList> mGetMyPinsListForGuideAndUser;
    private PreparedQuery<PlaceList> mQueryByGuideAndUserOrdered;
    private PreparedQuery<PlaceList> mQueryForLastByGuideAndUser;
    private PreparedUpdate<PlaceList> mUpdateSequenceMovedAfterReorder;
    private PreparedUpdate<PlaceList> mUpdateIncrementSequenceAfterReorder;
    private PreparedUpdate<PlaceList> mUpdateDecrementSequenceAfterReorder;
    private PreparedUpdate<PlaceList> mUpdateDecrementSequenceAfterDelete;
    private PreparedUpdate<PlaceList> mDeletedUpdateTrue;
    private PreparedQuery<PlaceList> mQueryHasAny;
    private PreparedQuery<PlaceList> mQueryAddedToTripCountByItemGuideAndUser;
    private PreparedQuery<PlaceList> mQueryAddedToTripCountByLocationGuideAndUser;
    private PreparedQuery<PlaceList> mQueryByUser;
    private PreparedUpdate<PlaceList> mUpdateLinkUnlinked;
    private PreparedUpdate<PlaceList> mUpdateUnlinkAll;


    public PlaceListDao(ConnectionSource connectionSource,
                        DatabaseTableConfig<PlaceList> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListDao(ConnectionSource connectionSource, Class<PlaceList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListDao(Class<PlaceList> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Returns only non-deleted lists of this guide and user, lowest sequence first.
     */
    public List<PlaceList> getAllOrdered(int guideId, long userId) throws SQLException {

        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        if (mQueryByGuideAndUserOrdered == null) {
            mQueryByGuideAndUserOrdered = queryBuilder().orderBy("sequence", true)
                .where().eq("guideId", mGuideIdArg).and().eq("userId", mUserIdArg)
                        .and().eq("isDeleted", false).prepare();
        }
        return query(mQueryByGuideAndUserOrdered);
    }

    /**
     * Shifts every list whose sequence lies in [firstAffected, lastAffected] by one, then puts the
     * moved list at the freed end. Moving 5 up to 2 (increment, range 2..5) turns 2,3,4 into 3,4,5
     * and sets the moved list to 2. Moving 2 down to 5 (decrement, range 2..5) turns 3,4,5 into
     * 2,3,4 and sets the moved list to 5.
     */
    public void updateSequenceAfterReorder(final int guideId, final long userId, final UUID movedId,
                                           final int firstAffected, final int lastAffected, final boolean increment)
            throws SQLException {

        // All three statements are built in this block, so checking one of them for null covers
        // the other two.
        if (mUpdateIncrementSequenceAfterReorder == null) {
            // The same where clause, bounded on both sides by the two sequence arguments, is
            // attached to both the increment and the decrement update.
            Where<PlaceList, UUID> where = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).and().eq("userId", mUserIdArg)
                        .and().ge("sequence", mFirstAffectedSequenceArg).and().le("sequence", mLastAffectedSequenceArg);

            UpdateBuilder<PlaceList, UUID> builder = updateBuilder();
            builder.updateColumnExpression("sequence", "sequence + 1").setWhere(where);
            mUpdateIncrementSequenceAfterReorder = builder.prepare();

            // Reset clears the previous column change and where clause, so each prepared statement
            // carries only its own.
            builder.reset();
            builder.updateColumnExpression("sequence", "sequence - 1").setWhere(where);
            mUpdateDecrementSequenceAfterReorder = builder.prepare();

            builder.reset();
            // The moved list is found by its id, so its new sequence is written whatever value the
            // range shift gave it.
            builder.updateColumnValue("sequence", mMovedNewSequenceArg)
                .where().eq("guideId", mGuideIdArg).and().eq("userId", mUserIdArg)
                    .and().eq("placeListId", mPlaceListIdArg);
            mUpdateSequenceMovedAfterReorder = builder.prepare();
        }

        DatabaseHelper helper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES);
        // The range shift runs before the moved-row update because the shift also matches the
        // moved list when its old sequence is inside the range; the second update then overwrites
        // that change.
        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                mGuideIdArg.setValue(guideId);
                mUserIdArg.setValue(userId);
                mFirstAffectedSequenceArg.setValue(firstAffected);
                mLastAffectedSequenceArg.setValue(lastAffected);
                mPlaceListIdArg.setValue(movedId);
                // Moving up places the list at the start of the range and moving down places it at
                // the end.
                mMovedNewSequenceArg.setValue(increment ? firstAffected : lastAffected);

                update(increment ? mUpdateIncrementSequenceAfterReorder : mUpdateDecrementSequenceAfterReorder);
                update(mUpdateSequenceMovedAfterReorder);
                return null;
            }
        });
    }

    /**
     * Soft delete: the row stays and only isDeleted is set, and other lists keep their sequences
     * until updateSequenceAfterDeleted closes the gap.
     */
    public void setDeleted(PlaceList placeListItem) throws SQLException {
        mPlaceListIdArg.setValue(placeListItem.getPlaceListId());
        if (mDeletedUpdateTrue == null) {
            UpdateBuilder<PlaceList, UUID> builder = updateBuilder();
            builder.where().eq("placeListId", mPlaceListIdArg);
            builder.updateColumnValue("isDeleted", true);
            mDeletedUpdateTrue = builder.prepare();
        }
        update(mDeletedUpdateTrue);
    }

    /**
     * Closes the gap left by a deleted list. Each non-deleted list of the same guide and user with
     * a higher sequence moves down one, so deleting 3 from 1..5 turns 4 and 5 into 3 and 4.
     */
    public void updateSequenceAfterDeleted(PlaceList deleted) throws SQLException {
        mFirstAffectedSequenceArg.setValue(deleted.getSequence());
        mGuideIdArg.setValue(deleted.getGuideId());
        mUserIdArg.setValue(deleted.getUserId());
        if (mUpdateDecrementSequenceAfterDelete == null) {
            UpdateBuilder<PlaceList, UUID> builder = updateBuilder();
            builder.updateColumnExpression("sequence", "sequence - 1")
                .where().eq("isDeleted", false).and().eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg).and().gt("sequence", mFirstAffectedSequenceArg);
            mUpdateDecrementSequenceAfterDelete = builder.prepare();
        }
        update(mUpdateDecrementSequenceAfterDelete);
    }

    /**
     * Returns the user's non-deleted list of the MY_PINS_LIST type for the guide, or null when
     * there is none; if several match, queryForFirst yields just one.
     */
    public PlaceList getMyPinsList(Guide guide, long userId) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mUserIdArg.setValue(userId);
        if (mGetMyPinsListForGuideAndUser == null) {
            mGetMyPinsListForGuideAndUser = queryBuilder().where()
                .eq("userId", mUserIdArg).and().eq("isDeleted", false).and()
                    .eq("typeId", PlaceListType.MY_PINS_LIST.getId()).and().eq("guideId", mGuideIdArg).prepare();
        }
        return queryForFirst(mGetMyPinsListForGuideAndUser);
    }

    /**
     * Sorting by descending sequence makes the last list come first, so the next slot is its
     * sequence plus one: lists 1,2,3 give 4. With no non-deleted list the result is 1.
     */
    public int getNextAvailableSequence(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryForLastByGuideAndUser == null) {
            mQueryForLastByGuideAndUser = queryBuilder().orderBy("sequence", false)
                .where().eq("guideId", mGuideIdArg).and().eq("userId", mUserIdArg).and()
                    .eq("isDeleted", false).prepare();
        }
        PlaceList lastPlaceList = queryForFirst(mQueryForLastByGuideAndUser);
        return lastPlaceList != null ? lastPlaceList.getSequence() + 1 : 1;
    }

    public boolean hasAny(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryHasAny == null) {
            // Fetches at most one id column rather than counting, which is enough to tell whether
            // any non-deleted list exists.
            mQueryHasAny = queryBuilder().limit(1L).selectColumns("placeListId").where()
                .eq("isDeleted", false).and().eq("guideId", mGuideIdArg).and()
                    .eq("userId", mUserIdArg).prepare();
        }
        return !query(mQueryHasAny).isEmpty();
    }

    /**
     * Counts the user's non-deleted standard lists in the trip guide that hold the item through a
     * non-deleted mapping row; the subquery yields the distinct list ids of those mappings.
     */
    public int getAddedToTripCount(UUID placeListItemId, int myTripGuideId, long userId)
            throws SQLException {

        mGuideIdArg.setValue(myTripGuideId);
        mUserIdArg.setValue(userId);

        mPlaceListItemIdArg1.setValue(placeListItemId);
        if (mQueryAddedToTripCountByItemGuideAndUser == null) {
            // The trip guide's helper is looked up only when the statement is first built; later
            // calls reuse that statement and change only the bound values.
            DatabaseHelper tripHelper = DBHelperFactory.getHelper(myTripGuideId, DatabaseType.GUIDES);
            QueryBuilder<PlaceListToPlaceListItem, UUID> pltpliQueryBuilder
                    = tripHelper.getPlaceListToPlaceListItemDao().queryBuilder();
            pltpliQueryBuilder.distinct().selectColumns("placeListId").where().eq("isDeleted", false)
                .and().eq("placeListItemId", mPlaceListItemIdArg1);

            mQueryAddedToTripCountByItemGuideAndUser = queryBuilder().setCountOf(true).where()
                .eq("isDeleted", false).and().eq("typeId", PlaceListType.STANDARD_LIST.getId())
                    .and().eq("guideId", mGuideIdArg).and().eq("userId", mUserIdArg).and()
                        .in("placeListId", pltpliQueryBuilder).prepare();
        }
        return (int) countOf(mQueryAddedToTripCountByItemGuideAndUser);
    }

    /**
     * Same count as the item overload, but it matches items by a LOCATION_ID data row whose value
     * equals locationId instead of by item id.
     */
    public int getAddedToTripCount(int locationId, int myTripGuideId, long userId) throws SQLException {
        mGuideIdArg.setValue(myTripGuideId);
        mUserIdArg.setValue(userId);

        mLocationIdArg.setValue(locationId);
        if (mQueryAddedToTripCountByLocationGuideAndUser == null) {
            DatabaseHelper tripHelper = DBHelperFactory.getHelper(myTripGuideId, DatabaseType.GUIDES);
            QueryBuilder<PlaceListItemData, UUID> pliDataQueryBuilder
                    = tripHelper.getPlaceListItemDataDao().queryBuilder();
            pliDataQueryBuilder.where().eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                .and().eq("value", mLocationIdArg);

            QueryBuilder<PlaceListToPlaceListItem, UUID> pltpliQueryBuilder
                    = tripHelper.getPlaceListToPlaceListItemDao().queryBuilder();
            // The join keeps only mapping rows whose placeListItemId has such a location data row,
            // and then projects their distinct list ids for the in clause.
            pltpliQueryBuilder.distinct().selectColumns("placeListId").join("placeListItemId", "placeListItemId", pliDataQueryBuilder).where()
                .eq("isDeleted", false);

            mQueryAddedToTripCountByLocationGuideAndUser = queryBuilder().setCountOf(true).where()
                .eq("isDeleted", false).and().eq("typeId", PlaceListType.STANDARD_LIST.getId()).and()
                    .eq("guideId", mGuideIdArg).and().eq("userId", mUserIdArg).and()
                        .in("placeListId", pltpliQueryBuilder).prepare();
        }
        return (int) countOf(mQueryAddedToTripCountByLocationGuideAndUser);
    }

    /**
     * For each non-deleted list of the user and guide, takes the latest modified value across the
     * list, its data, its item mappings, the items and the item data. IFNULL turns missing joined
     * rows into 0, and HAVING keeps only lists where some row has a nonzero modified value.
     */
    public Set<UUID> getIdsWithUnsyncedChanges(int guideId, long userId) throws SQLException {
        final String queryString =
                "SELECT\n" +
                        "pl.placeListId,\n" +
                        "pl.userId,\n" +
                        "pl.guideId,\n" +
                        "MAX(\n" +
                        "    IFNULL(MAX(pl.modified),0),\n" +
                        "    IFNULL(MAX(pl_data.modified),0),\n" +
                        "    IFNULL(MAX(pl2pli.modified),0),\n" +
                        "    IFNULL(MAX(pli.modified),0),\n" +
                        "    IFNULL(MAX(pli_data.modified),0)\n" +
                        "    ) AS overall_modified\n" +
                        "FROM PlaceList pl\n" +
                        "LEFT JOIN PlaceListData pl_data ON pl.placeListId=pl_data.placeListId\n" +
                        "LEFT JOIN PlaceListToPlaceListItem pl2pli ON pl.placeListId=pl2pli.placeListId\n" +
                        "LEFT JOIN PlaceListItem pli ON pl2pli.placeListItemId=pli.placeListItemId\n" +
                        "LEFT JOIN PlaceListItemData pli_data ON pl2pli.placeListItemId=pli_data.placeListItemId\n" +
                        "WHERE pl.isDeleted = 0 and pl.userId = " + userId + " AND pl.guideId = " + guideId + "\n" +
                        "GROUP BY pl.placeListId\n" +
                        "HAVING overall_modified <> 0;";

        // Each raw row comes back as strings in select order, so index 0 is placeListId.
        GenericRawResults<String[]> rawResults = queryRaw(queryString);
        Set<UUID> ids = new HashSet<>();
        for (String[] result : rawResults) {
            ids.add(UUID.fromString(result[0]));
        }
        return ids;
    }

    /**
     * Unlike the guide-scoped queries, this one spans all guides and includes deleted lists.
     */
    public List<PlaceList> getAllForUser(long userId) throws SQLException {
        mUserIdArg.setValue(userId);

        if (mQueryByUser == null) {
            mQueryByUser = queryBuilder().where().eq("userId", mUserIdArg).prepare();
        }

        return query(mQueryByUser);
    }

    /**
     * Assigns the user id to every list whose userId is 0 and returns the number of rows changed.
     */
    public int linkUnlinkedToUser(long userId) throws SQLException {
        mUserIdArg.setValue(userId);

        if (mUpdateLinkUnlinked == null) {
            UpdateBuilder<PlaceList, UUID> builder = updateBuilder();
            builder.updateColumnValue("userId", mUserIdArg).where().eq("userId", 0);
            mUpdateLinkUnlinked = builder.prepare();
        }

        return update(mUpdateLinkUnlinked);
    }

    /**
     * Sets every list with a nonzero userId back to 0, the value that linkUnlinkedToUser later
     * claims; returns the number of rows changed.
     */
    public int unlinkAll() throws SQLException {

        if (mUpdateUnlinkAll == null) {
            UpdateBuilder<PlaceList, UUID> builder = updateBuilder();
            builder.updateColumnValue("userId", 0).where().ne("userId", 0);
            mUpdateUnlinkAll = builder.prepare();
        }

        return update(mUpdateUnlinkAll);
    }

    /**
     * Returns non-deleted lists in sequence order that hold the item through a non-deleted mapping
     * row in the CORE database's mapping table; the result is not limited to any guide or user.
     */
    public List<PlaceList> getAllWithItem(PlaceListItem item) throws SQLException {
        // Has its own item-id argument, separate from the one bound in getAddedToTripCount.
        mPlaceListItemIdArg2.setValue(item.getPlaceListItemId());

        if (mQueryByItem == null) {
            DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            QueryBuilder<PlaceListToPlaceListItem, UUID> mappingQueryBuilder
                    = coreHelper.getPlaceListToPlaceListItemDao().queryBuilder();
            mappingQueryBuilder.selectColumns("placeListId").distinct().where()
                .eq("isDeleted", false).and().eq("placeListItemId", mPlaceListItemIdArg2);

            mQueryByItem = queryBuilder().orderBy("sequence", true).where()
                .eq("isDeleted", false).and().in("placeListId", mappingQueryBuilder).prepare();
        }

        return query(mQueryByItem);
    }
}
