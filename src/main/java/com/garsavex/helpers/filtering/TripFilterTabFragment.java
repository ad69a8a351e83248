/*
 * Shows the user's trips and their days as a two-level list of filter options, with a trip row
 * followed by its day rows. Loading runs on a background AsyncTask that queries the database and
 * posts a TripsLoadedEvent on EventBus. onEventMainThread turns that event into list items,
 * marking as enabled the trips and days found in the options last passed to setOptions. Taps
 * toggle trips or days, and addEnabledOptions turns the enabled rows back into TripFilterOption
 * values. setFilterScreenConfig must run before a load starts, because the task reads the config's
 * guide id.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TripFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter, BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

    private RecyclerView recyclerView;

    private ProgressBar loadingIndicator;

    /**
     * False from the start of each load until onEventMainThread has filled the list;
     * areOptionsLoaded reports it.
     */
    private boolean optionsLoaded;

    private PlaceFilterOptionsListAdapter adapter;

    /**
     * The load currently running; each reload cancels the previous task and replaces it.
     */
    private LoadTripsTask loadTripsTask;

    private PlaceFilterOptions options;

    private PlaceFilterConfig config;

    /**
     * Label prefix for days of a trip with no start date, followed by the 1-based day index.
     */
    private String unknownDateDay;

    /**
     * Formats the calendar date of each trip day, using the locale of the app language.
     */
    private DateFormat dayDateFormat = new SimpleDateFormat("dd. MMMM, EEEE", this.getLanguage().getLocale());

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trailing space separates the capitalized word from the day number appended in
        // onEventMainThread.
        unknownDateDay = StringUtils.capitalize(getString(R.string.day)) + " ";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        adapter.setHasStableIds(true);
        adapter.setOnItemPrimaryActionListener(this);
        adapter.setOnItemSecondaryActionListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.setClipToPadding(false);
        // Deferred with post so the activity header has its measured height; the padding is only
        // applied if the view still exists by then.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    // The top padding equals the header height; with clipToPadding off, rows can
                    // scroll underneath the header.
                    recyclerView.setPadding(recyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(),
                            recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                }
            }
        });

        // Registering before the load starts ensures the fragment can receive the TripsLoadedEvent
        // the task posts.
        EventBus.getDefault().register(this);
        loadFilterOptionsAsync();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        // Cancelling makes the task's isCancelled check skip posting; unregistering above also
        // stops delivery.
        loadTripsTask.cancel(true);
        loadTripsTask = null;

        recyclerView = null;
        loadingIndicator = null;

        adapter.onDestroy();

        super.onDestroyView();
    }

    @NonNull
    @Override
    public List<PlaceFilterSection> getHandledFilterSections() {
        return Collections.singletonList(PlaceFilterSection.TRIPS);
    }

    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder optionsBuilder) {
        // Produces one option per trip row whose enabled state is null or true, and nulls for day
        // rows and disabled trips, which the mapper drops. The option's day list holds only the
        // ids of that trip's enabled days.
        optionsBuilder.setTripFilterOptions(CollectionUtils.mapUniqueNotNull(adapter.getDataSource(), new Mapper<PlaceFilterOptionListItem, TripFilterOption>() {
            @Override
            public TripFilterOption apply(PlaceFilterOptionListItem item) {
                return item instanceof TripFilterListItem && (((TripFilterListItem) item).isEnabled() == null || ((TripFilterListItem) item).isEnabled())
                        ? new TripFilterOption(((TripFilterListItem) item).placeList.getPlaceListId(), ((TripFilterListItem) item).placeList.isMyPinsList(), CollectionUtils.mapNotNull(((TripFilterListItem) item).getChildren(), new Mapper<TripDayFilterListItem, UUID>() {
                            @Override
                            public UUID apply(TripDayFilterListItem input) {
                                return input.enabled ? input.getDayId() : null;
                            }
                        }))
                        : null;
            }
        }));
    }

    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig option) {
        config = option;
    }

    @Override
    public void setOptions(@NonNull PlaceFilterOptions newOptions) {
        // Stored even when the view is gone, so the next load marks the right rows.
        options = newOptions;

        if (!isViewDestroyed()) {
            PlaceFilterOptions.Builder enabledOptionsBuilder = new PlaceFilterOptions.Builder();
            addEnabledOptions(enabledOptionsBuilder);

            PlaceFilterOptions enabledOptions = enabledOptionsBuilder.build();
            // Reloads only when the incoming trip options differ from what the list currently
            // yields, so options echoed back unchanged do not wipe the list. While a load runs the
            // list is empty, so any non-empty trip options trigger a reload.
            if (!newOptions.tripFilterOptions.equals(enabledOptions.tripFilterOptions)) {
                loadFilterOptionsAsync();
            }
        }
    }

    @Override
    public void setOptionsWhitelist(PlaceFilterOptions options) {
        // nothing
    }

    private void loadFilterOptionsAsync() {
        // Clearing the list and resetting the flag keeps areOptionsLoaded false and shows the
        // spinner until the new event arrives.
        adapter.setDataSource(Collections.<PlaceFilterOptionListItem>emptyList());
        adapter.notifyDataSetChanged();
        loadingIndicator.setVisibility(View.VISIBLE);
        optionsLoaded = false;

        // load user's trips in background
        if (loadTripsTask != null) {
            loadTripsTask.cancel(true);
        }
        // The task captures the current config when it is built, so a later setFilterScreenConfig
        // does not affect a load already running.
        loadTripsTask = new LoadTripsTask(config);
        loadTripsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean areOptionsLoaded() {
        return !isViewDestroyed() && optionsLoaded;
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Resources resources) {
        return resources.getString(R.string.filter_group_trips);
    }

    @Override
    public void onItemPrimaryAction(int position) {
        PlaceFilterOptionListItem item = adapter.getItem(position);

        if (item instanceof PlaceFilterOptionCategoryListItem) {
            PlaceFilterOptionCategoryListItem tripItem = (PlaceFilterOptionCategoryListItem) item;

            // A null or false state becomes true, and true becomes false; updateChildren then
            // pushes the new state to the trip's days.
            tripItem.setEnabled(tripItem.isEnabled() == null || !tripItem.isEnabled());

            // update children based on new value
            PlaceFilterOptionCategoryListItem.updateChildren(tripItem);
        } else if (item instanceof PlaceFilterOptionSubcategoryListItem) {
            PlaceFilterOptionSubcategoryListItem tripDayItem = (PlaceFilterOptionSubcategoryListItem) item;

            // After a day is toggled, updateParent recomputes the owning trip's state from all its
            // days.
            tripDayItem.enabled = !tripDayItem.enabled;

            // update parent based on new value
            PlaceFilterOptionCategoryListItem.updateParent(tripDayItem.getParent());
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSecondaryAction(int position) {
        // The cast assumes only trip rows trigger the secondary action, which expands or collapses
        // the trip.
        PlaceFilterOptionCategoryListItem item = (PlaceFilterOptionCategoryListItem) adapter.getItem(position);
        item.setExpanded(!item.isExpanded());

        // update children based on new value
        PlaceFilterOptionCategoryListItem.updateChildren(item);

        adapter.notifyDataSetChanged();
    }

    /**
     * EventBus calls this on the main thread because of the method name, so views and the adapter
     * can be touched here.
     */
    public void onEventMainThread(TripsLoadedEvent event) {
        loadingIndicator.setVisibility(View.GONE);

        final UUID myPinsId = event.myPinsId;
        final List<PlaceFilterOptionListItem> newData = new ArrayList<>();
        final Set<UUID> selectedDays = new HashSet<>();
        final Set<UUID> selectedTrips = new HashSet<>();
        // Flattens the current options into sets of selected trip ids and day ids for fast lookup.
        for (TripFilterOption option : options.tripFilterOptions) {
            selectedTrips.add(option.placeListId);
            selectedDays.addAll(option.dayIds);
        }

        // Trips appear in the order the task inserted them into its LinkedHashMap, which is the
        // order returned by getAllOrdered.
        for (Map.Entry<PlaceList, List<UUID>> entry : event.tripToDaysMap.entrySet()) {
            final PlaceList placeList = entry.getKey();
            final Date startDate = event.tripToStartDatesMap.get(placeList);
            TripFilterListItem tripItem = new TripFilterListItem(placeList);

            List<TripDayFilterListItem> tripDayItems = new ArrayList<>(entry.getValue().size());
            // With a start date, day 3 is shown as the start plus 2 × 86,400,000 ms = 172,800,000
            // ms. Without one, it is the prefix plus "3".
            int dayIndex = 1;
            for (UUID dayId : entry.getValue()) {
                // compute day date based on start date and day index, or use "day x" as date description
                String dayDesc = startDate != null
                        ? dayDateFormat.format(startDate.getTime() + TimeUnit.MILLISECONDS.convert(dayIndex - 1, TimeUnit.DAYS))
                        : unknownDateDay + dayIndex;
                TripDayFilterListItem dayItem = new TripDayFilterListItem(dayId, dayDesc, tripItem);
                // A day row starts enabled only if its id was among the selected days.
                dayItem.enabled = selectedDays.contains(dayId);

                tripDayItems.add(dayItem);
                dayIndex++;
            }

            tripItem.setChildren(tripDayItems);
            // The trip's state is first derived from its days. A selected My Pins list is then
            // forced on, even if none of its days were selected.
            PlaceFilterOptionCategoryListItem.updateParent(tripItem);
            if (tripItem.placeList.getPlaceListId().equals(myPinsId) && selectedTrips.contains(myPinsId)) {
                tripItem.setEnabled(true);
            }

            newData.add(tripItem);
            // The flat list holds each trip row directly followed by its day rows.
            newData.addAll(tripDayItems);
        }

        adapter.setDataSource(newData);
        adapter.notifyDataSetChanged();

        optionsLoaded = true;
    }

    /**
     * Carries the query results from the background thread to the main-thread handler.
     */
    private static final class TripsLoadedEvent {
        final UUID myPinsId;
        final Map<PlaceList, List<UUID>> tripToDaysMap;
        final Map<PlaceList, Date> tripToStartDatesMap;

        private TripsLoadedEvent(UUID myPinsId, Map<PlaceList, List<UUID>> tripToDaysMap, Map<PlaceList, Date> tripToStartDatesMap) {
            this.myPinsId = myPinsId;
            this.tripToDaysMap = tripToDaysMap;
            this.tripToStartDatesMap = tripToStartDatesMap;
        }
    }

    /**
     * Static, so the running task holds no reference to the fragment; it only keeps the config it
     * was given.
     */
    private static final class LoadTripsTask extends AsyncTask<Void, Void, Void> {

        private final PlaceFilterConfig config;

        private LoadTripsTask(PlaceFilterConfig config) {
            this.config = config;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            UUID myPinsId = null;
            Map<PlaceList, List<UUID>> tripToDaysMap;
            Map<PlaceList, Date> tripToStartDatesMap;

            long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
            try {
                DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
                // Fetches the place lists for the configured guide and the signed-in user, in the
                // DAO's order.
                List<PlaceList> placeLists = helper.getPlaceListDao().getAllOrdered(config.guideId, signedInUserId);

                PlaceListDataDao placeListDataDao = helper.getPlaceListDataDao();
                // The LinkedHashMap keeps the list order for display; the start dates are only
                // looked up by key, so a plain HashMap serves. A null date falls back to the
                // numbered-day label.
                tripToDaysMap = new LinkedHashMap<>(placeLists.size());
                tripToStartDatesMap = new HashMap<>(placeLists.size());
                for (PlaceList placeList : placeLists) {
                    tripToDaysMap.put(placeList, TripPlannerDataHelper.getPlaceListDayIds(placeList));
                    tripToStartDatesMap.put(placeList, placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE));
                    // If several lists are My Pins lists, the last one wins; if none is, the id
                    // stays null.
                    if (placeList.isMyPinsList()) {
                        myPinsId = placeList.getPlaceListId();
                    }
                }
            } catch (SQLException e) {
                // On a database error nothing is posted, so the spinner stays visible and
                // optionsLoaded stays false.
                TwLog.i(getClass(), "Failed to load trips for user " + signedInUserId + " and guide " + config.guideId + "!");
                return null;
            }

            // A superseded or destroyed load is cancelled, so it skips posting and cannot
            // overwrite newer results.
            if (!isCancelled()) {
                EventBus.getDefault().post(new TripsLoadedEvent(myPinsId, tripToDaysMap, tripToStartDatesMap));
            }
            return null;
        }
    }
}
