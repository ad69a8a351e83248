/*
 * Gathers the map content for a guide view (points of interest, GPS tracks and way points,
 * trip-planner lists and facilities) and publishes it together in one MapDataLoadedEvent on the
 * default EventBus. run() calls the loaders in a fixed order: offline-map check, POIs, facts
 * parsed into tracks and then way points, trip planner data, and facilities. Each loader folds
 * every coordinate it accepts into the shared mAllMarkersBoundingBox through
 * updateBoundingBoxNoRefresh, and run() finalises that box once at the end. A volatile cancel flag
 * is polled between and inside the loaders, and a cancellation seen at any of run()'s checks makes
 * it return without posting. Filter options, the target bounding box and zoom level, and the
 * selected location, facility and trip item decide what each loader keeps, with MAX_LOCATION_COUNT
 * capping POIs and facilities.
 */
package com.garsavex.map;

import android.location.Location;
import android.util.SparseArray;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DestinationVotesComparator;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.PairTransform;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.FacilityTypeFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.location.LocationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroupLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

/**
 * run() hands its results to a MapDataLoadedEvent and then nulls the guide, chapters, location
 * manager and result fields in cleanUp, so each instance serves one run. Because the cancel flag
 * is volatile, cancel() can be called from another thread while run() executes.
 */
public class LazyLoadMapDataTask implements Runnable {
    /**
     * Budget for POIs and for facilities in one run, and a selected location or facility takes one
     * slot of it. For example, with a selected location and 20 destinations, 14 slots remain for
     * the round robin of the other POI groups.
     */
    private static final int MAX_LOCATION_COUNT = 35;
    /**
     * Sentinel box: mAllMarkersBoundingBox starts as a copy of it, and run() tests equality
     * against it to learn whether any coordinate was folded in. It must never be mutated, which is
     * why the constructor copies it instead of sharing it.
     */
    private static final BoundingBox CALCULATION_BOUNDING_BOX = new BoundingBox(
            Double.MAX_VALUE,
            -Double.MAX_VALUE,
            Double.MAX_VALUE,
            -Double.MAX_VALUE);

    private Guide mGuide;
    private ServerSideChapter mParentChapter;
    private ServerSideChapter mCurrentChapter;
    private LocationManager mLocationManager;
    /**
     * Location ids to restrict POI loading to; when non-null and non-empty, loadAllGuidePois
     * queries only these ids and skips the grouped, ranked loading.
     */
    private List<Integer> mLocationIds;
    /**
     * A positive value makes loadAllGuidePois fetch that location first, using one of the
     * MAX_LOCATION_COUNT slots; zero or a negative value means no location is selected.
     */
    private int mSelectedLocationId;
    /**
     * A positive value loads that facility even when its type is not in the facility filter, and
     * it counts against the facility budget.
     */
    private int mSelectedFacilityId;
    /**
     * Only honoured together with mOpenedFromDetail: trip items with any other id are dropped from
     * the trip lists, although home bases are still recorded for them.
     */
    private final UUID selectedItemId;
    /**
     * Selects parent-chapter tracks in loadFactsForGPSDataExtraction and turns on the
     * selectedItemId restriction for trip items.
     */
    private boolean mOpenedFromDetail;
    private boolean mShowAllTracksOnTopLevel;
    private boolean mShowParentTracksOnDetail;
    /**
     * Filled by loadTripPlannerData: each kept trip item maps to every trip list it was found in,
     * in the order the lists were processed.
     */
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    /**
     * Each trip list that passed the trip filter maps to its kept items in mapping order; the key
     * order follows the order returned by TripPlannerDataHelper.
     */
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    /**
     * For kept items that are locations, holds whether mappingDao reports a category mapping for
     * their location id in this guide; a failed lookup records false.
     */
    private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
    /**
     * The list whose isMyPinsList() is true (the last one if several are), recorded before the
     * trip filter runs.
     */
    private PlaceList mMyPinsTrip;
    /**
     * Maps the mapping id of a day separator to the item whose mapping id matches that separator's
     * HOME_BASE_ID data.
     */
    private LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
    /**
     * Accumulates every accepted POI, trip item, track point and way point across all loaders; it
     * is shared mutable state that the constructor must set before any loader runs.
     */
    private BoundingBox mAllMarkersBoundingBox;
    /**
     * Volatile, so a cancel() from another thread is seen by the polling checks in run() and the
     * loaders without extra locking.
     */
    private volatile boolean mCancelled;
    /**
     * Viewport to load for: it is passed to the POI and facility queries, its center is the
     * preferred origin for facility distance ordering, and it is sent back in the event.
     */
    private BoundingBox mTargetBoundingBox;
    /**
     * Facility types whose minZoomLevel is above this value are left out; the value is also sent
     * back in the event.
     */
    private float mTargetZoomLevel;
    /**
     * Null means every location type is loaded and trips and days are not filtered, but no
     * facility type is requested. A non-null object limits POIs, trips, days and facilities to the
     * options it lists, so an empty option list yields none of that kind, apart from a selected
     * facility.
     */
    private final PlaceFilterOptions mFilterOptions;
    /**
     * False makes loadMapFacilities return an empty list without opening the facilities database.
     */
    private final boolean mLoadFacilities;

    /**
     * Load map data that is dependent on the load spec, and not statically defined: Visible
     * Facilities, certain POIs, MapTracks, MapWayPoints, PlaceLists, some offline check
     *
     * @param currentBoundingBox The BoundingBox used to limit the loaded POIs and facilities
     */
    public LazyLoadMapDataTask(Guide guide, ServerSideChapter parentChapter,
                               ServerSideChapter currentChapter, List<Integer> locationIds,
                               int selectedLocationId, int selectedFacilityId,
                               UUID selectedItemId, LocationManager locationManager,
                               boolean openedFromDetail, boolean showAllTracksOnTopLevel,
                               boolean showParentTracksOnDetail, BoundingBox currentBoundingBox,
                               float currentZoomLevel, PlaceFilterOptions placeFilterOptions,
                               boolean loadFacilities) {
        mGuide = guide;
        mParentChapter = parentChapter;
        mCurrentChapter = currentChapter;
        mLocationIds = locationIds;
        mSelectedLocationId = selectedLocationId;
        mSelectedFacilityId = selectedFacilityId;
        this.selectedItemId = selectedItemId;
        mLocationManager = locationManager;
        mOpenedFromDetail = openedFromDetail;
        mShowAllTracksOnTopLevel = showAllTracksOnTopLevel;
        mShowParentTracksOnDetail = showParentTracksOnDetail;
        mTargetBoundingBox = currentBoundingBox;
        mTargetZoomLevel = currentZoomLevel;
        mFilterOptions = placeFilterOptions;
        mLoadFacilities = loadFacilities;
        // A copy is needed because updateBoundingBoxNoRefresh mutates this box, and the shared
        // sentinel must keep its values for the equality check in run().
        mAllMarkersBoundingBox = new BoundingBox(CALCULATION_BOUNDING_BOX);
    }

