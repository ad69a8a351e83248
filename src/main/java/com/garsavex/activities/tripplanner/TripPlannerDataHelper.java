package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.Holder;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.SyncTripsRequest;
import com.garsavex.network.api.SyncTripsResponse;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Helper class for common operations involving PlaceList and PlaceListItem objects.
 */
public class TripPlannerDataHelper {

    /**
     * All members are static.
     */
    private TripPlannerDataHelper() {
        //Suppress default constructor for non-instantiability
    }


    /* PlaceList operations. */

    /**
     * Deletes a PlaceList and all its items. Posts a {@link PlaceListDeletedEvent}
     * through EventBus if the operation is successful.
     * @param placeList The PlaceList to delete.
     * @return True in case of success, false otherwise.
     */
    public static boolean setDeleted(final PlaceList placeList) {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        // Events are collected inside the transaction and posted only after it returns, so
        // subscribers never hear of a delete that was rolled back.
        final List<Object> events = new ArrayList<>();

        boolean success;

        try {
            final PlaceListDao placeListDao = coreHelper.getPlaceListDao();
            final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

            synchronized (mappingDao) {
            coreHelper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    placeListDao.setDeleted(placeList);
                    placeListDao.updateSequenceAfterDeleted(placeList);

                    // In a My Pins list every pin is removed from all of the user's lists, not
                    // only from this one. Each removal gets its own event carrying the lists it
                    // was removed from.
                    if (placeList.isMyPinsList()) {
                        //Remove all pins
                        List<PlaceListToPlaceListItem> pinMappings = mappingDao.getAllFor(placeList);

                        for (PlaceListToPlaceListItem pinMapping : pinMappings) {
                            List<PlaceList> affectedLists =
                                    TripPlannerDataHelper.removePinInternal(pinMapping.getPlaceListItem(), placeListItemDao, placeListDao, mappingDao);
                            events.add(new ItemRemovedFromPlaceListsEvent(pinMapping.getPlaceListItem(), null, affectedLists));
                        }
                    } else {
                        // Other lists only lose their mappings. An item is marked deleted only
                        // once none of its mappings is left, so items also used in other lists
                        // stay.
                        mappingDao.setDeletedFor(placeList);
                        mappingDao.setItemDeletedWhereAllMappingsDeleted();
                    }

                    // The list's own event is queued after the pin events, so it is posted last.
                    events.add(new PlaceListDeletedEvent(placeList));

                    PlaceFilterActivity.deleteSavedOptions(placeList.getGuideId());

                    return null;
                }
            });
            }

            EventBus eventBus = EventBus.getDefault();
            for (Object event : events) {
                eventBus.post(event);
            }

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to delete PlaceList " + placeList, e);

            success = false;
        }

        return success;
    }



    /**
     * Creates a new {@link com.garsavex.models.PlaceList} for the given guide language, posts a
     * {@link PlaceListCreatedEvent} and returns it.
     * @param type The type of the new PlaceList to create.
     * @param name The name of the new PlaceList to create.
     * @param color The color of the new PlaceList to create.
     * @param startDate The start date of the new PlaceList. If null, then TRIP_START_DATE {@link com.garsavex.models.PlaceListData} won't be created.
     * @param doInTransaction If true, then creates the list directly, expecting an already open transaction. Otherwise, creates the list within a managed transaction.
     * @return The created PlaceList object.
     * @throws SQLException
     */
    public static PlaceList createPlaceList(final PlaceListType type, final String name, final int color, final int guideSeries,
                                     final long userId, final Language language, final Date startDate, boolean doInTransaction) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        Callable<PlaceList> callable = new Callable<PlaceList>() {
            @Override
            public PlaceList call() throws Exception {
                return createPlaceListInternal(type, name, color, guideSeries, userId, language, startDate, false,
                        coreHelper.getPlaceListDao(), coreHelper.getPlaceListItemDao(),
                        coreHelper.getPlaceListToPlaceListItemDao(), coreHelper.getPlaceListItemDataDao());
            }
        };

        try {
            PlaceList placeList;

            // Here true means "already inside a transaction" and runs the callable directly.
            // createMyDestinationList gives the same flag the opposite meaning.
            if (doInTransaction) {
                placeList = callable.call();
            } else {
                placeList = coreHelper.doInTransactionIfSupported(callable);
            }

            EventBus.getDefault().post(new PlaceListCreatedEvent(placeList));
            AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance().getCachedServerListedGuide(guideSeries, language));

            return placeList;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Writes the list, an optional start date entry and, for standard lists, a first day
     * separator. The caller must provide the transaction.
     */
    private static PlaceList createPlaceListInternal(final PlaceListType type, final String name, final int color, final int guideSeries,
                                                     final long userId, final Language language, final Date startDate, boolean autogenerated,
                                                     final PlaceListDao placeListDao, final PlaceListItemDao placeListItemDao,
                                                     final PlaceListToPlaceListItemDao mappingDao, final PlaceListItemDataDao itemDataDao)
            throws SQLException {
        PlaceList placeList = new PlaceList();
        placeList.setType(type);
        placeList.setName(name);
        placeList.setColor(color);
        placeList.setGuideId(guideSeries);
        placeList.setUserId(userId);
        placeList.setLanguage(language);
        // The sequence is taken from the lists of the same guide and user before the insert, which
        // places the new list last.
        int availableSequence = placeListDao.getNextAvailableSequence(guideSeries, userId);
        placeList.setSequence(availableSequence);
        placeListDao.create(placeList);

        if (startDate != null) {
            DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getPlaceListDataDao()
                    .create(new PlaceListData(placeList, PlaceListDataType.TRIP_START_DATE, String.valueOf(startDate.getTime() / 1000L)));
        }

        // Every standard list starts with one day separator at sequence 1, so it always has a
        // first day.
        if (type == PlaceListType.STANDARD_LIST) {
            PlaceListItem firstDaySeparator = new PlaceListItem();
            firstDaySeparator.setType(PlaceListItemType.SEPARATOR);
            placeListItemDao.create(firstDaySeparator);

            if (autogenerated) {
                itemDataDao.createOrUpdate(
                        new PlaceListItemData(firstDaySeparator, PlaceListItemDataType.AUTO_GENERATED_DAY, "1")
                );
            }

            PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, firstDaySeparator);
            mapping.setSequence(1);
            mappingDao.create(mapping);
        }

        // Runs on every creation, for every list type.
        PlaceFilterActivity.deleteSavedOptions(guideSeries);

        return placeList;
    }

    /**
     * Creates a "My Destination List" for the given guide series and language, posts a
     * {@link PlaceListCreatedEvent} and returns it.
     * @param guideSeries The guideSeries to create the list for.
     * @param userId The user's ID to associate with the created list.
     * @param guideName The name of the guideSeries to use in the new list's name.
     * @param language The language of the new list to create.
     * @param context The context to use for getting the translation of the new list's name.
     * @param doInTransaction If true, then creates the list within a managed transaction. Otherwise, expects the list to be created in an already open transaction.
     * @return The created list.
     * @throws SQLException
     */
    public static PlaceList createMyDestinationList(final int guideSeries, final long userId, final String guideName, final Language language,
                                             final Context context, boolean doInTransaction) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        Callable<PlaceList> callable = new Callable<PlaceList>() {
            @Override
            public PlaceList call() throws SQLException {
                return createMyDestinationListInternal(guideSeries, userId, guideName, language, context, coreHelper.getPlaceListDao(),
                        coreHelper.getPlaceListItemDao(), coreHelper.getPlaceListToPlaceListItemDao(), coreHelper.getPlaceListItemDataDao());
            }
        };

        PlaceList myDestinationList;

        // Here true opens a managed transaction, and false expects one that is already open. This
        // is the reverse of createPlaceList.
        if (doInTransaction) {
            myDestinationList = coreHelper.doInTransactionIfSupported(callable);
        } else {
            try {
                myDestinationList = callable.call();
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }

        EventBus.getDefault().post(new PlaceListCreatedEvent(myDestinationList));

        return myDestinationList;
    }

    private static PlaceList createMyDestinationListInternal(final int guideSeries, final long userId, final String guideName, final Language language,
                                                             final Context context, final PlaceListDao placeListDao,
                                                             final PlaceListItemDao placeListItemDao, final PlaceListToPlaceListItemDao mappingDao,
                                                             final PlaceListItemDataDao itemDataDao)
            throws SQLException {
        // Passing an empty list means the color is chosen without looking at the colors of the
        // existing lists.
        final int color = TripPlannerDecorationHelper.getLeastUsedColor(Collections.<PlaceList>emptyList());
        String name = context.getString(R.string.trip_planner_my_destination_trip_name, guideName);

        return createPlaceListInternal(PlaceListType.STANDARD_LIST, name, color, guideSeries, userId, language, null, true,
                placeListDao, placeListItemDao, mappingDao, itemDataDao);
    }



    /**
     * Returns all PlaceLists for the given guide series and user in the device database.
     * Posts a {@link PlaceListsLoadedEvent} with the result.
     * @param guideSeries The guide series to get all lists in.
     * @param userId The user's ID to get lists for.
     * @return A list of PlaceLists sorted by their sequence.
     * @throws SQLException
     */
    public static List<PlaceList> getAllPlaceLists(int guideSeries, long userId) throws SQLException {
        List<PlaceList> placeLists = DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListDao().getAllOrdered(guideSeries, userId);

        // The event is posted on the calling thread, including when this is called from
        // getAllPlaceListsAsync.
        EventBus.getDefault().post(new PlaceListsLoadedEvent(placeLists));

        return placeLists;
    }

    /**
     * Runs {@link #getAllPlaceLists(int, long)} asynchronously.
     * @param guideSeries The guideSeries ID to load the lists for.
     * @param userId The user's ID to load the lists for.
     */
    static void getAllPlaceListsAsync(final int guideSeries, final long userId) {
        // Errors are only logged. Results reach subscribers through the PlaceListsLoadedEvent.
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    getAllPlaceLists(guideSeries, userId);
                } catch (SQLException e) {
                    TwLog.e(TripPlannerDataHelper.class, "Could not load placeLists!", e);
                }
            }
        });
    }

    /**
     * Returns the first non-separator child for the given {@link PlaceList} from the database.
     * @param placeList The placeList to get the first non-separator child for.
     * @return The first non-separator child for the given list.
     * @throws SQLException
     */
    public static PlaceListItem getFirstNonSeparatorChild(PlaceList placeList) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListToPlaceListItemDao().getFirstNonSeparatorChild(placeList);
    }

    /**
     * Returns the count of all non-separator children for the given {@link PlaceList} from the database.
     * @param placeList The placeList to get the non-separator children count for.
     * @return The count of all non-separator children for the given item.
     * @throws SQLException
     */
    public static int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListToPlaceListItemDao().getNonSeparatorChildCount(placeList);
    }



    /* PlaceListToPlaceListItem operations. */

    /**
     * Removes the given {@link PlaceListToPlaceListItem} from the day represented by given day separator. Also updates the {@link PlaceListItemData}
     * entry that contains the item's home base ID for this day, if there is one.
     * @param mapping The mapping to remove.
     * @param daySeparator The day separator with the home base data associated, and also represents the day the mapping is removed from.
     * @return True if operation is successful, otherwise false.
     */
    public static boolean removeMappingFromDay(final PlaceListToPlaceListItem mapping, final PlaceListToPlaceListItem daySeparator) {
        boolean success;

        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

            UUID homeBaseUuid = null;
            // The day's home base is read from the separator before the transaction, so it can be
            // compared with the removed mapping.
            final PlaceListItemData homeBaseIdDataEntry =
                    daySeparator.getPlaceListItem().getData(PlaceListItemDataType.HOME_BASE_ID, false);
            if (homeBaseIdDataEntry != null) {
                // A value that is not a valid UUID throws IllegalArgumentException. Only
                // SQLException is caught, so this leaves the method.
                homeBaseUuid = UUID.fromString(homeBaseIdDataEntry.getValue());
            }

            final UUID finalHomeBaseUuid = homeBaseUuid;

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mappingDao.setDeleted(mapping);
                    mappingDao.updateSequenceAfterDelete(mapping);
                    mappingDao.setItemDeletedWhereAllMappingsDeleted();

                    // The day's home base entry is updated only when the removed mapping is that
                    // home base. With no entry, the UUID is null and the comparison is false.
                    if (mapping.getPlaceListToPlaceListItemId().equals(finalHomeBaseUuid)) {
                        coreHelper.getPlaceListItemDataDao().updateDeleted(homeBaseIdDataEntry);
                    }

                    // Any removal resets the stored last optimized time of this day to 0.
                    UserSharedPreferences.get().setLastOptimizedDay(daySeparator.getPlaceListToPlaceListItemId(), 0L);

                    return null;
                }
            });

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to remove mapping: " + mapping, e);

            success = false;
        }

        return success;
    }

    /**
     * Adds the given {@link PlaceListItem} as the last item for the day represented by the given mapping.
     * @param daySeparator The separator of the day to add the item to.
     * @param itemToAdd The item to add for this day separator.
     * @return True if the operation is successful, otherwise false.
     */
    public static boolean addItemToDay(final PlaceList placeList, final PlaceListToPlaceListItem daySeparator, final PlaceListItem itemToAdd) {
        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
            // The last sequence of the day is read before the transaction opens. A change to the
            // day in between is not seen.
            final int lastSequenceInDay = mappingDao.getLastSequenceInDay(daySeparator.getPlaceList().getPlaceListId(),
                    daySeparator.getSequence());

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mappingDao.updateModified(placeList.getPlaceListId(), daySeparator.getSequence(), lastSequenceInDay);
                    // Rows after the day's last entry are raised by one, so the new mapping at
                    // lastSequenceInDay + 1 becomes the day's final entry. Example: separator at 3
                    // with entries 4 and 5: the next separator moves from 6 to 7 and the item goes
                    // to 6.
                    mappingDao.incrementSequenceAfter(placeList, lastSequenceInDay, 1);

                    PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, itemToAdd);
                    mapping.setSequence(lastSequenceInDay + 1);
                    mappingDao.create(mapping);

                    return null;
                }
            });

            // Only location and pin items are reported to analytics. Other item types are added
            // without a log entry.
            switch (itemToAdd.getType()) {
                case GARSAVEX_LOCATION:
                    AnalyticsManager.getInstance().logAddedToTrip(LocationTypeLabel.fromId(itemToAdd.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
                    break;
                case PIN:
                    AnalyticsManager.getInstance().logAddedToTrip(itemToAdd);
                    break;
            }

            return true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to add item " + itemToAdd + " to day " + daySeparator, e);

            return false;
        }
    }

    /**
     * Adds the given places to the given PlaceList after the given sequence, creating the respective {@link PlaceListItem} objects and
     * the {@link PlaceListToPlaceListItem} links while at it.
     * If a location is already added as a non-deleted {@link PlaceListItem}, then that object is reused.
     * @param placeList The PlaceList to add POI items to.
     * @param sequence The sequence to add POI items after.
     * @param placeIdsToAdd The {@link PlaceId} to add for the new items.
     * @return true if **all** of offline database related operations succeeded.
     */
    public static boolean addPlacesToToDay(final PlaceList placeList, final PlaceListToPlaceListItem daySeparator, final int sequence,
                                                         final Language language, final List<PlaceId> placeIdsToAdd) {
        boolean success;

        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final PlaceListItemDao itemDao = coreHelper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
            final PlaceListItemDataDao dataDao = coreHelper.getPlaceListItemDataDao();

            // Only GARSAVEX_LOCATION entries are looked up by location ID. All other types are
            // looked up by item ID below.
            final List<Integer> locationIdsToAdd = CollectionUtils.mapNotNull(placeIdsToAdd, new Mapper<PlaceId, Integer>() {
                @Override
                public Integer apply(PlaceId v) {
                    return v.type == PlaceListItemType.GARSAVEX_LOCATION ? v.locationId : null;
                }
            });

            // Guide data and existing items are loaded before the transaction starts. Inside the
            // transaction the maps are only read and never updated.
            List<GuideLocation> poiList =
                    DBHelperFactory.getHelper(placeList.getGuideId(), DatabaseType.GUIDES)
                            .getGuideLocationDao().getForLocationIds(placeList.getGuideId(), language, locationIdsToAdd);

            final Map<Integer, GuideLocation> locationIdToPoiMap =
                    CollectionUtils.associateBy(poiList, new KeySelector<GuideLocation, Integer>() {
                @Override
                public Integer apply(GuideLocation v) {
                    return v.getLocationId();
                }
            });

            //Load all items for location IDs into a map which will be used in the transaction
            List<PlaceListItem> items = itemDao.getNonDeletedItemsForPois(locationIdsToAdd);
            final Map<Integer, PlaceListItem> locationIdToItemMap =
                    CollectionUtils.associateBy(items, new KeySelector<PlaceListItem, Integer>() {
                        @Override
                        public Integer apply(PlaceListItem v) {
                            return v.getIntData(PlaceListItemDataType.LOCATION_ID);
                        }
                    });

            //Load all items for item IDs into a map which will be used in the transaction
            List<UUID> itemIdsToAdd = CollectionUtils.mapNotNull(placeIdsToAdd, new Mapper<PlaceId, UUID>() {
                @Override
                public UUID apply(PlaceId v) {
                    return v.type != PlaceListItemType.GARSAVEX_LOCATION ? v.itemId : null;
                }
            });
            List<PlaceListItem> existingItems = itemDao.getNonDeletedItemsForIds(itemIdsToAdd);
            final Map<UUID, PlaceListItem> itemIdToItemMap =
                    CollectionUtils.associateBy(existingItems, new KeySelector<PlaceListItem, UUID>() {
                        @Override
                        public UUID apply(PlaceListItem v) {
                            return v.getPlaceListItemId();
                        }
                    });

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    //Make room for the new items right after the given sequence
                    int placesCount = placeIdsToAdd.size();
                    // The day is marked modified, and then every row after `sequence` is raised by
                    // the number of places to make room. Example: sequence 4 with three places
                    // moves the old row 5 to 8, and the new mappings take 5, 6 and 7.
                    mappingDao.updateModified(placeList.getPlaceListId(), daySeparator.getSequence(), sequence);
                    mappingDao.incrementSequenceAfter(placeList, sequence, placesCount);

                    for (int i = 0; i < placesCount; i++) {
                        PlaceId placeId = placeIdsToAdd.get(i);

                        PlaceListItem item;
                        if (placeId.type == PlaceListItemType.GARSAVEX_LOCATION) {
                            item = locationIdToItemMap.get(placeId.locationId);

                            // A location with no live item gets a new GARSAVEX_LOCATION item and
                            // its data entries. An existing item is shared between lists.
                            if (item == null) {
                                //No item exists yet for this location, create it.
                                GuideLocation location = locationIdToPoiMap.get(placeId.locationId);

                                item = new PlaceListItem();
                                item.setType(PlaceListItemType.GARSAVEX_LOCATION);
                                itemDao.create(item);

                                dataDao.create(new PlaceListItemData(item, PlaceListItemDataType.GUIDE_ID, String.valueOf(placeList.getGuideId())));
                                dataDao.create(new PlaceListItemData(item, PlaceListItemDataType.LOCATION_ID, String.valueOf(location.getLocationId())));
                                dataDao.create(new PlaceListItemData(item, PlaceListItemDataType.NAME, location.getName()));
                                dataDao.create(new PlaceListItemData(item, PlaceListItemDataType.LOCATION_TYPE_ID, String.valueOf(location.getCategorySubId())));
                                dataDao.create(new PlaceListItemData(item, PlaceListItemDataType.LATITUDE, String.valueOf(location.getLatitude())));
                                dataDao.create(new PlaceListItemData(item, PlaceListItemDataType.LONGITUDE, String.valueOf(location.getLongitude())));

                                AnalyticsManager.getInstance().logAddedToTrip(location.getLocationTypeLabel());
                            } else {
                                AnalyticsManager.getInstance().logAddedToTrip(LocationTypeLabel.fromId(item.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
                            }
                        } else {
                            // Non-location places must already exist as non-deleted items. They
                            // are only linked here and never created.
                            item = itemIdToItemMap.get(placeId.itemId);

                            if (item.getType() == PlaceListItemType.PIN) {
                                AnalyticsManager.getInstance().logAddedToTrip(item);
                            }
                        }

                        PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, item);
                        // The i-th place goes to sequence + i + 1, which fills the gap opened
                        // above in the order of placeIdsToAdd.
                        mapping.setSequence(sequence + i + 1);
                        mappingDao.create(mapping);
                    }

                    return null;
                }
            });

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to add POIs " + placeIdsToAdd + " after sequence " + sequence +
                    " in PlaceList " + placeList, e);

            success = false;
        }

        return success;
    }

    /**
     * Removes a given {@link PlaceListItem} from the given {@link PlaceList} object in the offline database,
     * posting an {@link ItemRemovedFromPlaceListsEvent} afterwards.
     * The event will contain the {@link PlaceListItem} that was removed, along with the POI chapter of the item
     * for the given language and the {@link PlaceList} it was removed from, posted only if <strong>all</strong>
     * of the offline database operations for this were successful.
     * @param item The item to remove from the PlaceList.
     * @param placeList The PlaceList to remove the item from.
     * @return True if offline part of the database operation succeeded (actually, all the operations),
     * otherwise false.
     */
    public static boolean removeItemFromPlaceList(final PlaceListItem item, final PlaceList placeList, final Language language) {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        boolean success;
        try {
            final PlaceListDao placeListDao = coreHelper.getPlaceListDao();
            final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
            final Holder<ItemRemovedFromPlaceListsEvent> itemRemovedEventHolder = new Holder<>();
            synchronized (mappingDao) {
            coreHelper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // A custom pin removed from the My Pins list is removed from every list. From
                    // any other list, only this list's mappings are removed.
                    if (placeList.isMyPinsList() && item.isCustomPin()) {
                        List<PlaceList> affectedLists = removePinInternal(item, placeListItemDao, placeListDao, mappingDao);
                        itemRemovedEventHolder.set(new ItemRemovedFromPlaceListsEvent(item, null, affectedLists));
                    } else {
                        // The first mapping is fetched before the mappings are marked deleted,
                        // because its sequence is needed to close the gap.
                        PlaceListToPlaceListItem mapping = mappingDao.getFirstMapping(placeList, item);
                        mappingDao.setDeletedFor(item, placeList);
                        mappingDao.updateSequenceAfterDelete(mapping);
                        mappingDao.setItemDeletedWhereAllMappingsDeleted();
                        // The chapter lookup reads the guide database inside the core transaction.
                        // It returns null for items that are not locations.
                        itemRemovedEventHolder.set(new ItemRemovedFromPlaceListsEvent(item, getPoiForItem(item, placeList.getGuideId(), language),
                                placeList));
                    }



                    return null;
                }
            });
            }

            // The event is posted only after the transaction has returned without an exception.
            EventBus.getDefault().post(itemRemovedEventHolder.get());

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to remove item from placelist: " + item + ", " + placeList, e);

            success = false;
        }

        return success;
    }

    /**
     * Removes the {@link PlaceListToPlaceListItem} objects for the given {@link com.garsavex.models.ServerSideChapter}
     * from the given {@link PlaceList} object in the offline database, posting an {@link ItemRemovedFromPlaceListsEvent}
     * afterwards containing the {@link PlaceListItem} that was removed, along with the removed chapter
     * and the {@link PlaceList} it was removed from, posted only if <strong>all</strong>
     * of the offline database operations for this were successful.
     * @param poi The POI chapter to remove the related item(s) from the PlaceList by.
     * @param placeList The PlaceList to remove related item(s) from.
     *
     * @throws SQLException
     */
    public static void removePoiFromPlaceList(final ServerSideChapter poi, final PlaceList placeList) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
        final Holder<ItemRemovedFromPlaceListsEvent> itemRemovedEventHolder = new Holder<>();

        // If the transaction throws, the exception reaches the caller and no event is posted.
        synchronized (mappingDao) {
        coreHelper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                PlaceListItem item = placeListItemDao.getNonDeletedItemForPoi(poi);
                PlaceListToPlaceListItem mapping = mappingDao.getFirstMapping(placeList, item);
                mappingDao.setDeletedFor(item, placeList);
                mappingDao.updateSequenceAfterDelete(mapping);
                mappingDao.setItemDeletedWhereAllMappingsDeleted();
                itemRemovedEventHolder.set(new ItemRemovedFromPlaceListsEvent(item, poi, placeList));
                return null;
            }
        });
        }

        EventBus.getDefault().post(itemRemovedEventHolder.get());
    }

    /**
     * Finds the non-deleted {@link PlaceListItem} corresponding to the given {@link com.garsavex.models.ServerSideChapter} in the device database.
     * @param poi The {@link com.garsavex.models.ServerSideChapter} to get the PlaceListItem for.
     * @return The corresponding {@link PlaceListItem} object.
     * @throws SQLException
     */
    public static PlaceListItem getNonDeletedItemForPoi(ServerSideChapter poi) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListItemDao().getNonDeletedItemForPoi(poi);
    }

    /**
     * Finds the {@link com.garsavex.models.ServerSideChapter} corresponding to the given {@link PlaceListItem} from the device database.
     * @param item The {@link PlaceListItem} to get corresponding chapter for.
     * @param guideSeries The guideSeries the chapter is in.
     * @param language The language the chapter is in.
     * @return The corresponding {@link com.garsavex.models.ServerSideChapter} object, null if the item is not a location
     * or has no location ID.
     * @throws SQLException
     */
    public static ServerSideChapter getPoiForItem(PlaceListItem item, final int guideSeries, final Language language) throws SQLException {
        // Only location items have a chapter. Pins and separators return null.
        if (item.getType() != PlaceListItemType.GARSAVEX_LOCATION) {
            return null;
        }

        Integer locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);

        if (locationId == null) {
            TwLog.w(TripPlannerDataHelper.class, "Could not find location ID for item: " + item);

            return null;
        }

        DatabaseHelper guidesHelper = DBHelperFactory.getHelper(guideSeries, DatabaseType.GUIDES);
        return guidesHelper.getServerSideChapterDao().findServerSideChapter(guideSeries, 0, language, locationId);
    }

    /**
     * Adds the given {@link com.garsavex.models.ServerSideChapter} to the given {@link PlaceList} by first
     * retrieving the corresponding {@link PlaceListItem} from the database. If that doesn't exist,
     * then creates a new PlaceListItem using the data of the chapter and then the corresponding
     * {@link PlaceListToPlaceListItem} object at the end of the given PlaceList.
     * @param poi The POI to add to the PlaceList.
     * @param placeList The PlaceList to add the POI to.
     * @return The added {@link PlaceListToPlaceListItem} object.
     * @throws SQLException
     */
    public static PlaceListToPlaceListItem addPoiToPlaceList(ServerSideChapter poi, final PlaceList placeList) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
        final ServerSideChapter finalPoi = poi;

        PlaceListToPlaceListItem mapping;
        synchronized (mappingDao) {
        mapping = coreHelper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                // A POI has at most one live item that is shared across lists. A new one is
                // created only if none exists.
                PlaceListItem item = placeListItemDao.getNonDeletedItemForPoi(finalPoi);

                if (item == null) {
                    item = createItemForPoi(finalPoi, placeListItemDao);
                }

                PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, item);
                // The next sequence is read inside the same transaction as the insert, so the item
                // is appended at the end of the list.
                mapping.setSequence(mappingDao.getNextAvailableSequence(placeList));
                mappingDao.create(mapping);

                return mapping;
            }
        });
        }

        // The event carries both the item and the chapter it was created from.
        EventBus.getDefault().post(new ItemAddedToPlaceListEvent(mapping, placeList, mapping.getPlaceListItem(), finalPoi));

        return mapping;
    }

    /**
     * Adds the given {@link PlaceListItem} to the given {@link PlaceList} by creating a
     * {@link PlaceListToPlaceListItem} object at the end of the given PlaceList.
     * @param item The item to add to the PlaceList.
     * @param placeList The PlaceList to add the item to.
     * @return The added {@link PlaceListToPlaceListItem} object.
     * @throws SQLException
     */
    public static PlaceListToPlaceListItem addItemToPlaceList(final PlaceListItem item, final PlaceList placeList) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

        PlaceListToPlaceListItem mapping;
        synchronized (mappingDao) {
        mapping = coreHelper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                // The item is linked as it is and appended at the end. No data entries are checked
                // or created.
                PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, item);
                mapping.setSequence(mappingDao.getNextAvailableSequence(placeList));
                mappingDao.create(mapping);

                return mapping;
            }
        });
        }

        EventBus.getDefault().post(new ItemAddedToPlaceListEvent(mapping, placeList, item, null));

        return mapping;
    }



    /* PlaceListItem operations. */

    /**
     * Creates a new {@link PlaceListItem} object of type {@link PlaceListItemType#PIN} with the given data
     * and adds it to the user's MY PINS List ({@link com.garsavex.models.PlaceListType#MY_PINS_LIST}) for the
     * given guide, creating that list if it doesn't yet exist. Posts an {@link ItemAddedToPlaceListEvent}
     * through EventBus if the operation is successful.
     * @return The {@link PlaceListToPlaceListItem} link that links the new pin to the MY PINS list.
     * @throws SQLException
     */
    public static PlaceListToPlaceListItem createCustomPin(final PlaceItemPinType type, final String name, final double latitude, final double longitude,
                                                           final String address, final String notes, final Guide guide, final long userId,
                                                           final Context context, boolean isFromSearch) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
        final PlaceListItemDataDao itemDataDao = coreHelper.getPlaceListItemDataDao();
        final List<Object> eventsToPost = new ArrayList<>(2);

        PlaceListToPlaceListItem mapping;
        synchronized (mappingDao) {
        mapping = coreHelper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                PlaceListItem pin = new PlaceListItem();
                pin.setType(PlaceListItemType.PIN);
                placeListItemDao.create(pin);
                // The collection is assigned only after create, so the data rows added below can
                // reference the pin's ID. Adding to the foreign collection writes each row.
                placeListItemDao.assignEmptyForeignCollection(pin, "mItemsData");

                ForeignCollection<PlaceListItemData> dataEntries = pin.getItemsData();
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.GUIDE_ID, String.valueOf(guide.getGuideId())));
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.PIN_TYPE_ID, String.valueOf(type.getId())));
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.NAME, name));
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.LATITUDE, String.valueOf(latitude)));
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.LONGITUDE, String.valueOf(longitude)));
                // A null address or null notes are stored as empty strings.
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.ADDRESS, address != null ? address : ""));
                dataEntries.add(new PlaceListItemData(pin, PlaceListItemDataType.NOTES, notes != null ? notes : ""));

                // The My Pins list is created on first use, inside the same transaction as the
                // pin.
                PlaceList myPinsList = getMyPinsList(guide, userId, placeListDao);
                if (myPinsList == null) {
                    myPinsList = createMyPinsListInternal(guide.getGuideId(), userId, guide.getLanguage(), context,
                            placeListDao, placeListItemDao, mappingDao, itemDataDao);
                    // The list creation event is queued before the item event, so subscribers see
                    // the list before the pin in it.
                    eventsToPost.add(new PlaceListCreatedEvent(myPinsList));
                }

                PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(myPinsList, pin);
                mapping.setSequence(mappingDao.getNextAvailableSequence(myPinsList));
                mappingDao.create(mapping);

                eventsToPost.add(new ItemAddedToPlaceListEvent(mapping, mapping.getPlaceList(), mapping.getPlaceListItem(), null));

                return mapping;
            }
        });
        }

        // Events are posted only after the transaction returns, so a failed pin creation posts
        // nothing.
        EventBus eventBus = EventBus.getDefault();
        for (Object event : eventsToPost) {
            eventBus.post(event);
        }

        // Analytics is logged after the events and only when the transaction succeeded.
        AnalyticsManager.getInstance().logPinCreated(isFromSearch);

        return mapping;
    }

    /**
     * Returns the MY PINS {@link PlaceList} object for the given guide and user,
     * or null if there is none.
     * @param guide The guide to get the My Pins List for.
     * @param userId The user's ID to get the My Pins list for.
     * @param placeListDao The {@link PlaceListDao} to use for getting the {@link PlaceList}.
     * @return The MY PINS List object for the given guide or null if it doesn't exist.
     * @throws SQLException
     */
    private static PlaceList getMyPinsList(Guide guide, long userId, PlaceListDao placeListDao) throws SQLException {
        return placeListDao.getMyPinsList(guide, userId);
    }

    /**
     * Creates and returns a new {@link PlaceList} of type {@link com.garsavex.models.PlaceListType#MY_PINS_LIST} for the given
     * guideSeries and language.
     * @param userId The user's ID to use for creating the list.
     * @param language The Language for which to create the list.
     * @param context Context to use for getting the pre-translated string to use as name.
     * @param placeListDao The {@link PlaceListDao} to use for creating the {@link PlaceList}.
     * @return The MY PINS List object for the given guideSeries and language.
     * @throws SQLException
     */
    private static PlaceList createMyPinsListInternal(int guideSeries, long userId, final Language language, final Context context,
                                                      PlaceListDao placeListDao, PlaceListItemDao placeListItemDao,
                                                      PlaceListToPlaceListItemDao mappingDao, PlaceListItemDataDao itemDataDao)
            throws SQLException {
        final String name = context.getString(R.string.trip_planner_my_pins_name);

        return createPlaceListInternal(PlaceListType.MY_PINS_LIST, name, Color.BLACK, guideSeries, userId,
                language, null, true, placeListDao, placeListItemDao, mappingDao, itemDataDao);
    }

    /**
     * Removes the given {@link PlaceListItem} from all of the user's trips.
     * @param pin The {@link PlaceListItem} to remove.
     * @param placeListItemDao The DAO to use for removing the {@link PlaceListItem}.
     * @param placeListDao The DAO to use for getting all {@link PlaceList} objects that contain the {@link PlaceListItem}.
     * @param mappingDao The DAO to use for getting all {@link PlaceListToPlaceListItem} objects for the {@link PlaceListItem}
     * @return The list of {@link PlaceList} objects that were affected by the PIN removal.
     * @throws SQLException
     */
    private static List<PlaceList> removePinInternal(PlaceListItem pin, PlaceListItemDao placeListItemDao,
                                                     PlaceListDao placeListDao, PlaceListToPlaceListItemDao mappingDao)
            throws SQLException {
        // Item data is reached through the core helper and not through a parameter, so this must
        // run against the same database as the DAOs passed in.
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListItemDataDao placeListItemDataDao = coreHelper.getPlaceListItemDataDao();
        // The lists are read before any mapping is marked deleted and are returned so callers can
        // name every list in their removal event.
        List<PlaceList> affectedLists = placeListDao.getAllWithItem(pin);

        // The mappings and the pin are marked deleted first. The loop below only fixes sequences
        // and home base references.
        mappingDao.setDeletedFor(pin);
        placeListItemDao.setDeleted(pin);

        for (PlaceList affectedList : affectedLists) {
            List<PlaceListToPlaceListItem> mappings = mappingDao.getPlaceListItemMappingsOrdered(affectedList, pin);
            int mappingCount = mappings.size();

            for (int i = 0; i < mappingCount; i++) {
                PlaceListToPlaceListItem mapping = mappings.get(i);
                // The sequences in `mappings` were read once, before any gap in this list was
                // closed. Each earlier mapping of the pin that has already been handled has moved
                // the rows after it one place lower, so the i-th mapping is corrected by i before
                // its own gap is closed. Example: the pin sits at 3, 7 and 10 and is handled as 3,
                // 6 and 8. This only holds while the mappings come back in ascending sequence
                // order.
                mapping.setSequence(mapping.getSequence() - i);

                mappingDao.updateSequenceAfterDelete(mapping);
                // A HOME_BASE_ID entry stores a mapping ID. Entries that point at this removed
                // mapping are updated so no separator still refers to it.
                placeListItemDataDao.updateDeleted(PlaceListItemDataType.HOME_BASE_ID, mapping.getPlaceListToPlaceListItemId().toString());
            }
        }

        return affectedLists;
    }

    private static PlaceListItem createItemForPoi(ServerSideChapter poi, PlaceListItemDao placeListItemDao) throws SQLException {
        PlaceListItem item = new PlaceListItem();
        item.setType(PlaceListItemType.GARSAVEX_LOCATION);
        placeListItemDao.create(item);
        // The foreign collection can only be attached once the item has been created and has an
        // ID, because each data row references it.
        placeListItemDao.assignEmptyForeignCollection(item, "mItemsData");

        ForeignCollection<PlaceListItemData> dataEntries = item.getItemsData();
        dataEntries.add(new PlaceListItemData(item, PlaceListItemDataType.GUIDE_ID, String.valueOf(poi.getGuideId())));
        dataEntries.add(new PlaceListItemData(item, PlaceListItemDataType.LOCATION_ID, String.valueOf(poi.getLocationId())));
        dataEntries.add(new PlaceListItemData(item, PlaceListItemDataType.LOCATION_TYPE_ID, String.valueOf(poi.getLocationTypeLabel().id)));
        dataEntries.add(new PlaceListItemData(item, PlaceListItemDataType.LATITUDE, String.valueOf(poi.getLatitude())));
        dataEntries.add(new PlaceListItemData(item, PlaceListItemDataType.LONGITUDE, String.valueOf(poi.getLongitude())));
        dataEntries.add(new PlaceListItemData(item, PlaceListItemDataType.NAME, poi.getTitle()));

        return item;
    }



    /* PlaceList and PlaceListItem lookup operations. */

    /**
     * Returns whether or not there are any {@link PlaceList} objects for the given guide series and user in the device database.
     * @param guideSeries The guideSeries to check for trips in.
     * @param userId The user's ID to check trips for.
     * @return True if there is at least one {@link PlaceList}, otherwise false.
     * @throws SQLException
     */
    public static boolean hasAnyPlaceLists(int guideSeries, long userId) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListDao().hasAny(guideSeries, userId);
    }

    /**
     * Returns the next available sequence for the given {@link PlaceList}.
     * @param placeList The placeList to get the next available sequence for.
     * @return The next available sequence, considering all child {@link PlaceListItem} objects
     * linked by {@link PlaceListToPlaceListItem} objects.
     * @throws SQLException
     */
    public static int getNextAvailableSequence(PlaceList placeList) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListToPlaceListItemDao().getNextAvailableSequence(placeList);
    }

    /**
     * Returns the next available sequence for {@link PlaceList} objects for the given guideSeries and user.
     * @param guideSeries The guideSeries to get the next available sequence for.
     * @param userId The user's ID to get the next available sequence for.
     * @return The next available sequence, considering all {@link PlaceList} objects for the given guideSeries and user.
     * @throws SQLException
     */
    public static int getNextAvailableSequence(int guideSeries, long userId) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListDao().getNextAvailableSequence(guideSeries, userId);
    }

    /**
     * Determines how many trips have the given location ID added as an item.
     * Posts a {@link DeterminedAddedToTripCountEvent} with the result.
     * @param knownLocationId The location ID to count the trips for.
     * @param guideSeries The guideSeries ID of the guideSeries the location is in
     * @param userId The user's ID to use for determining the number of affected trips.
     * @return The number of trips the location has been added to.
     */
    public static int determineAddedToTripCount(int knownLocationId, int guideSeries, long userId) throws SQLException {
        int count = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao()
                .getAddedToTripCount(knownLocationId, guideSeries, userId);

        // The count is posted and returned, so callers can use either one.
        EventBus.getDefault().post(new DeterminedAddedToTripCountEvent(knownLocationId, guideSeries, userId, count));

        return count;
    }

    /**
     * Determines how many trips have the given {@link PlaceListItem} added as an item.
     * Posts a {@link DeterminedAddedToTripCountEvent} with the result.
     * @param placeListItemId The PlaceListItem ID to count the trips for.
     * @param guideSeries The guideSeries ID of the guideSeries the location is in
     * @param userId The user's ID to use for determining the number of affected trips.
     * @return  The number of trips the PlaceListItem has been added to.
     */
    public static int determineAddedToTripCount(UUID placeListItemId, int guideSeries, long userId) throws SQLException {
        int count = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao()
                .getAddedToTripCount(placeListItemId, guideSeries, userId);

        EventBus.getDefault().post(new DeterminedAddedToTripCountEvent(placeListItemId, guideSeries, userId, count));

        return count;
    }



    /* Sequence operations. */

    /**
     * Updates the sequences of all {@link PlaceList} objects affected by a reorder.
     * @param guideSeries The guideSeries the reordered PlaceLists are in.
     * @param userId The user's ID to update PlaceLists for.
     * @param movedId The ID of the moved PlaceList.
     * @param oldSequence The first affected sequence.
     * @param newSequence The last affected sequence.
     * @param increment True if the affected sequences are to be incremented, otherwise false.
     *
     * @throws SQLException
     */
    public static void updatePlaceListSequenceAfterReorder(int guideSeries, long userId, UUID movedId,
                                                           int oldSequence, int newSequence, boolean increment) throws SQLException {
        DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao()
                .updateSequenceAfterReorder(guideSeries, userId, movedId, oldSequence, newSequence, increment);
    }

    /**
     * Updates all {@link PlaceListToPlaceListItem} objects relative to the moved one within the given
     * {@link PlaceList} and marks the mappings of the given day as modified.
     * @param placeListId The ID of the {@link PlaceList} to update items for.
     * @param idOfMoved The ID of the moved {@link PlaceListToPlaceListItem} object.
     * @param daySequence The sequence of the separator of the day the move happened in.
     * @param oldSequence The first affected sequence.
     * @param newSequence The last affected sequence.
     * @param moveUp True if the affected sequences are to be incremented, otherwise false.
     * @return True in case of success, otherwise false if some exception occurred.
     */
    public static boolean updatePlaceListItemSequenceAfterReorder(final UUID placeListId, final UUID idOfMoved, final int daySequence,
                                                                  final int oldSequence, final int newSequence, final boolean moveUp) {
        boolean success;

        try {
            DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

            synchronized (mappingDao) {
            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mappingDao.updateSequenceAfterReorder(placeListId, idOfMoved, oldSequence, newSequence, moveUp);
                    // The reorder and the marking of the day run in one transaction. The last
                    // sequence of the day is read after the reorder.
                    mappingDao.updateModified(placeListId, daySequence, mappingDao.getLastSequenceInDay(placeListId, daySequence));

                    return null;
                }
            });
            }

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to update PlaceListItemSequences!");

            success = false;
        }

        return success;
    }

    /**
     * Updates all {@link PlaceListToPlaceListItem} objects relative to the moved one within the given
     * {@link PlaceList}.
     * @param placeListId The ID of the {@link PlaceList} to update items for.
     * @param idOfMoved The ID of the moved {@link PlaceListToPlaceListItem} object.
     * @param oldSequence The first affected sequence.
     * @param newSequence The last affected sequence.
     * @param moveUp True if the affected sequences are to be incremented, otherwise false.
     * @return True in case of success, otherwise false if some exception occurred.
     */
    public static boolean updatePlaceListItemSequenceAfterReorder(final UUID placeListId, final UUID idOfMoved,
                                                                  final int oldSequence, final int newSequence, final boolean moveUp) {
        boolean success;

        try {
            PlaceListToPlaceListItemDao mappingDao = DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getPlaceListToPlaceListItemDao();

            // Unlike the overload with daySequence, this does not mark any day modified and does
            // not open a transaction.
            mappingDao.updateSequenceAfterReorder(placeListId, idOfMoved, oldSequence, newSequence, moveUp);

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to update PlaceListItemSequences!");

            success = false;
        }

        return success;
    }

    /**
     * Updates the data entries for the given {@link PlaceListItem} with the given types,
     * and posts a {@link PlaceListItemDataUpdatedEvent} through EventBus after it.
     * @param placeListItem The PlaceListItem to update the data for.
     * @param typesToUpdate The types of the data entries to update.
     * @throws SQLException
     */
    public static void updatePlaceListItemData(final PlaceListItem placeListItem, final List<PlaceListItemDataType> typesToUpdate)
            throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final Dao<PlaceListItemData, UUID> dataDao = coreHelper.getPlaceListItemDataDao();

        coreHelper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Only entries of the listed types are written. The values must already be set on
                // the item's data objects.
                for (PlaceListItemDataType type : typesToUpdate) {
                    PlaceListItemData placeListItemData = placeListItem.getData(type, false);
                    dataDao.update(placeListItemData);
                }

                return null;
            }
        });

        EventBus.getDefault().post(new PlaceListItemDataUpdatedEvent(placeListItem, typesToUpdate));
    }



    /* Trip Planner synchronisation operations. */

    /**
     * Called when the user changes, links the unlinked trips to the new user, and then syncs the trips for that user.
     * @param userId The ID of the new user.
     */
    public static void onUserChanged(long userId) {
        // A user ID of 0 does nothing. Unlinked lists are linked before the sync, so they are
        // included in this user's upload.
        if (userId != 0) {
            linkUnlinkedPlaceLists(userId);
            syncTrips(userId, false, AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage(), false);
        }
    }

    /**
     * Gets the set of all {@link PlaceList} IDs for the given guideSeries and user
     * that have changes that need to be synced.
     * @param guideSeries The guideSeries to get all unsynced PlaceList IDs for.
     * @param userId The user's ID to get all unsynced PlaceList IDs for.
     *
     * @return The {@link Set} containing the IDs of the PlaceList objects
     * that have unsynced changes.
     *
     * @throws SQLException
     */
    public static Set<UUID> getUnsyncedPlaceListIds(int guideSeries, long userId) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListDao().getIdsWithUnsyncedChanges(guideSeries, userId);
    }

    /**
     * Links all unlinked trips to the given user ID. Posts {@link PlaceListLinkingSuccessfulEvent} or
     * {@link PlaceListLinkingFailedEvent} depending on the outcome.
     *
     * @param userId The ID of the user to link the trips to.
     *
     * @return The number of trips that have been linked to the given user. 0 if it failed.
     */
    public static int linkUnlinkedPlaceLists(long userId) {
        // 0 is returned both on failure and when there was nothing to link. Use the posted events
        // to tell these cases apart.
        int linkedCount = 0;

        try {
            linkedCount = DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getPlaceListDao().linkUnlinkedToUser(userId);

            EventBus.getDefault().post(new PlaceListLinkingSuccessfulEvent());
        } catch (SQLException e) {
            EventBus.getDefault().post(new PlaceListLinkingFailedEvent());
        }

        return linkedCount;
    }

    /**
     * @return The number of seconds since 1970 when the trips were last synced for this user.
     */
    public static long getTripsLastSyncedSeconds(long userId) {
        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        return userSharedPreferences.getTripsLastSyncedSeconds(userId);
    }

    /**
     * Sets the number of seconds since 1970 when the trips were last synced for this user.
     */
    public static void setTripsLastSyncedSeconds(long userId, long seconds) {
        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        userSharedPreferences.setTripsLastSyncedSeconds(userId, seconds);
    }

    /**
     * Resets the number of seconds since 1970 when the trips were last synced for ANY user.
     */
    public static void resetAllTripsLastSyncedSeconds() {
        DataController.getInstance().getUserSharedPreferences().resetAllTripsLastSyncedSeconds();
    }

    /**
     * Executes the SQL statements that mark all Trip Planner rows as unsynced.
     * @param context Android context to get the resources from.
     * @return True if the database operation was successful, otherwise false.
     */
    public static boolean markAllTripPlannerRowsAsUnsynced(Context context) {
        boolean success;

        try {
            markAllTripPlannerRowsAsUnsyncedInternal(context);

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not mark all trip rows as unsynced!", e);

            success = false;
        }

        return success;
    }

    private static void markAllTripPlannerRowsAsUnsyncedInternal(Context context) throws SQLException {
        String transactionString = context.getString(R.string.mark_all_trip_planner_rows_as_unsynced_transaction);
        // Statements are stored as a single resource string and separated by this delimiter.
        String[] statementsArray = transactionString.split("===STMT_DELIMITER===");
        PlaceListDao placeListDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao();
        // The statements run one at a time with no transaction of their own. A failure part way
        // leaves the earlier ones applied.
        for (String statement : statementsArray) {
            placeListDao.executeRaw(statement);
        }
    }

    /**
     * Sends all {@link PlaceList}, {@link PlaceListItem} etc. objects that have non-null Modified Date to the server
     * and saves the rows received in the response.
     * Does pruning after all unsynced data has been correctly sent and processed.
     * @param forceSyncAll If true, then mark all rows as unsynced and then sync.
     * @param context Android context to get the trigger dropping/creation script from resources.
     * @param language The language to sync for.
     * @return True if all of the data was synced, otherwise false.
     */
    public static boolean syncTrips(long userId, boolean forceSyncAll, Context context, final Language language, final boolean apiCallTriggered) {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        long start = System.currentTimeMillis();

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        // A forced sync marks every row as unsynced and resets the last synced time to 0, so
        // everything is sent and the server's reply covers everything.
        if (forceSyncAll) {
            try {
                markAllTripPlannerRowsAsUnsyncedInternal(context);
            } catch (SQLException e) {
                TwLog.e(TripPlannerDataHelper.class, "Could not mark all trip rows as unsynced!", e);

                EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

                return false;
            }

            userSharedPreferences.setTripsLastSyncedSeconds(userId, 0);
        }

        List<PlaceList> placeLists;
        List<PlaceListData> placeListDataList;
        List<PlaceListToPlaceListItem> mappings;
        List<PlaceListItem> placeListItems;
        List<PlaceListItemData> placeListItemDataList;

        final PlaceListDao placeListDao;
        final PlaceListToPlaceListItemDao mappingDao;
        final PlaceListItemDao placeListItemDao;
        final PlaceListDataDao placeListDataDao;
        final PlaceListItemDataDao placeListItemDataDao;

        try {
            placeListDao = coreHelper.getPlaceListDao();
            placeListDataDao = coreHelper.getPlaceListDataDao();
            mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
            placeListItemDao = coreHelper.getPlaceListItemDao();
            placeListItemDataDao = coreHelper.getPlaceListItemDataDao();
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access trip planner tables for sync!", e);

            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            return false;
        }

        try {
            placeLists = placeListDao.getAllForUser(userId);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceList table for sync!", e);

            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            return false;
        }

        int placeListCount = placeLists.size();
        // The IDs of all the user's lists, synced or not, are used to collect child rows. Only
        // rows with a modified date are sent.
        Set<UUID> ids = new HashSet<>(placeListCount);
        List<PlaceList> unsyncedPlaceLists = new ArrayList<>(placeListCount);
        for (int i = 0; i < placeListCount; i++) {
            PlaceList placeList = placeLists.get(i);
            ids.add(placeList.getPlaceListId());
            // A non-null modified date is what marks a row as unsynced in every table handled
            // here.
            if (placeList.getModifiedDate() != null) {
                unsyncedPlaceLists.add(placeList);
            }
        }
        placeLists = unsyncedPlaceLists;
        try {
            placeListDataList = placeListDataDao.getForItemIds(ids);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListData table for sync!", e);

            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            return false;
        }

        int placeListDataCount = placeListDataList.size();
        List<PlaceListData> unsyncedPlaceListData = new ArrayList<>(placeListDataCount);
        for (int i = 0; i < placeListDataCount; i++) {
            PlaceListData placeListData = placeListDataList.get(i);
            if (placeListData.getModifiedDate() != null) {
                unsyncedPlaceListData.add(placeListData);
            }
        }
        placeListDataList = unsyncedPlaceListData;

        try {
            mappings = mappingDao.getForPlaceLists(ids);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListToPlaceListItem table for sync!", e);

            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            return false;
        }

        int mappingCount = mappings.size();
        List<PlaceListToPlaceListItem> unsyncedMappings = new ArrayList<>(mappingCount);
        Set<UUID> placeListItemIds = new HashSet<>(mappingCount);
        for (int i = 0; i < mappingCount; i++) {
            PlaceListToPlaceListItem mapping = mappings.get(i);
            // Item IDs are collected from every mapping, not only unsynced ones, so modified items
            // in unchanged lists are still sent.
            placeListItemIds.add(mapping.getPlaceListItem().getPlaceListItemId());
            if (mapping.getModifiedDate() != null) {
                unsyncedMappings.add(mapping);
            }
        }
        mappings = unsyncedMappings;

        try {
            placeListItems = placeListItemDao.getItemsForIds(placeListItemIds);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItem table for sync!", e);

            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            return false;
        }

        int placeListItemCount = placeListItems.size();
        List<PlaceListItem> unsyncedPlaceListItems = new ArrayList<>(placeListItemCount);
        for (int i = 0; i < placeListItemCount; i++) {
            PlaceListItem placeListItem = placeListItems.get(i);
            if (placeListItem.getModifiedDate() != null) {
                unsyncedPlaceListItems.add(placeListItem);
            }
        }
        placeListItems = unsyncedPlaceListItems;

        try {
            placeListItemDataList = placeListItemDataDao.getForItemIds(placeListItemIds);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItemData table for sync!", e);

            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            return false;
        }

        int placeListItemDataCount = placeListItemDataList.size();
        List<PlaceListItemData> unsyncedPlaceListItemData = new ArrayList<>(placeListItemDataCount);
        for (int i = 0; i < placeListItemDataCount; i++) {
            PlaceListItemData placeListItemData = placeListItemDataList.get(i);
            if (placeListItemData.getModifiedDate() != null) {
                unsyncedPlaceListItemData.add(placeListItemData);
            }
        }
        placeListItemDataList = unsyncedPlaceListItemData;

        TwLog.i(TripPlannerDataHelper.class,
                "Prepared data for trip sync, " + placeLists.size() + " PlaceLists, " + placeListDataList.size() + " PlaceListData, " +
                        placeListItems.size() + " PlaceListItems, " + placeListItemDataList.size() + " PlaceListItemData and " +
                        mappings.size() + " PlaceListToPlaceListItems in " + (System.currentTimeMillis() - start) + " milliseconds.");
        start = System.currentTimeMillis();
        // The request carries the stored last synced time, which is 0 after a forced reset.
        final SyncTripsResponse response = NetworkManager.getInstance().execute(new SyncTripsRequest(placeLists, placeListDataList, placeListItems,
                mappings, placeListItemDataList, userSharedPreferences.getTripsLastSyncedSeconds(userId), apiCallTriggered, context, language));
        TwLog.i(TripPlannerDataHelper.class, "Completed trip sync request in " + (System.currentTimeMillis() - start) + " milliseconds.");

        if (response == null || !response.isApiStatusOK()) {
            //1018 is the TRIP_SYNC_FAILED error
            if (!forceSyncAll && response != null && response.getApiResponseCode() == 1018) {
                TwLog.e(TripPlannerDataHelper.class, "Received TRIP_SYNC_FAILED error from the server, retrying by syncing EVERYTHING...");

                syncTrips(userId, true, context, language, apiCallTriggered);
                return false;
            } else if (response != null && response.getApiResponseCode() == 1019) {
                userSharedPreferences.setTripSyncErrorUserMessagePrefix(userId, response.getUserMessage());
            } else if (response != null && response.getApiResponseCode() == 1001) {
                UserAccountManager.getInstance().invalidateSession();
                userSharedPreferences.setTripSyncErrorUserMessagePrefix(userId, "");
            }

            TwLog.e(TripPlannerDataHelper.class, "Sync request failed!");

            EventBus.getDefault().post(new TripSyncFailedEvent(APIResponse.getResponseCode(response), APIResponse.getUserMessage(response)));

            return false;
        } else {
            // A successful response clears any stored error message.
            userSharedPreferences.setTripSyncErrorUserMessagePrefix(userId, "");
        }

        // The statement strings are read before the transaction, so they do not touch resources
        // inside it.
        final String[] dropTriggersStatements = context.getString(R.string.drop_trip_planner_triggers).split("===STMT_DELIMITER===");
        final String[] createTriggersStatements = context.getString(R.string.create_trip_planner_triggers).split("===STMT_DELIMITER===");

        try {
            //The Trip Planner triggers are dropped while the synced rows are saved and re-created afterwards.
            coreHelper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    int createdPlaceLists = 0, updatedPlaceLists = 0, createdPlaceListData = 0, updatedPlaceListData = 0,
                            createdPlaceListItems = 0, updatedPlaceListItems = 0, createdPlaceListItemData = 0,
                            updatedPlaceListItemData = 0, createdMappings = 0, updatedMappings = 0;

                    long start = System.currentTimeMillis();
                    // Triggers are dropped first and recreated last, so every response row is
                    // written while they are absent.
                    for (String statement : dropTriggersStatements) {
                        placeListDao.executeRaw(statement);
                    }

                    // Keep this order. Each table is written after the tables its rows point to:
                    // lists before list data, items before item data, and both before mappings.
                    for (PlaceList placeList : response.getPlaceLists()) {
                        Dao.CreateOrUpdateStatus createOrUpdateStatus = placeListDao.createOrUpdate(placeList);
                        if (createOrUpdateStatus.isCreated()) {
                            createdPlaceLists++;
                        } else {
                            updatedPlaceLists++;
                        }
                    }

                    for (PlaceListData placeListData : response.getListDataList()) {
                        Dao.CreateOrUpdateStatus createOrUpdateStatus = placeListDataDao.createOrUpdate(placeListData);
                        if (createOrUpdateStatus.isCreated()) {
                            createdPlaceListData++;
                        } else {
                            updatedPlaceListData++;
                        }
                    }

                    for (PlaceListItem placeListItem : response.getPlaceListItems()) {
                        Dao.CreateOrUpdateStatus createOrUpdateStatus = placeListItemDao.createOrUpdate(placeListItem);
                        if (createOrUpdateStatus.isCreated()) {
                            createdPlaceListItems++;
                        } else {
                            updatedPlaceListItems++;
                        }
                    }

                    for (PlaceListItemData placeListItemData : response.getItemDataList()) {
                        Dao.CreateOrUpdateStatus createOrUpdateStatus = placeListItemDataDao.createOrUpdate(placeListItemData);
                        if (createOrUpdateStatus.isCreated()) {
                            createdPlaceListItemData++;
                        } else {
                            updatedPlaceListItemData++;
                        }
                    }

                    for (PlaceListToPlaceListItem mapping : response.getMappings()) {
                        Dao.CreateOrUpdateStatus createOrUpdateStatus = mappingDao.createOrUpdate(mapping);
                        if (createOrUpdateStatus.isCreated()) {
                            createdMappings++;
                        } else {
                            updatedMappings++;
                        }
                    }

                    for (String statement : createTriggersStatements) {
                        placeListDao.executeRaw(statement);
                    }

                    TwLog.i(TripPlannerDataHelper.class,
                            "Completed trip sync database update: PlaceLists created/updated - " + createdPlaceLists + "/" + updatedPlaceLists + ", " +
                                    "PlaceListData created/updated - " + createdPlaceListData + "/" + updatedPlaceListData + ", " +
                                    "PlaceListItems created/updated - " + createdPlaceListItems + "/" + updatedPlaceListItems + ", " +
                                    "PlaceListItemData created/updated - " + createdPlaceListItemData + "/" + updatedPlaceListItemData + ", " +
                                    "PlaceListToPlaceListItems created/updated - " + createdMappings + "/" + updatedMappings + " in " +
                                    (System.currentTimeMillis() - start) + " milliseconds.");

                    return null;
                }
            });
        } catch (SQLException e) {
            // Rows that fail to save trigger a single forced full sync. A failure in a forced sync
            // only posts a failure event.
            if (!forceSyncAll) {
                TwLog.e(TripPlannerDataHelper.class, "Received invalid rows from the server, retrying by syncing EVERYTHING...", e);

                syncTrips(userId, true, context, language, apiCallTriggered);
            } else {
                TwLog.e(TripPlannerDataHelper.class, "Failed saving the synced trips!", e);

                EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            }

            return false;
        }


        // The last synced time advances only after the save has committed, so after any failure
        // the same changes are sent again.
        userSharedPreferences.setTripsLastSyncedSeconds(userId, response.getLastSyncedSeconds());

        //Sync was successful, post a success event.
        EventBus.getDefault().post(new TripSyncSuccessfulEvent());

        //And now prune the database if possible
        try {
            // A failed prune is logged and reported, but the sync still counts as successful.
            pruneTripPlannerTables(coreHelper, placeListDataDao, placeListItemDataDao);
        } catch (SQLException e) {
            CrashLogger.getInstance().logException(e);
            TwLog.e(TripPlannerDataHelper.class, "Failed to prune trip planner tables after sync: ");
        }

        return true;
    }

    private static void pruneTripPlannerTables(DatabaseHelper coreHelper, final PlaceListDataDao placeListDataDao,
                                               final PlaceListItemDataDao placeListItemDataDao) throws SQLException {
        coreHelper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                placeListDataDao.deleteForDeletedPlaceLists();
                placeListItemDataDao.deleteForDeletedPlaceListItems();

                return null;
            }
        });
    }

    /**
     * Runs {@link #syncTrips(long, boolean, Context, Language, boolean)} asynchronously.
     * @param forceSyncAll If true, then mark all rows as unsynced and then sync.
     * @param context Android context to get the resources from.
     * @param language The language to synchronise data for.
     */
    public static void syncTripsAsync(final long userId, final boolean forceSyncAll, final Context context,
                               final Language language, final boolean apiCallTriggered) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                syncTrips(userId, forceSyncAll, context, language, apiCallTriggered);
            }
        });
    }

    public static String getNextPlaceListFallbackName(List<PlaceList> placeLists, Context context) {
        int placeListCount = placeLists.size();

        List<String> names = new ArrayList<>(placeListCount);
        for (int i = 0; i < placeListCount; i++) {
            names.add(placeLists.get(i).getName());
        }

        // Returns the lowest number whose name is free. Example: if the names for 1 and 3 are
        // taken, 2 is returned. With n lists, one of 1 to n+1 is free as long as the template
        // gives distinct names for distinct numbers.
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String possibleName = context.getString(R.string.trip_fallback_name_template, i);
            if (!names.contains(possibleName)) {
                return possibleName;
            }
        }

        //This should never happen.
        throw new IllegalStateException("Could not find suitable fallback name!");
    }

    public static String getNextAvailablePinName(List<PlaceListItem> pins, Context context) {
        int pinCount = pins.size();

        List<String> names = new ArrayList<>(pinCount);
        for (int i = 0; i < pinCount; i++) {
            names.add(pins.get(i).getStringData(PlaceListItemDataType.NAME));
        }

        // Same search as for list names. A pin without a name adds null, which matches no
        // candidate.
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String possibleName = context.getString(R.string.trip_planner_new_pin_template, i);
            if (!names.contains(possibleName)) {
                return possibleName;
            }
        }

        throw new IllegalStateException("Could not find suitable fallback name!");
    }

    /**
     * Returns the number of days a {@link PlaceList} spans, based on
     * the number of its SEPARATOR type {@link PlaceListToPlaceListItem} children.
     * @param placeList The PlaceList to get the day count for.
     * @return The number of days the trip defined by the given {@link PlaceList} spans.
     * @throws SQLException
     */
    public static int getPlaceListDayCount(PlaceList placeList) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao()
                .getSeparatorChildCount(placeList);
    }

    /**
     * Returns all {@link PlaceListToPlaceListItem} day separator links for the given {@link PlaceList}.
     * @param placeList The placeList to get all day separators for.
     * @return A {@link List} of the day separators.
     * @throws SQLException
     */
    public static List<PlaceListToPlaceListItem> getPlaceListDays(PlaceList placeList) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao().getSeparators(placeList);
    }

    /**
     * Returns IDs of all {@link PlaceListToPlaceListItem} day separator links for the given {@link PlaceList}.
     * @param placeList The placeList to get all day separator IDs for.
     * @return A {@link List} of the day separator IDs.
     * @throws SQLException
     */
    public static List<UUID> getPlaceListDayIds(PlaceList placeList) throws SQLException {
        return CollectionUtils.map(DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao().getSeparators(placeList),
                new Mapper<PlaceListToPlaceListItem, UUID>() {
                    @Override
                    public UUID apply(PlaceListToPlaceListItem v) {
                        return v.getPlaceListToPlaceListItemId();
                    }
                });
    }

    /**
     * Adds a day, i.e. a SEPARATOR {@link PlaceListItem} object, to the given {@link PlaceList} object.
     * @param placeList The {@link PlaceList} object to add the day to.
     * @return True if the operation was successful, false otherwise.
     */
    public static boolean addDayToPlaceList(PlaceList placeList) {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        // The separator item is created first, then it is appended at the next available sequence
        // as the list's last day.
        PlaceListItem placeListItem = new PlaceListItem();
        placeListItem.setType(PlaceListItemType.SEPARATOR);

        boolean success;
        try {
            PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

            coreHelper.getPlaceListItemDao().create(placeListItem);

            PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, placeListItem);
            mapping.setSequence(mappingDao.getNextAvailableSequence(placeList));
            mappingDao.create(mapping);

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not add day to trip " + placeList, e);

            success = false;
        }

        return success;
    }

    /**
     * Removes the given mappings of a day from their {@link PlaceList} in a transaction,
     * shifting the sequences of the following mappings accordingly.
     * @param withDayItems The mappings of the day to remove, ordered by sequence.
     * @return True if the deleting of items from the {@link PlaceList} was successful,
     * false otherwise.
     */
    public static boolean removeDay(final List<PlaceListToPlaceListItem> withDayItems) {
        // withDayItems must not be empty, or get(0) throws. It must hold the rows of one list in
        // ascending sequence order and cover a contiguous range, because the shift below uses only
        // the last sequence and the count.
        final UUID placeListId = withDayItems.get(0).getPlaceList().getPlaceListId();
        final int lastSequence = withDayItems.get(withDayItems.size() - 1).getSequence();
        final int count = withDayItems.size();
        boolean success;

        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
                    UUID homeBaseIdToUndelete = null;

                    // If more than one separator is passed, only the home base of the last one is
                    // kept.
                    for (PlaceListToPlaceListItem item : withDayItems) {
                        mappingDao.setDeleted(item);

                        if (item.getPlaceListItem().isSeparator()) {
                            homeBaseIdToUndelete = item.getPlaceListItem().getUuidData(PlaceListItemDataType.HOME_BASE_ID);
                        }
                    }

                    if (homeBaseIdToUndelete != null) {
                        PlaceListItemDataDao itemDataDao = coreHelper.getPlaceListItemDataDao();
                        itemDataDao.updateDeleted(PlaceListItemDataType.HOME_BASE_ID, homeBaseIdToUndelete.toString());
                    }

                    // This runs after all the day's mappings are marked deleted, so items with no
                    // live mapping left are also marked deleted.
                    mappingDao.setItemDeletedWhereAllMappingsDeleted();

                    UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = mappingDao.updateBuilder();
                    // Closes the gap left by the removed day. Example: the day covered 5 to 8
                    // (count 4, lastSequence 8), so the row at 9 moves to 5 and the row at 12
                    // moves to 8.
                    updateBuilder.updateColumnExpression("sequence", "sequence - " + count)
                            .where().eq("placeListId", placeListId)
                            .and().eq("isDeleted", false)
                            .and().gt("sequence", lastSequence);

                    updateBuilder.update();

                    return null;
                }
            });

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not delete trip day: " + withDayItems, e);

            success = false;
        }

        return success;
    }

    /**
     * Updates the home base of the given day to the place with the
     * given ID and returns whether it worked.
     * @param oldHomeBase The old home base to delete.
     * @param newHomeBaseId The {@link PlaceId} to use for creating the new item to
     *                      add as the new home base, used for getting corresponding
     *                      guide and chapter data.
     * @return True if the home base was updated successfully, otherwise false.
     */
    public static boolean updateHomeBase(final PlaceList placeList, final PlaceListToPlaceListItem daySeparator,
                                          final PlaceListToPlaceListItem oldHomeBase, final PlaceId newHomeBaseId,
                                          final Guide guide) {
        boolean success;

        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final DatabaseHelper guideHelper = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES);

            // The mapping DAO's lock is taken before the transaction's connection, in the order of the
            // DAO's synchronized reads; the other transactions that call them do the same.
            synchronized (coreHelper.getPlaceListToPlaceListItemDao()) {
            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();
                    PlaceListItemData oldHomeBaseIdDataEntry = null;

                    // The whole day is marked modified before any of its rows change.
                    int lastSequenceInDay = mappingDao.getLastSequenceInDay(placeList.getPlaceListId(), daySeparator.getSequence());
                    mappingDao.updateModified(placeList.getPlaceListId(), daySeparator.getSequence(), lastSequenceInDay);

                    // The old home base mapping is deleted and its gap closed before the new one
                    // is placed, so the sequences used later in the loop already reflect the
                    // removal. The old data entry is only read here, so when oldHomeBase is null
                    // no entry is reused or cleared.
                    if (oldHomeBase != null) {
                        mappingDao.setDeleted(oldHomeBase);
                        mappingDao.updateSequenceAfterDelete(oldHomeBase);
                        mappingDao.setItemDeletedWhereAllMappingsDeleted();

                        oldHomeBaseIdDataEntry = daySeparator.getPlaceListItem().getData(PlaceListItemDataType.HOME_BASE_ID, false);
                    }

                    PlaceListItemDataDao itemDataDao = coreHelper.getPlaceListItemDataDao();
                    // A null newHomeBaseId only clears the home base. The old entry is updated,
                    // and no new mapping or entry is made.
                    if (newHomeBaseId == null) {
                        if (oldHomeBaseIdDataEntry != null) {
                            itemDataDao.updateDeleted(oldHomeBaseIdDataEntry);
                        }
                    } else {
                        //First get or create the new item
                        PlaceListItem newHomeBaseItem;
                        PlaceListItemDao itemDao = coreHelper.getPlaceListItemDao();
                        if (newHomeBaseId.type == PlaceListItemType.GARSAVEX_LOCATION) {
                            newHomeBaseItem = itemDao.getNonDeletedItemForPoi(newHomeBaseId.locationId);

                            if (newHomeBaseItem == null) {
                                GuideLocation guideLocation = guideHelper.getGuideLocationDao().getGuideLocationWithId(guide, newHomeBaseId.locationId);

                                newHomeBaseItem = new PlaceListItem();
                                newHomeBaseItem.setType(PlaceListItemType.GARSAVEX_LOCATION);
                                itemDao.create(newHomeBaseItem);

                                itemDataDao.createOrUpdate(new PlaceListItemData(newHomeBaseItem, PlaceListItemDataType.GUIDE_ID, String.valueOf(guide.getGuideId())));
                                itemDataDao.createOrUpdate(new PlaceListItemData(newHomeBaseItem, PlaceListItemDataType.LOCATION_ID, String.valueOf(guideLocation.getLocationId())));
                                itemDataDao.createOrUpdate(new PlaceListItemData(newHomeBaseItem, PlaceListItemDataType.NAME, guideLocation.getName()));
                                itemDataDao.createOrUpdate(new PlaceListItemData(newHomeBaseItem, PlaceListItemDataType.LOCATION_TYPE_ID, String.valueOf(guideLocation.getCategorySubId())));
                                itemDataDao.createOrUpdate(new PlaceListItemData(newHomeBaseItem, PlaceListItemDataType.LATITUDE, String.valueOf(guideLocation.getLatitude())));
                                itemDataDao.createOrUpdate(new PlaceListItemData(newHomeBaseItem, PlaceListItemDataType.LONGITUDE, String.valueOf(guideLocation.getLongitude())));
                                // The data entries above were written through the DAO and not
                                // through the item's collection. The refresh reloads them, so
                                // getIntData below sees LOCATION_TYPE_ID.
                                itemDao.refresh(newHomeBaseItem);
                            }
                        } else {
                            newHomeBaseItem = itemDao.queryForId(newHomeBaseId.itemId);
                        }

                        if (newHomeBaseItem.getType() == PlaceListItemType.GARSAVEX_LOCATION) {
                            Integer typeId = newHomeBaseItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID);
                            // The type is always looked up in English, so the analytics label does
                            // not depend on the guide language. If the type is not found, a null
                            // label is logged.
                            LocationType locationType = guideHelper.getLocationTypeDao().getTypeForTypeId(typeId, Language.en);
                            AnalyticsManager.getInstance().logHomeBaseSet(locationType != null ? locationType.getName().toLowerCase(Locale.US) : null);
                        } else {
                            AnalyticsManager.getInstance().logHomeBaseSet(newHomeBaseItem.getType().name().toLowerCase(Locale.US));
                        }

                        //Set the home base for this day and for every day that doesn't have one yet.
                        //If the item is already in a day, its mapping is reused instead of creating a duplicate.
                        List<PlaceListToPlaceListItem> daysToAddTo = mappingDao.getSeparatorsWithoutHomeBase(placeList);
                        daysToAddTo.add(daySeparator);

                        //Process the days in sequence order
                        Collections.sort(daysToAddTo, new Comparator<PlaceListToPlaceListItem>() {
                            @Override
                            public int compare(PlaceListToPlaceListItem lhs, PlaceListToPlaceListItem rhs) {
                                return lhs.getSequence() - rhs.getSequence();
                            }
                        });

                        //Remove duplicate days, keeping the order.
                        Set<PlaceListToPlaceListItem> daysUnique = new LinkedHashSet<>(daysToAddTo);

                        int addedMappings = 0;
                        for (PlaceListToPlaceListItem day : daysUnique) {
                            //Important: we have to factor in increments of the sequence because of the previously added mappings!
                            //In case of never added, this will be 0.
                            day.setSequence(day.getSequence() + addedMappings);

                            //Look for an existing mapping of the item within this day
                            PlaceListToPlaceListItem addedMapping = mappingDao.queryBuilder()
                                    .where().eq("placeListId", daySeparator.getPlaceList().getPlaceListId())
                                    .and().eq("isDeleted", false)
                                    .and().eq("placeListItemId", newHomeBaseItem.getPlaceListItemId())
                                    .and().between("sequence", day.getSequence(),
                                            mappingDao.getLastSequenceInDay(placeList.getPlaceListId(), day.getSequence()))
                                    .queryForFirst();
                            // An existing mapping in this day is reused and moved to sit directly
                            // after the separator, unless it is already there. No row is added, so
                            // addedMappings stays the same.
                            if (addedMapping != null && addedMapping.getSequence() != day.getSequence() + 1) {
                                //Move the existing mapping right after the day separator
                                mappingDao.updateSequenceAfterReorder(day.getPlaceList().getPlaceListId(),
                                        addedMapping.getPlaceListToPlaceListItemId(), day.getSequence() + 1,
                                        addedMapping.getSequence(), true);
                            }

                            PlaceListToPlaceListItem mapping;
                            if (addedMapping != null) {
                                mapping = addedMapping;
                            } else {
                                mappingDao.updateModified(placeList.getPlaceListId(), day.getSequence(),
                                        mappingDao.getLastSequenceInDay(placeList.getPlaceListId(), day.getSequence()));

                                mapping = new PlaceListToPlaceListItem(placeList, newHomeBaseItem);
                                mapping.setSequence(day.getSequence() + 1);

                                UpdateBuilder<PlaceListToPlaceListItem, UUID> seqUpdateBuilder = mappingDao.updateBuilder();
                                // Every live row after the separator is raised by one to free the
                                // slot at separator + 1, so the new home base becomes the first
                                // entry of the day. The shift must run before create, or the new
                                // row would be shifted too.
                                seqUpdateBuilder.updateColumnExpression("sequence", "sequence + 1")
                                        .where().eq("placeListId", placeList.getPlaceListId())
                                        .and().eq("isDeleted", false)
                                        .and().gt("sequence", day.getSequence());
                                seqUpdateBuilder.update();

                                mappingDao.create(mapping);
                                addedMappings++;
                            }

                            //Re-use the old home base data entry of this day instead of creating a new one.
                            if (day.equals(daySeparator) && oldHomeBaseIdDataEntry != null) {
                                oldHomeBaseIdDataEntry.setValue(mapping.getPlaceListToPlaceListItemId().toString());
                                itemDataDao.update(oldHomeBaseIdDataEntry);
                            }

                            // Each processed separator gets a HOME_BASE_ID entry whose value is
                            // the mapping ID as a string. removeMappingFromDay, removeDay and
                            // removePinInternal match home base entries against this value.
                            itemDataDao.createOrUpdate(
                                    new PlaceListItemData(day.getPlaceListItem(), PlaceListItemDataType.HOME_BASE_ID,
                                            mapping.getPlaceListToPlaceListItemId().toString())
                            );
                        }
                    }

                    return null;
                }
            });
            }

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not update home base from " + oldHomeBase + " to location with ID " + newHomeBaseId, e);

            success = false;
        }

        return success;
    }

    /**
     * Clears all Trip Planner related data from the database, in a transaction.
     */
    public static boolean clearAllTripPlannerData() {
        boolean success;

        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final SQLiteDatabase database = coreHelper.getWritableDatabase();

            success = coreHelper.doInTransactionIfSupported(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Child tables are emptied before the tables they reference. The result is the
                    // callable's true value.
                    database.execSQL("DELETE FROM PlaceListItemData");
                    database.execSQL("DELETE FROM PlaceListData");
                    database.execSQL("DELETE FROM PlaceListToPlaceListItem");
                    database.execSQL("DELETE FROM PlaceListItem");
                    database.execSQL("DELETE FROM PlaceList");

                    return true;
                }
            });
        } catch (SQLException exception) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to clear all trip planner data!", exception);

            success = false;
        }

        return success;
    }

    public static boolean unlinkAllTrips() {
        boolean success;

        try {
            DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getPlaceListDao().unlinkAll();

            success = true;
        } catch (Exception e) {
            success = false;
        }

        return success;
    }
}
