package com.garsavex.database.dao;

import com.j256.ormlite.dao.Dao;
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
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Mappings between lists and items carry a per-list sequence and a soft-delete flag. Most queries
 * are prepared lazily on first use and cached in the fields below.
 */
public class PlaceListToPlaceListItemDao extends TwBaseDao<PlaceListToPlaceListItem, UUID> {

	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListAndItemOrdered;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListOrdered;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceList;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListAndPlaceListItemOrdered;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryLastActiveMappingInPlaceList;
	private PreparedQuery<PlaceListItem> mQueryPlaceListNonSeparatorChildCount;
	private PreparedQuery<PlaceListItem> mQueryPlaceListSeparatorChildCount;
	private PreparedQuery<PlaceListItem> mQueryFirstNonSeparatorChild;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryLastSequenceInList;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryLastSequenceInDay;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryPlaceListSeparatorChildren;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryPlaceListSeparatorChildrenWithoutHomeBase;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryIsItemInList;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryIsPoiInList;

	private PreparedUpdate<PlaceListItem> mUpdateItemDeletedForAllMappingsDeleted;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForItem;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForMapping;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForPlaceList;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateIncrementSequenceAfterReorder;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDecrementSequenceAfterReorder;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDecrementSequenceAfterDelete;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateModifiedInSequenceRange;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForItemAndList;

	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateSequenceMovedAfterReorder;

	/**
	 * These arguments are shared by all prepared statements below. Each method sets the values it
	 * needs just before running the statement, and the statement reads whatever values the
	 * arguments hold at that moment.
	 */
	private SelectArg mPlaceListIdArg = new SelectArg();
	private SelectArg mPlaceListItemIdArg = new SelectArg();
	private SelectArg mFirstAffectedSequenceArg = new SelectArg();
	private SelectArg mLastAffectedSequenceArg = new SelectArg();
	private SelectArg mMovedNewSequenceArg = new SelectArg();
	private SelectArg mPlaceListToPlaceListItemIdArg = new SelectArg();
	private SelectArg mLocationIdArg = new SelectArg();
	private SelectArg mSequenceArg = new SelectArg();
	private SelectArg mModifiedArg = new SelectArg();

	public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListToPlaceListItem> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public PlaceListToPlaceListItemDao(Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Gets mappings for a particular parent List.
	 * 
	 * @param placeList
	 *            List whose mappings will be retrieved
	 * @return
	 * @throws SQLException
	 */
	public synchronized List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		prepareGetByPlaceListOrderedQuery();
		List<PlaceListToPlaceListItem> placeListToPlaceListItems = query(mQueryByPlaceListOrdered);

		// Now loop through and refresh each of the PlaceListItems to avoid lazy loads
		int count = placeListToPlaceListItems.size();
		// The row count is taken once before the loop. refresh reloads each item in place from the
		// CORE database.
		Dao<PlaceListItem, ?> placeItemDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao();
		for (int i = 0; i < count; i++) {
			placeItemDao.refresh(placeListToPlaceListItems.get(i).getPlaceListItem());
		}
		return placeListToPlaceListItems;
	}
	