    @Override
    public void run() {
        TimedLogger logger =
                new TimedLogger(getClass())
                        .message("Started loading map data...")
                        .message("Checking if offline map is available...");
        // Independent of the other loaders, so it runs first; a database failure inside it reads
        // as no offline map.
        boolean hasOfflineMap = hasFullOfflineMap(mGuide);
        logger.progress("Checked offline map available: " + hasOfflineMap);

        logger.message("Loading all POIs...");
        List<GuideLocation> locations;
        try {
            // On SQLException the POIs become an empty list and loading goes on, so tracks, trips
            // and facilities can still be shown.
            locations = loadMapPois();
            logger.progress("Loaded " + locations.size() + " POIs");
            if (isCancelled()) {
                cleanUp();
                return;
            }
        } catch (SQLException e) {
            locations = new ArrayList<>();

            TwLog.e(getClass(), "Could not read POIs from the database!");
            e.printStackTrace();
        }

        // A cancellation check follows every stage; returning here skips the event entirely, and
        // cleanUp still releases the held references.
        if (isCancelled()) {
            cleanUp();
            return;
        }

        logger.message("Loading MapTracks...");
        List<MapTrack> tracks;
        List<MapWayPoint> wayPoints;
        try {
            // Facts are read once and parsed twice, first for tracks and then for way points. A
            // JSONException in either step replaces both lists with empty ones, including tracks
            // that had already parsed.
            List<Fact> facts = loadFactsForGPSDataExtraction();
            if (isCancelled()) {
                cleanUp();
                return;
            }

            tracks = extractMapTracks(facts);
            if (isCancelled()) {
                cleanUp();
                return;
            }

            logger.progress("Loaded " + tracks.size() + " tracks")
                    .message("Loading MapWayPoints...");
            wayPoints = extractMapWayPoints(facts);
            logger.progress("Loaded " + wayPoints.size() + " MapWayPoints");
        } catch (JSONException e) {
            tracks = new ArrayList<>();
            wayPoints = new ArrayList<>();

            TwLog.w(getClass(), "Could not load map tracks and waypoints!", e);
        }

        if (isCancelled()) {
            cleanUp();
            return;
        }

        logger.message("Loading trip planner data...");
        try {
            // Fills mListItemMap, mItemListMap, mItemHasLocationMap, mMyPinsTrip and
            // dayIdToHomeBase instead of returning a value. After an SQLException only a warning
            // is logged, and the event carries whatever those fields hold at that point.
            loadTripPlannerData();
            logger.progress("Loaded trip planner data for " + mListItemMap.keySet().size() +
                    " trips");
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not load Trip Planner data!");
        }

        if (isCancelled()) {
            cleanUp();
            return;
        }

        logger.message("Loading facilities...");
        // Catches its own SQLException, so a facility database failure yields the facilities
        // gathered before it instead of aborting the run.
        List<Facility> facilities = loadMapFacilities();
        logger.progress("Loaded " + facilities.size() + " facilities");

        if (isCancelled()) {
            cleanUp();
            return;
        }

        // Check if the bounding box contains any valid markers and refresh bounding box center, etc
        if (mAllMarkersBoundingBox.equals(CALCULATION_BOUNDING_BOX)) {
            // Still equal to the sentinel means no loader folded in a coordinate, so an empty
            // default box is posted instead of the extreme sentinel values.
            mAllMarkersBoundingBox = new BoundingBox();
        } else {
            // The loaders set the bounds only through the NoRefresh setters, so
            // refreshSpansAndCenter runs once here for all points together.
            mAllMarkersBoundingBox.refreshSpansAndCenter();
        }

        // Decides both the reported location and the flag: the device's last known location when
        // the user is inside the guide, otherwise the guide's own location.
        boolean userLocationIsInGuide = mLocationManager.isUserLocationInGuide(mGuide);
        logger.total("Loaded all map data");
        // Delivered through the default EventBus, so registered MapDataLoadedEvent subscribers
        // receive all results together. A cancel arriving after the last check does not stop this
        // post.
        EventBus.getDefault()
                .post(new MapDataLoadedEvent(
                        locations,
                        wayPoints,
                        tracks,
                        facilities,
                        mItemListMap,
                        mListItemMap,
                        mItemHasLocationMap,
                        mMyPinsTrip,
                        dayIdToHomeBase,
                        mAllMarkersBoundingBox,
                        userLocationIsInGuide ?
                                mLocationManager.getLastKnownLocation() :
                                mGuide.getAndroidLocation(),
                        hasOfflineMap,
                        userLocationIsInGuide,
                        mTargetBoundingBox,
                        mTargetZoomLevel));

        // Nulling the fields does not affect the event, which already holds its own references to
        // the maps and the box.
        cleanUp();
    }

    /**
     * Drops the references the task holds, so a retained Runnable does not keep the guide,
     * chapters, location manager or result maps reachable.
     */
    private void cleanUp() {
        mGuide = null;
        mParentChapter = null;
        mCurrentChapter = null;
        mLocationIds = null;
        mLocationManager = null;
        mListItemMap = null;
        mItemListMap = null;
        mMyPinsTrip = null;
        mAllMarkersBoundingBox = null;
    }