	/**
	 * Gets mappings for a particular parent List for as specific itme.
	 * 
	 * @param placeList
	 *            List whose mappings will be retrieved
	 * @param placeListItem
	 *            List item whose mappings will be retrieved
	 * @return
	 * @throws SQLException
	 */
	public synchronized List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList placeList, PlaceListItem placeListItem) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		if (mQueryByPlaceListAndItemOrdered == null) {
			mQueryByPlaceListAndItemOrdered = queryBuilder().orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and().eq("placeListItemId", mPlaceListItemIdArg).prepare();
		}
		List<PlaceListToPlaceListItem> placeListToPlaceListItems = query(mQueryByPlaceListAndItemOrdered);
		// The caller's own objects are attached to each mapping, so callers get populated
		// references without a lazy load for each row.
		for(PlaceListToPlaceListItem item: placeListToPlaceListItems){
			item.setPlaceList(placeList);
			item.setPlaceListItem(placeListItem);
		}
		return placeListToPlaceListItems;
	}

	private void prepareGetByPlaceListOrderedQuery() throws SQLException {
		if (mQueryByPlaceListOrdered == null) {
			mQueryByPlaceListOrdered = queryBuilder().orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).prepare();
		}
	}

	/**
	 * Unlike the ordered variants, this returns active mappings in no defined order.
	 */
	public synchronized List<PlaceListToPlaceListItem> getAllFor(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryByPlaceList == null) {
			mQueryByPlaceList = queryBuilder().where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).prepare();
		}
		return query(mQueryByPlaceList);
	}

	/**
	 * Getting the first mapping of an item in a list.
	 * 
	 * @param placeList
	 * @param placeListItem
	 * @return
	 * @throws SQLException
	 */
	public synchronized PlaceListToPlaceListItem getFirstMapping(PlaceList placeList, PlaceListItem placeListItem) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		if (mQueryByPlaceListAndPlaceListItemOrdered == null) {
			mQueryByPlaceListAndPlaceListItemOrdered = queryBuilder().orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and().eq("placeListItemId", mPlaceListItemIdArg).prepare();
		}
		// This returns the active mapping with the lowest sequence, or null when the item is not
		// in the list.
		return queryForFirst(mQueryByPlaceListAndPlaceListItemOrdered);
	}

	/**
	 * Getting the last active mapping you can find with a particular list id.
	 * 
	 * @param placeListId
	 * @return
	 * @throws SQLException
	 */
	public PlaceListToPlaceListItem getLastMapping(UUID placeListId) throws SQLException {
		mPlaceListIdArg.setValue(placeListId);
		if (mQueryLastActiveMappingInPlaceList == null) {
			mQueryLastActiveMappingInPlaceList = queryBuilder().orderBy("sequence", false).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).prepare();
		}
		// This returns the active mapping with the highest sequence, or null when the list has no
		// active mappings.
		return queryForFirst(mQueryLastActiveMappingInPlaceList);
	}

	/**
	 * Get number of non-separator place list items that are mapped to the given List.
	 * 
	 * @param placeList
	 * @return
	 * @throws SQLException
	 */
	public synchronized int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryPlaceListNonSeparatorChildCount == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();
			placeListToPlaceListItemQuery.where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg);

			QueryBuilder<PlaceListItem, UUID> placeListItemQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();
			placeListItemQuery.where().ne("typeId", PlaceListItemType.SEPARATOR.getId());

			// This joins items to the active mappings of the list and counts the non-separator
			// items. countOf returns a long, which is narrowed to int here.
			mQueryPlaceListNonSeparatorChildCount = placeListItemQuery.join(placeListToPlaceListItemQuery).setCountOf(true).prepare();
		}

		return (int) DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().countOf(mQueryPlaceListNonSeparatorChildCount);
	}

	/**
	 * Get number of separator-type place list items that are mapped to the given List.
	 * 
	 * @param placeList
	 * @return
	 * @throws SQLException
	 */
	public synchronized int getSeparatorChildCount(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryPlaceListSeparatorChildCount == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();
			placeListToPlaceListItemQuery.where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg);

			QueryBuilder<PlaceListItem, UUID> placeListItemQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();
			placeListItemQuery.where().eq("typeId", PlaceListItemType.SEPARATOR.getId());

			// This is the same join as the non-separator count but with the type test reversed, so
			// the two counts add up to all active mappings of the list.
			mQueryPlaceListSeparatorChildCount = placeListItemQuery.join(placeListToPlaceListItemQuery).setCountOf(true).prepare();
		}

		return (int) DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().countOf(mQueryPlaceListSeparatorChildCount);
	}

	/**
	 * Get all separtors which does not have any home base for a particular list.
	 * 
	 * @param placeList
	 * @return
	 * @throws SQLException
	 */
	public synchronized List<PlaceListToPlaceListItem> getSeparatorsWithoutHomeBase(PlaceList placeList) throws SQLException {
		DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryPlaceListSeparatorChildrenWithoutHomeBase == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();
			QueryBuilder<PlaceListItemData, UUID> placeListItemDataTypeQuery = helper.getPlaceListItemDataDao().queryBuilder();
			QueryBuilder<PlaceListItem, UUID> placeListItemQuery = helper.getPlaceListItemDao().queryBuilder();

			// This picks the ids of items that have an active home-base data row; any separator
			// whose id appears here is excluded below.
			placeListItemDataTypeQuery.selectColumns("placeListItemId").where().eq("isDeleted", false).and().eq("placeListItemDataTypeId", PlaceListItemDataType.HOME_BASE_ID.getId());
			// Only active separator items without a home-base entry are kept, and this set of ids
			// feeds the mapping query.
			placeListItemQuery.selectColumns("placeListItemId").where().eq("isDeleted", false).and().eq("typeId", PlaceListItemType.SEPARATOR.getId()).and().notIn("placeListItemId", placeListItemDataTypeQuery);
			placeListToPlaceListItemQuery.orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and().in("placeListItemId", placeListItemQuery);
			mQueryPlaceListSeparatorChildrenWithoutHomeBase = placeListToPlaceListItemQuery.prepare();
		}

		// The result is ordered by sequence and holds only active mappings of the given list.
		return helper.getPlaceListToPlaceListItemDao().query(mQueryPlaceListSeparatorChildrenWithoutHomeBase);
	}

	/**
	 * Get all separator mappings for a given List.
	 * 
	 * @param placeList
	 * @return
	 * @throws SQLException
	 */
	public synchronized List<PlaceListToPlaceListItem> getSeparators(PlaceList placeList) throws SQLException {
		DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryPlaceListSeparatorChildren == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();
			QueryBuilder<PlaceListItem, UUID> placeListItemQuery = helper.getPlaceListItemDao().queryBuilder();
			// Deleted separator items are left out here even if their mapping is still active.
			placeListItemQuery.selectColumns("placeListItemId").where().eq("isDeleted", false).and().eq("typeId", PlaceListItemType.SEPARATOR.getId());
			placeListToPlaceListItemQuery.orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and().in("placeListItemId", placeListItemQuery);
			mQueryPlaceListSeparatorChildren = placeListToPlaceListItemQuery.prepare();
		}

		return helper.getPlaceListToPlaceListItemDao().query(mQueryPlaceListSeparatorChildren);
	}

	/**
	 * Get the first non-separator place list item that is mapped to the given List. Place list items are ordered by sequence.
	 * 
	 * @param placeList
	 * @return
	 * @throws SQLException
	 */
	public synchronized PlaceListItem getFirstNonSeparatorChild(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryFirstNonSeparatorChild == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();
			placeListToPlaceListItemQuery.limit(1L).orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg);

			QueryBuilder<PlaceListItem, UUID> placeListItemQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();
			placeListItemQuery.where().ne("typeId", PlaceListItemType.SEPARATOR.getId());
			// The item query is prepared and run through PlaceListItemDao, so the result is a
			// PlaceListItem rather than a mapping.
			mQueryFirstNonSeparatorChild = placeListItemQuery.join(placeListToPlaceListItemQuery).prepare();
		}

		return DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryForFirst(mQueryFirstNonSeparatorChild);
	}

	/**
	 * Get the next available sequence, i.e. the last used sequence + 1, or 1 if no mappings exist.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public synchronized int getNextAvailableSequence(PlaceList placeList) throws SQLException {
		int nextSequence = 1;

		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryLastSequenceInList == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();

			placeListToPlaceListItemQuery.selectColumns("sequence").orderBy("sequence", false).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg);
			mQueryLastSequenceInList = placeListToPlaceListItemQuery.prepare();
		}

		// The query sorts by sequence descending, so the first row carries the highest active
		// sequence. For example, if the last sequence is 4, the result is 5.
		PlaceListToPlaceListItem lastMapping = queryForFirst(mQueryLastSequenceInList);
		if (lastMapping != null) {
			nextSequence = lastMapping.getSequence() + 1;
		}

		return nextSequence;
	}

	/**
	 * Returns the sequence just before the next separator after the given sequence, or the last mapping's sequence + 1 if no
	 * separator follows.
	 */
	public synchronized int getLastSequenceInDay(UUID placeListId, int currentSequence) throws SQLException {
		DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);

		mPlaceListIdArg.setValue(placeListId);
		mSequenceArg.setValue(currentSequence);
		if (mQueryLastSequenceInDay == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQuery = queryBuilder();
			QueryBuilder<PlaceListItem, UUID> placeListItemQuery = helper.getPlaceListItemDao().queryBuilder();
			placeListItemQuery.selectColumns("placeListItemId").where().eq("isDeleted", false).and().eq("typeId", PlaceListItemType.SEPARATOR.getId());
			placeListToPlaceListItemQuery.orderBy("sequence", true).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and().gt("sequence", mSequenceArg).and().in("placeListItemId", placeListItemQuery);
			mQueryLastSequenceInDay = placeListToPlaceListItemQuery.prepare();
		}

		// This finds the first active separator with a sequence strictly greater than
		// currentSequence.
		PlaceListToPlaceListItem nextMapping = queryForFirst(mQueryLastSequenceInDay);

		int sequence;
		if (nextMapping != null) {
			// For example, if the next separator is at 7 and currentSequence is 3, the result is
			// 6.
			sequence = nextMapping.getSequence() - 1;
		} else {
			// With no following separator, the list must still hold an active mapping, because
			// getLastMapping returns null for an empty list. This call also sets mPlaceListIdArg
			// again, to the same value.
			sequence = getLastMapping(placeListId).getSequence() + 1;
		}

		return sequence;
	}

	/**
	 * Marks as deleted all Place List to Place List Item mappings for the given Place List.
	 * 
	 * @param placeList
	 *            List of mappings to mark deleted
	 * @throws SQLException
	 */
	public void setDeletedFor(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mUpdateDeletedTrueForPlaceList == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			// There is no isDeleted filter, so mappings that are already deleted are written
			// again, which leaves them unchanged.
			updateBuilder.updateColumnValue("isDeleted", true).where().eq("placeListId", mPlaceListIdArg);
			mUpdateDeletedTrueForPlaceList = updateBuilder.prepare();
		}
		update(mUpdateDeletedTrueForPlaceList);
	}

	/**
	 * Marks as deleted all Place List to Place List Item mappings for the given Place List Item.
	 * 
	 * @param placeListItem
	 *            Item of mappings to mark deleted
	 * @throws SQLException
	 */
	public void setDeletedFor(PlaceListItem placeListItem) throws SQLException {
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		if (mUpdateDeletedTrueForItem == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> connectionUpdateBuilder = updateBuilder();
			// Only active mappings of the item across all lists are changed; the item row itself
			// is left alone.
			connectionUpdateBuilder.updateColumnValue("isDeleted", true).where().eq("isDeleted", false).and().eq("placeListItemId", mPlaceListItemIdArg);
			mUpdateDeletedTrueForItem = connectionUpdateBuilder.prepare();
		}
		update(mUpdateDeletedTrueForItem);
	}
	
	/**
	 * Marks as deleted the Place List to Place List Item mapping with the given mapping's id
	 * 
	 * @param mapping to be marked
	 * @throws SQLException
	 */
	public void setDeleted(PlaceListToPlaceListItem mapping) throws SQLException {
		mPlaceListToPlaceListItemIdArg.setValue(mapping.getPlaceListToPlaceListItemId());
		if (mUpdateDeletedTrueForMapping == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> connectionUpdateBuilder = updateBuilder();
			connectionUpdateBuilder.updateColumnValue("isDeleted", true).where().eq("placeListToPlaceListItemId", mPlaceListToPlaceListItemIdArg);
			mUpdateDeletedTrueForMapping = connectionUpdateBuilder.prepare();
		}
		update(mUpdateDeletedTrueForMapping);
	}

	public void setDeletedFor(PlaceListItem placeListItem, PlaceList fromPlaceList) throws SQLException {
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		mPlaceListIdArg.setValue(fromPlaceList.getPlaceListId());
		if (mUpdateDeletedTrueForItemAndList == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> connectionUpdateBuilder = updateBuilder();
			// This covers every mapping of the item in that list, including repeats at other
			// sequences.
			connectionUpdateBuilder.updateColumnValue("isDeleted", true).where().eq("placeListItemId", mPlaceListItemIdArg).and().eq("placeListId", mPlaceListIdArg);
			mUpdateDeletedTrueForItemAndList = connectionUpdateBuilder.prepare();
		}
		update(mUpdateDeletedTrueForItemAndList);
	}

	/**
	 * Marks as deleted all PlaceListItems with no remaining (non-deleted) Place List to Place List Item mappings.
	 * 
	 * @throws SQLException
	 */
	public void setItemDeletedWhereAllMappingsDeleted() throws SQLException {
		// The prepared update belongs to PlaceListItemDao, so it must be run through that DAO
		// rather than this one.
		PlaceListItemDao placeListItemDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao();
		if (mUpdateItemDeletedForAllMappingsDeleted == null) {
			UpdateBuilder<PlaceListItem, UUID> itemUpdateBuilder = placeListItemDao.updateBuilder();
			QueryBuilder<PlaceListToPlaceListItem, UUID> activeMappingsQuery = queryBuilder();
			activeMappingsQuery.selectColumns("placeListItemId").where().eq("isDeleted", false);
			// Any active item that has no active mapping is marked deleted, including items that
			// were never mapped at all. Since every mapping is considered, an item that is still
			// in any other list stays active.
			itemUpdateBuilder.updateColumnValue("isDeleted", true).where().eq("isDeleted", false).and().notIn("placeListItemId", activeMappingsQuery);
			mUpdateItemDeletedForAllMappingsDeleted = itemUpdateBuilder.prepare();
		}
		placeListItemDao.update(mUpdateItemDeletedForAllMappingsDeleted);
	}

	/**
	 * Updates the sequence fields for a range of rows and finally updates the sequence field for the dropped row based on the new placement of the dragged row. Manipulation of sequence fields
	 * depends on the direction of drag from the row being dropped which is indicated by the "up" flag.
	 * 
	 * @param placeListId
	 * @param placeListToPlaceListItemId
	 * @param startingSequence
	 * @param endingSequence
	 * @param up
	 * @throws SQLException
	 */
	public synchronized void updateSequenceAfterReorder(final UUID placeListId, final UUID placeListToPlaceListItemId, final int startingSequence, final int endingSequence, final boolean up) throws SQLException {
		// The three reorder statements are prepared together on the first call and reuse the
		// shared SelectArg fields, so a call only has to set the argument values before running
		// them.
		if (mUpdateIncrementSequenceAfterReorder == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemUpdateBuilder = updateBuilder();

			// Prepare the where clause that will be used by multiple updates to find mappings in the affected sequence range.
			Where<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemWhereClause = queryBuilder().where().eq("placeListId", mPlaceListIdArg).and().ge("sequence", mFirstAffectedSequenceArg).and().le("sequence", mLastAffectedSequenceArg);
			placeListToPlaceListItemUpdateBuilder.updateColumnExpression("sequence", "sequence + 1");
			placeListToPlaceListItemUpdateBuilder.setWhere(placeListToPlaceListItemWhereClause);
			mUpdateIncrementSequenceAfterReorder = placeListToPlaceListItemUpdateBuilder.prepare();
			// reset() clears the sequence expression and where clause so the next statement starts
			// from an empty builder. The same Where object is then attached again.
			placeListToPlaceListItemUpdateBuilder.reset();

			placeListToPlaceListItemUpdateBuilder.updateColumnExpression("sequence", "sequence - 1");
			placeListToPlaceListItemUpdateBuilder.setWhere(placeListToPlaceListItemWhereClause);
			mUpdateDecrementSequenceAfterReorder = placeListToPlaceListItemUpdateBuilder.prepare();
			placeListToPlaceListItemUpdateBuilder.reset();

			// Unlike the range shift, this statement only touches the moved mapping while it is
			// active.
			placeListToPlaceListItemUpdateBuilder.updateColumnValue("sequence", mMovedNewSequenceArg).where().eq("isDeleted", false).and().eq("placeListToPlaceListItemId", mPlaceListToPlaceListItemIdArg);
			mUpdateSequenceMovedAfterReorder = placeListToPlaceListItemUpdateBuilder.prepare();

		}

		DBHelperFactory.getHelper(DatabaseType.CORE).doInTransactionIfSupported(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// The arguments are bound inside the callable so they are set just before the
				// updates run within the same transaction.
				mPlaceListIdArg.setValue(placeListId);
				mFirstAffectedSequenceArg.setValue(startingSequence);
				mLastAffectedSequenceArg.setValue(endingSequence);
				mPlaceListToPlaceListItemIdArg.setValue(placeListToPlaceListItemId);
				// Worked example with startingSequence 2 and endingSequence 5. Moving up from 5 to
				// 2, the increment turns 2..5 into 3..6 and the moved row, now 6, is then set to
				// 2. Moving down from 2 to 5, the decrement turns 2..5 into 1..4 and the moved
				// row, now 1, is then set to 5. Either way the list ends up as 2,3,4,5 with no gap
				// or duplicate.
				mMovedNewSequenceArg.setValue(up ? startingSequence : endingSequence);

				// The range shift must run before the moved-row update, because the moved row lies
				// inside the range. Running them the other way round would shift its new value by
				// one.
				update(up ? mUpdateIncrementSequenceAfterReorder : mUpdateDecrementSequenceAfterReorder);
				update(mUpdateSequenceMovedAfterReorder);

				return null;
			}
		});
	}

	public void updateSequenceAfterDelete(PlaceListToPlaceListItem placeListToPlaceListItem) throws SQLException {
		mFirstAffectedSequenceArg.setValue(placeListToPlaceListItem.getSequence());
		mPlaceListIdArg.setValue(placeListToPlaceListItem.getPlaceList().getPlaceListId());
		if (mUpdateDecrementSequenceAfterDelete == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemUpdateBuilder = updateBuilder();
			// This only closes the gap above the removed position; the removed mapping's own row
			// is not changed. For example, with 1..5 and sequence 3 removed, rows 4 and 5 become 3
			// and 4. The mapping's getPlaceList() must be non-null.
			placeListToPlaceListItemUpdateBuilder.updateColumnExpression("sequence", "sequence - 1").where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and().gt("sequence", mFirstAffectedSequenceArg);
			mUpdateDecrementSequenceAfterDelete = placeListToPlaceListItemUpdateBuilder.prepare();
		}

		update(mUpdateDecrementSequenceAfterDelete);
	}

	/**
	 * Update the modified date for a range of mappings. Use this only for modifications that result in a sequence shift in a contiguous range. This method intentionally does not update the
	 * sequence fields.
	 * 
	 * @param placeListId
	 * @param firstAffectedSequence
	 * @param lastAffectedSequence
	 * @throws SQLException
	 */
	public void updateModified(UUID placeListId, int firstAffectedSequence, int lastAffectedSequence) throws SQLException {
		mPlaceListIdArg.setValue(placeListId);
		// The timestamp is taken once per call, so every row in the range gets the same modified
		// value. between includes both ends.
		mModifiedArg.setValue(new Date());
		mFirstAffectedSequenceArg.setValue(firstAffectedSequence);
		mLastAffectedSequenceArg.setValue(lastAffectedSequence);

		if (mUpdateModifiedInSequenceRange == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemUpdateBuilder = updateBuilder();
			placeListToPlaceListItemUpdateBuilder.updateColumnValue("modified", mModifiedArg).where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg).and()
					.between("sequence", mFirstAffectedSequenceArg, mLastAffectedSequenceArg);
			mUpdateModifiedInSequenceRange = placeListToPlaceListItemUpdateBuilder.prepare();
		}

		update(mUpdateModifiedInSequenceRange);

	}

	/**
	 * Increments the sequence of all mappings in a list with a sequence number greater than the given sequence by the value of the incrementBy parameter.
	 * 
	 * @param placeList
	 * @param sequence
	 * @param incrementBy
	 * @throws SQLException
	 */
	public void incrementSequenceAfter(PlaceList placeList, int sequence, int incrementBy) throws SQLException {
		// This is built fresh on every call because incrementBy is written into the SQL expression
		// text rather than bound as an argument, so one prepared form could not cover every
		// amount. For example, with sequence 3 and incrementBy 2, active rows 4 and 5 become 6 and
		// 7.
		UpdateBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemUpdateBuilder = updateBuilder();
		placeListToPlaceListItemUpdateBuilder.updateColumnExpression("sequence", "sequence + " + incrementBy).where().eq("isDeleted", false).and().eq("placeListId", placeList.getPlaceListId()).and()
				.gt("sequence", sequence);
		placeListToPlaceListItemUpdateBuilder.update();
	}

	/**
	 * Returns whether an item is already in a list.
	 * 
	 * @param placeListItem
	 *            Item which is checked to see if it is in a list
	 * @param placeList
	 *            List in which we are checking for the item
	 * @return True if {@code placeListItem} is already an item in {@code placeList}, otherwise false
	 * @throws SQLException
	 */
	public boolean isItemInList(PlaceListItem placeListItem, PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		if (mQueryIsItemInList == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQueryBuilder = queryBuilder();
			mQueryIsItemInList = placeListToPlaceListItemQueryBuilder.limit(1L).selectColumns("placeListItemId").where().eq("isDeleted", false).and().eq("placeListItemId", mPlaceListItemIdArg)
					.and().eq("placeListId", mPlaceListIdArg).prepare();
		}
		// limit(1) with a single column is enough, because only the presence of a row matters.
		return !query(mQueryIsItemInList).isEmpty();
	}
	
	/**
	 * Determine if a POI is already in a list.
	 * 
	 * @param poi
	 *            POI whose inclusion in {@code placeList} will be checked
	 * @param placeList
	 *            List in which we are checking for the item
	 * @return True if {@code poi} is already an item in {@code placeList}, otherwise false
	 * @throws SQLException
	 */
	public boolean isPoiInList(ServerSideChapter poi, PlaceList placeList) throws SQLException {
		mLocationIdArg.setValue(poi.getLocationId());
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryIsPoiInList == null) {
			QueryBuilder<PlaceListItemData, UUID> placeListItemDataQueryBuilder = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDataDao().queryBuilder();
			// Data rows are matched on the location-id type and the POI's location id with no
			// isDeleted filter on them. Only the mapping itself has to be active.
			placeListItemDataQueryBuilder.selectColumns("placeListItemId").where().eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId()).and().eq("value", mLocationIdArg);

			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListToPlaceListItemQueryBuilder = queryBuilder();
			placeListToPlaceListItemQueryBuilder.limit(1L).selectColumns("placeListItemId").where().eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg).and().in("placeListItemId", placeListItemDataQueryBuilder);
			mQueryIsPoiInList = placeListToPlaceListItemQueryBuilder.prepare();
		}
		return !query(mQueryIsPoiInList).isEmpty();
	}

	public List<PlaceListToPlaceListItem> getForPlaceLists(Iterable<UUID> rowIds) throws SQLException {
		// Built on every call, because the number of ids varies. Deleted mappings are included
		// here, unlike in the other queries. An empty iterable gives an IN clause with no values.
		return queryBuilder().where().in("placeListId", rowIds).query();
	}
}