    /**
     * Wraps loadAllGuidePois and copies its result into a LinkedHashSet, so entries equal under
     * GuideLocation's equals and hashCode appear once, in first-seen order. It then removes
     * entries without valid coordinates and the guide's own POI, whose location id equals the
     * guide's.
     */
    private List<GuideLocation> loadMapPois() throws SQLException {
        LinkedHashSet<GuideLocation> locations = new LinkedHashSet<>(loadAllGuidePois(mGuide));
        if (isCancelled()) {
            return Collections.emptyList();
        } else {
            // Only the POIs that are kept widen mAllMarkersBoundingBox. A cancellation in the
            // middle of this loop returns an empty list, even though some points were already
            // folded into the box.
            for (Iterator<GuideLocation> iterator = locations.iterator(); iterator.hasNext(); ) {
                if (isCancelled()) {
                    return Collections.emptyList();
                } else {
                    GuideLocation location = iterator.next();
                    if (!location.hasValidCoordinates()) {
                        TwLog.w(getClass(), "Skipping GuideLocation with invalid coordinates: " +
                                location);
                        iterator.remove();
                        continue;
                    } else if (location.getLocationId() == mGuide.getLocationId()) {
                        TwLog.i(getClass(), "Skipping guide POI itself.");
                        iterator.remove();
                        continue;
                    }

                    updateBoundingBoxNoRefresh(
                            location.getLatitude(),
                            location.getLongitude());
                }
            }

            // Returned as an ArrayList copy in the set's order.
            return new ArrayList<>(locations);
        }
    }

    /**
     * Load POIs of all types for this Guide. The selected POI comes first, then the destinations,
     * then the other type groups are mixed in round robin, starting with sights.
     *
     * @param guide the Guide whose POIs we want to load
     * @return a list containing the POIs for this guide ready to be displayed
     */
    private List<GuideLocation> loadAllGuidePois(Guide guide)
            throws SQLException {
        if (isCancelled()) {
            return Collections.emptyList();
        } else {
            // Create a map of selected location type filters: locationTypeId -> filterOption
            final Map<Integer, LocationTypeFilterOption> locationTypeIdToFilterMap = new HashMap<>();
            // Keyed by type id so that the per-group predicate can pick out the options that
            // belong to one group.
            if (mFilterOptions != null) {
                for (LocationTypeFilterOption option : mFilterOptions.locationTypeFilterOptions) {
                    locationTypeIdToFilterMap.put(option.locationTypeId, option);
                }
            }

            // No type filters but the type filters should exist => return nothing.
            if (mFilterOptions != null && locationTypeIdToFilterMap.isEmpty()) {
                // A non-null filter with no location type options yields no POIs, whereas a null
                // filter loads every type.
                return Collections.emptyList();
            } else {
                int count = MAX_LOCATION_COUNT;
                List<GuideLocation> guideLocations = new ArrayList<>(count);
                // The selected location is fetched by id, ignoring the type filters and the target
                // box, and goes first; it reduces the budget by one.
                if (mSelectedLocationId > 0) {
                    GuideLocation selectedLocation = DBHelperFactory
                            .getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                            .getGuideLocationDao()
                            .getGuideLocationWithId(
                                    mGuide,
                                    mSelectedLocationId);
                    guideLocations.add(selectedLocation);
                    --count;
                }

                // If there are included locationIds load only them.
                if (mLocationIds != null && !mLocationIds.isEmpty()) {
                    // Explicit ids bypass grouping and ranking. The DAO gets the ids, the filtered
                    // type ids (an empty set when mFilterOptions is null), the remaining budget
                    // and the target box, and its result is appended after the selected location.
                    List<GuideLocation> includedLocations = DBHelperFactory
                            .getHelper(
                                    guide.getGuideId(),
                                    DatabaseType.GUIDES)
                            .getGuideLocationDao()
                            .getGuideLocationsForIds(
                                    guide,
                                    mLocationIds,
                                    locationTypeIdToFilterMap.keySet(),
                                    count,
                                    mTargetBoundingBox);
                    guideLocations.addAll(includedLocations);
                    return guideLocations;
                } else if (isCancelled()) {
                    return Collections.emptyList();
                } else {
                    // Budget left after the selected location, for example 34 when a location was
                    // selected.
                    count = MAX_LOCATION_COUNT - guideLocations.size();
                    // remove() takes each group out of the map as it is loaded, so the later
                    // flattening for the misc group only sees groups that were not loaded by name.
                    Map<Integer, Set<Integer>> typeIdsPerLabel = getTypeGroupToTypeIds();
                    Set<Integer> typeIds =
                            typeIdsPerLabel.remove(LocationTypeGroupLabel.DESTINATIONS.id);
                    // One predicate instance is reused: setLocationTypes swaps in each group's
                    // type set before the filter map is narrowed.
                    LocationTypeLoadingPredicate predicate = new LocationTypeLoadingPredicate(typeIds);
                    Mapper<Integer, LocationTypeFilterOption> mapper =
                            new LocationTypeIdFilterOptionMapper();
                    Set<LocationTypeFilterOption> locationFilters;
                    // With filters, the id-to-option map is filtered by the predicate and its
                    // surviving options become this group's query filters. Without filters, every
                    // type id of the group becomes an option through the mapper.
                    if (mFilterOptions != null) {
                        locationFilters = new HashSet<>(
                                CollectionUtils.filter(
                                        locationTypeIdToFilterMap, predicate
                                ).values()
                        );
                    } else {
                        // If no filter options exist, create type filters for all types of the group.
                        locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                    }

                    // Destinations are appended directly instead of joining the round robin, so
                    // they sit before the other groups until the final sort.
                    List<GuideLocation> selectedLocations = loadRankedGuideLocations(
                            guide,
                            locationFilters,
                            count, mTargetBoundingBox);

                    if (isCancelled()) {
                        return Collections.emptyList();
                    } else {
                        guideLocations.addAll(selectedLocations);

                        // Now check for other location types
                        count = MAX_LOCATION_COUNT - guideLocations.size();
                        // If destinations used the whole budget nothing else is loaded; for
                        // example, 1 selected location plus 34 destinations gives 35 and returns
                        // here.
                        if (count == 0) {
                            return guideLocations;
                        } else if (isCancelled()) {
                            return Collections.emptyList();
                        } else {
                            // Each remaining group is queried with the same count, the budget left
                            // after destinations, so together the groups may return more than
                            // fits. addUnfilteredPoisRoundRobin trims the merged list to
                            // MAX_LOCATION_COUNT.
                            typeIds = typeIdsPerLabel.remove(LocationTypeGroupLabel.ATTRACTIONS.id);
                            predicate.setLocationTypes(typeIds);
                            if (mFilterOptions != null) {
                                locationFilters = new HashSet<>(
                                        CollectionUtils.filter(
                                                locationTypeIdToFilterMap, predicate
                                        ).values()
                                );
                            } else {
                                // If no filter options exist, create type filters for all types of the group.
                                locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                            }

                            selectedLocations = loadRankedGuideLocations(
                                    guide,
                                    locationFilters,
                                    count, mTargetBoundingBox);
                            if (isCancelled()) {
                                return Collections.emptyList();
                            } else {
                                List<GuideLocation> attractions = selectedLocations;

                                typeIds = typeIdsPerLabel.remove(LocationTypeGroupLabel.ACCOMMODATIONS.id);
                                predicate.setLocationTypes(typeIds);
                                if (mFilterOptions != null) {
                                    locationFilters = new HashSet<>(
                                            CollectionUtils.filter(
                                                    locationTypeIdToFilterMap, predicate
                                            ).values()
                                    );
                                } else {
                                    // If no filter options exist, create type filters for all types of the group.
                                    locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                                }

                                selectedLocations = loadRankedGuideLocations(
                                        guide,
                                        locationFilters,
                                        count, mTargetBoundingBox);
                                if (isCancelled()) {
                                    return Collections.emptyList();
                                } else {
                                    List<GuideLocation> accommodations =
                                            selectedLocations;

                                    typeIds = typeIdsPerLabel.remove(LocationTypeGroupLabel.GASTRONOMY.id);
                                    predicate.setLocationTypes(typeIds);
                                    if (mFilterOptions != null) {
                                        locationFilters = new HashSet<>(
                                                CollectionUtils.filter(
                                                        locationTypeIdToFilterMap, predicate
                                                ).values()
                                        );
                                    } else {
                                        // If no filter options exist, create type filters for all types of the group.
                                        locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                                    }

                                    selectedLocations = loadRankedGuideLocations(
                                            guide,
                                            locationFilters,
                                            count, mTargetBoundingBox);
                                    if (isCancelled()) {
                                        return Collections.emptyList();
                                    } else {
                                        List<GuideLocation> gastronomy = selectedLocations;

                                        typeIds = typeIdsPerLabel.remove(LocationTypeGroupLabel.NIGHTLIFE.id);
                                        predicate.setLocationTypes(typeIds);
                                        if (mFilterOptions != null) {
                                            locationFilters = new HashSet<>(
                                                    CollectionUtils.filter(
                                                            locationTypeIdToFilterMap, predicate
                                                    ).values()
                                            );
                                        } else {
                                            // If no filter options exist, create type filters for all types of the group.
                                            locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                                        }

                                        selectedLocations = loadRankedGuideLocations(
                                                guide,
                                                locationFilters,
                                                count, mTargetBoundingBox);
                                        if (isCancelled()) {
                                            return Collections.emptyList();
                                        } else {
                                            List<GuideLocation> nightlife = selectedLocations;

                                            typeIds = typeIdsPerLabel.remove(LocationTypeGroupLabel.SHOPPING.id);
                                            predicate.setLocationTypes(typeIds);
                                            if (mFilterOptions != null) {
                                                locationFilters = new HashSet<>(
                                                        CollectionUtils.filter(
                                                                locationTypeIdToFilterMap, predicate
                                                        ).values()
                                                );
                                            } else {
                                                // If no filter options exist, create type filters for all types of the group.
                                                locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                                            }

                                            selectedLocations = loadRankedGuideLocations(
                                                    guide,
                                                    locationFilters,
                                                    count, mTargetBoundingBox);
                                            if (isCancelled()) {
                                                return Collections.emptyList();
                                            } else {
                                                List<GuideLocation> shopping = selectedLocations;

                                                // Every group not removed by name above is flattened
                                                // into one set and loaded as a single misc group.
                                                typeIds = new HashSet<>(CollectionUtils.flattenValues(typeIdsPerLabel));
                                                predicate.setLocationTypes(typeIds);
                                                if (mFilterOptions != null) {
                                                    locationFilters = new HashSet<>(
                                                            CollectionUtils.filter(
                                                                    locationTypeIdToFilterMap, predicate
                                                            ).values()
                                                    );
                                                } else {
                                                    // If no filter options exist, create type filters for all types of the group.
                                                    locationFilters = CollectionUtils.mapUnique(typeIds, mapper);
                                                }

                                                selectedLocations = loadRankedGuideLocations(
                                                        guide,
                                                        locationFilters,
                                                        count, mTargetBoundingBox);
                                                if (isCancelled()) {
                                                    return Collections.emptyList();
                                                } else {
                                                    List<GuideLocation> misc = selectedLocations;

                                                    // Interleaves the groups into guideLocations until
                                                    // it holds MAX_LOCATION_COUNT entries or every group
                                                    // list is exhausted; the group lists are consumed in
                                                    // the process.
                                                    addUnfilteredPoisRoundRobin(
                                                            attractions,
                                                            accommodations,
                                                            gastronomy,
                                                            nightlife,
                                                            shopping,
                                                            misc,
                                                            guideLocations);

                                                    if (isCancelled()) {
                                                        return Collections.emptyList();
                                                    } else {
                                                        // The whole list, including the selected location
                                                        // and destinations, is finally sorted by the reverse
                                                        // of DestinationVotesComparator. The round robin
                                                        // therefore decides which POIs are kept, while the
                                                        // comparator decides their returned order.
                                                        Collections.sort(
                                                                guideLocations,
                                                                Collections.reverseOrder(new DestinationVotesComparator())
                                                        );

                                                        return guideLocations;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads every LocationType in the guide database and groups type ids under their group id. The
     * transform pairs the group id with the type id, so types 5 and 7 in group 1 and type 9 in
     * group 2 give {1: {5, 7}, 2: {9}}.
     */
    private Map<Integer, Set<Integer>> getTypeGroupToTypeIds()
            throws SQLException {
        return CollectionUtils.groupUnique(
                DBHelperFactory.getHelper(
                        mGuide.getGuideId(), DatabaseType.GUIDES)
                        .getLocationTypeDao().queryForAll(),
                new PairTransform<LocationType, Integer, Integer>() {
                    @Override
                    public Pair<Integer, Integer> apply(LocationType type) {
                        return Pair.of(
                                type.getLocationTypeGroupId(),
                                type.getLocationTypeId());
                    }
                });
    }

    /**
     * Each pass moves the heads of the lists: up to three sights, then one each from
     * accommodations, gastronomy, nightlife, shopping and misc. It stops as soon as proposedPois
     * reaches MAX_LOCATION_COUNT and recurses otherwise. Example: with 30 proposed, sights s1 to
     * s5, one accommodation a1 and the rest empty, the first pass adds s1, s2, s3 and a1 (34
     * entries), and the second pass adds s4 and stops at 35.
     */
    private void addUnfilteredPoisRoundRobin(List<GuideLocation> sights,
                                             List<GuideLocation> accommodations,
                                             List<GuideLocation> gastronomy,
                                             List<GuideLocation> nightlife,
                                             List<GuideLocation> shopping, List<GuideLocation> misc,
                                             List<GuideLocation> proposedPois) {
        if (!sights.isEmpty()) {
            proposedPois.add(sights.remove(0));
        }

        // The size test uses equality, so the cap holds only if proposedPois enters with at most
        // MAX_LOCATION_COUNT entries.
        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!sights.isEmpty()) {
            proposedPois.add(sights.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!sights.isEmpty()) {
            proposedPois.add(sights.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!accommodations.isEmpty()) {
            proposedPois.add(accommodations.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!gastronomy.isEmpty()) {
            proposedPois.add(gastronomy.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!nightlife.isEmpty()) {
            proposedPois.add(nightlife.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!shopping.isEmpty()) {
            proposedPois.add(shopping.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        if (!misc.isEmpty()) {
            proposedPois.add(misc.remove(0));
        }

        if (proposedPois.size() == MAX_LOCATION_COUNT) {
            return;
        }

        // Do nothing if they are all empty
        if (sights.isEmpty()
                && accommodations.isEmpty()
                && gastronomy.isEmpty()
                && nightlife.isEmpty()
                && shopping.isEmpty()
                && misc.isEmpty()) {
            return;
        }

        // Recursion happens only while some list still has entries, and each pass removes at least
        // one entry, so it ends. Without the all-empty check above it would recurse without end.
        addUnfilteredPoisRoundRobin(
                sights,
                accommodations,
                gastronomy,
                nightlife,
                shopping,
                misc,
                proposedPois);
    }

    /**
     * Loads the locations of the given types, ranked by importance.
     *
     * @param locationTypeFilterOptions {@link LocationTypeFilterOption} of location types to fetch
     * @return A list with the most important locations, empty if no types are given
     */
    private List<GuideLocation> loadRankedGuideLocations(
            Guide guide,
            Set<LocationTypeFilterOption> locationTypeFilterOptions,
            int locationCountLeft, BoundingBox targetBoundingBox) throws SQLException {
        // An empty option set returns a fresh empty list without a query, so a group with no
        // enabled types contributes nothing to the round robin.
        List<GuideLocation> locations;

        if (!locationTypeFilterOptions.isEmpty()) {
            locations = DBHelperFactory
                    .getHelper(
                            guide.getGuideId(),
                            DatabaseType.GUIDES)
                    .getGuideLocationDao().getRankedGuideLocationsForTypes(
                            guide,
                            locationTypeFilterOptions,
                            true,
                            locationCountLeft,
                            targetBoundingBox);
        } else {
            locations = new ArrayList<>();
        }

        return locations;
    }

    /**
     * Builds the trip planner maps from the signed-in user's place lists for this guide. The maps
     * are created before the first cancellation check, so after a cancel they exist but may be
     * only partly filled.
     */
    private void loadTripPlannerData() throws SQLException {
        List<PlaceList> myTrips = TripPlannerDataHelper.getAllPlaceLists(
                mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId());
        int size = myTrips.size();
        mListItemMap = new LinkedHashMap<>(size);
        mItemListMap = new LinkedHashMap<>();
        dayIdToHomeBase = new LinkedHashMap<>();
        mItemHasLocationMap = new HashMap<>();

        if (isCancelled()) {
            return;
        } else {
            Set<UUID> enabledDayIds = new HashSet<>();
            Set<UUID> enabledTripIds = new HashSet<>();

            // Without filters these sets stay empty and are never consulted. With filters, only
            // the listed trips and the listed day ids survive.
            if (mFilterOptions != null) {
                for (TripFilterOption option : mFilterOptions.tripFilterOptions) {
                    enabledTripIds.add(option.placeListId);
                    enabledDayIds.addAll(option.dayIds);
                }
            }


            // Fetched once and reused for every location item of every list.
            CategoryLocationMappingDao mappingDao = DBHelperFactory
                    .getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                    .getCategoryLocationMappingDao();

            // The loop condition also checks cancellation, so a cancel between lists stops the
            // loop before the next list's mapping query.
            for (int i = 0; i < size && !isCancelled(); i++) {
                PlaceList originalList = myTrips.get(i);

                // Recorded before the trip filter, so mMyPinsTrip is set even when that list is
                // filtered out.
                if (originalList.isMyPinsList()) {
                    mMyPinsTrip = originalList;
                }

                if (mFilterOptions != null && !enabledTripIds.contains(originalList.getPlaceListId())) {
                    continue;
                }

                // Mappings come from the core database in their stored order, and that order
                // defines day membership: each item belongs to the nearest preceding separator.
                List<PlaceListToPlaceListItem> mapping = DBHelperFactory
                        .getHelper(DatabaseType.CORE)
                        .getPlaceListToPlaceListItemDao()
                        .getPlaceListItemMappingsOrdered(originalList);

                List<PlaceListItem> items = new ArrayList<>(mapping.size());
                // Null until the first separator. Under filters, items that come before any
                // separator are kept only if enabledDayIds contains null.
                UUID currentDayId = null;
                UUID homeBaseId = null;

                for (PlaceListToPlaceListItem listMapping : mapping) {
                    if (!isCancelled()) {
                        PlaceListItem item = listMapping.getPlaceListItem();
                        if (item.isSeparator()) {
                            // A separator starts a day: its mapping id becomes the day id, and its
                            // HOME_BASE_ID data names which later mapping of that day is the home
                            // base. The separator itself is not added to the items.
                            currentDayId = listMapping.getPlaceListToPlaceListItemId();
                            homeBaseId = listMapping
                                    .getPlaceListItem()
                                    .getUuidData(PlaceListItemDataType.HOME_BASE_ID);
                        } else {
                            // Day filtering does not apply to the My Pins list.
                            if (!originalList.isMyPinsList() &&
                                    mFilterOptions != null &&
                                    !enabledDayIds.contains(currentDayId)) {
                                TwLog.i(getClass(), "Skipping item from disabled day: " + item);
                                continue;
                            } else if (item.isUnknownType()) {
                                TwLog.i(getClass(), "Skipping PlaceListItem of unknown type: " + item);
                                continue;
                            } else if (!item.hasValidCoordinates()) {
                                TwLog.i(getClass(), "Skipping PlaceListItem with invalid coordinates: " + item);
                                continue;
                            }

                            // Recorded before the selected-item check, so a home base lands in
                            // dayIdToHomeBase even when the detail view drops it from the items.
                            if (listMapping
                                    .getPlaceListToPlaceListItemId()
                                    .equals(homeBaseId)) {
                                dayIdToHomeBase.put(currentDayId, item);
                            }

                            // From a detail view with a non-null selectedItemId, items with any
                            // other id are skipped; with a null selectedItemId nothing is skipped
                            // here.
                            if (mOpenedFromDetail &&
                                    (selectedItemId != null &&
                                            !item.getPlaceListItemId().equals(selectedItemId))) {
                                TwLog.i(getClass(), "Skipping PlaceListItem which is not the selected one: " + item);
                                continue;
                            }

                            items.add(item);

                            // Only the items that are kept widen the marker box.
                            updateBoundingBoxNoRefresh(
                                    item.getDoubleData(PlaceListItemDataType.LATITUDE),
                                    item.getDoubleData(PlaceListItemDataType.LONGITUDE));

                            if (item.isLocation()) {
                                Boolean hasMapping;
                                try {
                                    // A failed lookup for one item records false and does not
                                    // abort the list.
                                    hasMapping = mappingDao.locationMappingExists(
                                            item.getIntData(PlaceListItemDataType.LOCATION_ID),
                                            mGuide.getGuideId(),
                                            mGuide.getTripId(),
                                            mGuide.getLanguage());
                                } catch (SQLException e) {
                                    hasMapping = Boolean.FALSE;
                                    TwLog.w(
                                            getClass(),
                                            "Could not check for location mapping!", e);
                                }
                                mItemHasLocationMap.put(item, hasMapping);
                            }

                            // An item found in several lists collects all of them, keyed by
                            // PlaceListItem's equals and hashCode.
                            List<PlaceList> tripList = mItemListMap.get(item);
                            if (tripList == null) {
                                List<PlaceList> newTripList = new ArrayList<>();
                                newTripList.add(originalList);
                                mItemListMap.put(item, newTripList);
                            } else {
                                tripList.add(originalList);
                            }
                        }
                    } else {
                        // A cancellation inside a list returns before that list is put into
                        // mListItemMap.
                        return;
                    }
                }

                // A list whose items were all skipped still appears here, with an empty item list.
                mListItemMap.put(originalList, items);
            }
        }
    }

    /**
     * Loads up to MAX_LOCATION_COUNT facilities, ordered by distance from a center and limited to
     * the requested facility types whose minZoomLevel is at most mTargetZoomLevel, with the
     * selected facility placed first.
     */
    private List<Facility> loadMapFacilities() {
        List<Facility> facilities;

        if (!mLoadFacilities) {
            facilities = Collections.emptyList();
        } else {
            Location centerLocation;
            // Center priority: the target box's center, then the current chapter's location when
            // the chapter is a POI, then the guide's location.
            if (mTargetBoundingBox != null) {
                centerLocation = mTargetBoundingBox.getCenterLocation();
            } else if (mCurrentChapter.isPoi()) {
                centerLocation = mCurrentChapter.getAndroidLocation();
            } else {
                centerLocation = mGuide.getAndroidLocation();
            }

            List<Integer> typeIds;
            // Without filter options no type ids are requested, so only a selected facility can
            // appear.
            if (mFilterOptions != null) {
                typeIds = CollectionUtils.map(
                        mFilterOptions.facilityTypeFilterOptions,
                        new Mapper<FacilityTypeFilterOption, Integer>() {
                            @Override
                            public Integer apply(FacilityTypeFilterOption option) {
                                // Get the filtered option
                                return option.facilityTypeId;
                            }
                        });
            } else {
                typeIds = new ArrayList<>();
            }

            // No filtered type and no selected facility returns nothing.
            if (typeIds.isEmpty() && mSelectedFacilityId <= 0) {
                facilities = Collections.emptyList();
            } else {
                facilities = new ArrayList<>();

                // Filled from the type query so that each loaded facility can look up its
                // FacilityType by id.
                SparseArray<FacilityType> resultTypeMap = new SparseArray<>(typeIds.size());
                try {
                    DatabaseHelper facilitiesDbHelper = DBHelperFactory
                            .getHelper(
                                    mGuide.getGuideId(),
                                    DatabaseType.FACILITIES);

                    // If a facility was selected we add it here to the resulting list.
                    FacilityDao facilitiesDao = facilitiesDbHelper.getFacilityDao();
                    int count = MAX_LOCATION_COUNT;
                    Facility selectedFacility = null;
                    boolean typeAdded = false;
                    // The selected facility takes one slot. Its type is added to the query only to
                    // obtain its FacilityType row, and typeAdded records that the filter did not
                    // include that type.
                    if (mSelectedFacilityId > 0) {
                        selectedFacility = facilitiesDao.queryForId(mSelectedFacilityId);
                        // If the selected facility's type does NOT match the set filter we add that
                        // type to the list of facility types and remember that we did so.
                        if (!typeIds.contains(selectedFacility.getFacilityTypeId())) {
                            typeAdded = true;
                            typeIds.add(selectedFacility.getFacilityTypeId());
                        }

                        facilities.add(selectedFacility);
                        --count;
                    }

                    // Types are limited to the chapter's language, the requested ids and a
                    // minZoomLevel at or below the target zoom. For example, a type with
                    // minZoomLevel 14 is left out at zoom 12.5 and included at zoom 14.
                    List<FacilityType> types =
                            facilitiesDbHelper.getFacilityTypeDao().queryBuilder()
                                    .where().eq("language", mCurrentChapter.getLanguage()).and()
                                    .in("facilityTypeId", typeIds).and()
                                    .le("minZoomLevel", mTargetZoomLevel)
                                    .query();

                    // When no type qualifies, the list keeps only the selected facility, if there
                    // is one, with its FacilityType not set and its coordinates not checked.
                    if (!types.isEmpty()) {
                        for (FacilityType type : types) {
                            resultTypeMap.put(type.getTypeId(), type);
                        }

                        FacilityType type;
                        // Removing the added type from the query list means no other facilities of
                        // that type are loaded. resultTypeMap still holds the type, so the
                        // selected facility gets its FacilityType below.
                        if (selectedFacility != null && typeAdded) {
                            type = resultTypeMap.get(selectedFacility.getFacilityTypeId());

                            // Remove the added selected type from the query types (but keep
                            // the facility of course), so no other facilities of it are loaded.
                            types.remove(type);
                        }

                        // The remaining count, 34 when a facility was selected, is passed to the
                        // DAO as its limit.
                        facilities.addAll(
                                facilitiesDao
                                        .getOrderedByDistance(
                                                types,
                                                mGuide,
                                                centerLocation,
                                                mTargetBoundingBox,
                                                count));

                        if (isCancelled()) {
                            facilities = Collections.emptyList();
                            return facilities;
                        } else {
                            // The selected facility goes through this check too; with invalid
                            // coordinates it is removed like any other facility.
                            for (ListIterator<Facility> iterator = facilities.listIterator();
                                 iterator.hasNext(); ) {
                                if (isCancelled()) {
                                    facilities = Collections.emptyList();
                                    return facilities;
                                } else {
                                    Facility facility = iterator.next();
                                    if (!facility.hasValidCoordinates()) {
                                        TwLog.w(getClass(), "Skipping Facility with invalid coordinates: " +
                                                facility);
                                        iterator.remove();
                                    } else {
                                        // Set the filter type of a facility.
                                        // This will be used by the map for drawing purposes.
                                        facility.setFacilityType(
                                                resultTypeMap.get(facility.getFacilityTypeId()));
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    // The error is logged, and the facilities gathered so far, such as the
                    // selected one, are returned.
                    TwLog.e(getClass(), "failed to fetch facilities", e);
                }
            }
        }

        return facilities;
    }

    /**
     * Extract the Facts that contain data for GPS tracking and way points.
     * Load all for top level guide chapter. For deeper levels load either
     * for a parent chapter or for the current.
     *
     * @return The Facts which hold GPS track and way point data for one or more chapters.
     */
    private List<Fact> loadFactsForGPSDataExtraction() {
        List<Fact> facts;
        try {
            // There are three sources. With mShowAllTracksOnTopLevel on the guide's top chapter,
            // one query reads every track and way-point fact of the guide in the chapter's
            // language. When opened from a detail view with mShowParentTracksOnDetail, the parent
            // chapter's facts are used; otherwise the current chapter's facts are used. The
            // extract methods keep only MAP_TRACK and MAP_WAY_POINT facts from any of these
            // sources.
            if (mShowAllTracksOnTopLevel && isTopLevelGuide()) {
                // We load all the facts in for the top level
                facts =
                        DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                                .getFactDao()
                                .queryBuilder()
                                .where()
                                // Get all for the specific Guide
                                .eq("language", mCurrentChapter.getLanguage()).and()
                                .eq("guideId", mCurrentChapter.getGuideId()).and()
                                // Match the location id range holding the GPS data
                                .ge("locationId", 1200000000).and()
                                .lt("locationId", 1300000000).and()
                                // Get them for way points AND tracks
                                .in(
                                        "typeId",
                                        FactType.MAP_TRACK.id,
                                        FactType.MAP_WAY_POINT.id)
                                // Execute the query
                                .query();
            } else if (mShowParentTracksOnDetail && mOpenedFromDetail) {
                // Load the parent chapters track & way point data
                if (mParentChapter != null) {
                    // The parent chapter's facts are read in the parent chapter's own language.
                    facts = mParentChapter.getFacts(mParentChapter.getLanguage());
                } else {
                    // This IllegalArgumentException is caught neither here nor in run(), so it
                    // propagates out of run() without an event being posted.
                    throw new IllegalArgumentException("Must pass parent parent chapter when opening map from Detail!");
                }
            } else {
                // We load each Fact individually based on the chapter we're currently positioned in
                facts = mCurrentChapter.getFacts(mCurrentChapter.getLanguage());
            }
        } catch (SQLException e) {
            // A database failure yields no facts, and therefore no tracks or way points, without
            // aborting the run.
            TwLog.e(getClass(), "Failed to extract hardfacts for gps tracks", e);
            facts = new ArrayList<>();
        }
        return facts;
    }

    /**
     * True when the current chapter is the guide's own location.
     */
    private boolean isTopLevelGuide() {
        return mCurrentChapter.getLocationId() == mGuide.getLocationId();
    }

    /**
     * Parses the JSON value of every MAP_TRACK fact into a MapTrack and keeps a track only if all
     * its points have valid coordinates, so one bad point drops the whole track. A JSONException
     * from any fact propagates and ends the extraction.
     */
    private List<MapTrack> extractMapTracks(List<Fact> facts) throws JSONException {
        List<MapTrack> tracks = new ArrayList<>();

        // For invalid points check
        List<MapPoint> points = new ArrayList<>();
        for (Fact fact : facts) {
            if (isCancelled()) {
                tracks = Collections.emptyList();
                return tracks;
            } else if (fact.getTypeEnum() == FactType.MAP_TRACK) {
                MapTrack track = MapTrackDataFactory.getTrackFromJson(fact.getValue());

                boolean validTrack = true;
                List<MapPoint> tempPoints = track.getPoints();
                for (MapPoint point : tempPoints) {
                    if (!point.hasValidCoordinates()) {
                        validTrack = false;
                        break;
                    }
                }

                if (!validTrack) {
                    TwLog.w(getClass(), "Skipping MapTrack with invalid coordinates: " +
                            track);
                } else {
                    points.addAll(tempPoints);
                    tracks.add(track);
                }
            }
        }

        // Points are folded into the marker box only after all facts are parsed, so a cancellation
        // or a parse failure midway adds none of them.
        for (MapPoint point : points) {
            updateBoundingBoxNoRefresh(
                    point.getLatitude(),
                    point.getLongitude());
        }

        return tracks;
    }

    /**
     * Collects the way points parsed from every MAP_WAY_POINT fact and drops those with invalid
     * coordinates.
     */
    private List<MapWayPoint> extractMapWayPoints(List<Fact> facts) throws JSONException {
        List<MapWayPoint> wayPoints = new ArrayList<>();
        for (Fact fact : facts) {
            if (isCancelled()) {
                wayPoints = Collections.emptyList();
                return wayPoints;
            } else {
                if (fact.getTypeEnum() == FactType.MAP_WAY_POINT) {
                    wayPoints.addAll(
                            MapTrackDataFactory.getWayPointsFromJson(
                                    fact.getValue()));
                }

                // The whole accumulated list is scanned again after each fact. Folding a point
                // that is already inside the box leaves it unchanged, so repeated passes give the
                // same box; for example, (48.1, 11.5) folded twice still yields a minimum latitude
                // of 48.1.
                for (ListIterator<MapWayPoint> iterator = wayPoints.listIterator();
                     iterator.hasNext(); ) {
                    if (isCancelled()) {
                        wayPoints = Collections.emptyList();
                        return wayPoints;
                    } else {
                        MapWayPoint wayPoint = iterator.next();
                        if (!wayPoint.hasValidCoordinates()) {
                            TwLog.w(getClass(), "Skipping MapWayPoint with invalid coordinates: " +
                                    wayPoint);
                            iterator.remove();
                        } else {
                            updateBoundingBoxNoRefresh(
                                    wayPoint.getLatitude(),
                                    wayPoint.getLongitude());
                        }
                    }
                }
            }
        }

        return wayPoints;
    }

    /**
     * Looks up the downloaded map entries for the guide id in the core database and returns true
     * only if one of them has a location id equal to the guide id. An SQLException is logged and
     * reads as false.
     */
    private boolean hasFullOfflineMap(Guide guide) {
        int guideId = guide.getGuideId();
        try {
            List<LocationMapEntry> maps = DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getLocationMapEntryDao()
                    .getDownloaded(guideId);
            for (LocationMapEntry map : maps) {
                if (map.getLocationId() == guideId) {
                    return true;
                }
            }
        } catch (SQLException e) {
            TwLog.w(
                    getClass(),
                    "Could not load LocationMapEntries for guide: " +
                            guide,
                    e);
        }

        return false;
    }

    /**
     * Widens each bound to include the point by applying Math.min and Math.max to the current
     * bounds, using the NoRefresh setters; run() calls refreshSpansAndCenter once after all points
     * are in. Example: a box spanning latitude 48.1 to 48.2 and longitude 11.5 to 11.6 becomes
     * latitude 48.1 to 48.3 and longitude 11.2 to 11.6 after the point (48.3, 11.2).
     */
    private void updateBoundingBoxNoRefresh(double latitude, double longitude) {
        mAllMarkersBoundingBox.setMinimumLatitudeNoRefresh(
                Math.min(
                        latitude,
                        mAllMarkersBoundingBox.getMinimumLatitude()));
        mAllMarkersBoundingBox.setMaximumLatitudeNoRefresh(
                Math.max(
                        latitude,
                        mAllMarkersBoundingBox.getMaximumLatitude()));
        mAllMarkersBoundingBox.setMinimumLongitudeNoRefresh(
                Math.min(
                        longitude,
                        mAllMarkersBoundingBox.getMinimumLongitude()));
        mAllMarkersBoundingBox.setMaximumLongitudeNoRefresh(
                Math.max(
                        longitude,
                        mAllMarkersBoundingBox.getMaximumLongitude()));
    }

    /**
     * Only sets the flag; run() and the loaders stop at their next isCancelled() check, so a
     * database query that is already running completes first.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Polled by run() and by every loader between and inside their loops.
     */
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Turns a bare type id into a LocationTypeFilterOption; it is used when mFilterOptions is
     * null, to request every type of a group.
     */
    private static final class LocationTypeIdFilterOptionMapper
            implements Mapper<Integer, LocationTypeFilterOption> {
        @Override
        public LocationTypeFilterOption apply(Integer typeId) {
            return new LocationTypeFilterOption(typeId);
        }
    }

    /**
     * Membership test over a swappable set of type ids; loadAllGuidePois uses it to narrow the
     * filter map to one location type group at a time.
     */
    private static final class LocationTypeLoadingPredicate implements Predicate<Integer> {
        private Set<Integer> locationTypes;

        LocationTypeLoadingPredicate(Set<Integer> locationTypes) {
            this.locationTypes = locationTypes;
        }

        void setLocationTypes(Set<Integer> locationTypes) {
            this.locationTypes = locationTypes;
        }

        @Override
        public boolean apply(Integer candidate) {
            return locationTypes.contains(candidate);
        }
    }
}
