/*
 * Shows the sorting tab of the place filter screen as a list: an order row for ascending or
 * descending, a divider, then one row per sort criterion, of which at most one is enabled.
 * setOptions stores the incoming PlaceFilterOptions and rebuilds the rows from them, and
 * addEnabledOptions reads the current rows back into a builder, so the row items themselves hold
 * the selection between the two calls. Taps arrive through the adapter's primary and secondary
 * action callbacks, which change the row items in place and then refresh the whole list. Choosing
 * distance first needs location permission and a known location; the permission result and the
 * location dialog callback both repeat the same tap once these are available.
 */
package com.garsavex.helpers.filtering;

import android.Manifest;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter,
                                                                       BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
                                                                       BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

    /**
     * Request code passed to PermissionHelper, so that onRequestPermissionsResult can match the
     * answer to the location request.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

    private PlaceFilterOptionsListAdapter adapter;
    /**
     * Last options given to setOptions. getListItems reads it, so it must be set before
     * onCreateView runs.
     */
    private PlaceFilterOptions options;
    private PermissionHelper permissionHelper;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        permissionHelper = new PermissionHelper();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        adapter.setHasStableIds(true);
        // Row taps come back to onItemPrimaryAction and onSecondaryAction.
        adapter.setOnItemPrimaryActionListener(this);
        adapter.setOnItemSecondaryActionListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // add top padding
        recyclerView.setClipToPadding(false);
        // Posted so it runs after layout, when the activity's header views have a height to
        // measure. The view may be gone by then, hence the check. Because clipToPadding is off,
        // rows still draw inside this top padding as they scroll.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                            getActivityHeaderViewsHeight(),
                                            recyclerView.getPaddingRight(),
                                            recyclerView.getPaddingBottom());
                    // The loading indicator stays visible until the deferred padding has been
                    // applied.
                    findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                }
            }
        });

        // Rows are built from the stored options, so options must already be set here.
        adapter.setDataSource(getListItems());

        return mContentView;
    }

    @NonNull
    private List<PlaceFilterOptionListItem> getListItems() {
        List<PlaceFilterOptionListItem> listItems = new ArrayList<>();
        // The order row starts with the stored option's direction.
        listItems.add(new SortOrderListItem(options.placeSortOption.ascending, getString(R.string.place_filter_order_label)));
        listItems.add(new DividerListItem());
        listItems.add(new SortOptionListItem(PlaceSortCriterion.POPULARITY, getOptionLabel(PlaceSortCriterion.POPULARITY)));
        listItems.add(new SortOptionListItem(PlaceSortCriterion.DISTANCE, getOptionLabel(PlaceSortCriterion.DISTANCE)));
        listItems.add(new SortOptionListItem(PlaceSortCriterion.ALPHABET, getOptionLabel(PlaceSortCriterion.ALPHABET)));

        // Enables the row whose criterion matches the stored option and stops at the first match.
        // If no row matches, no criterion starts enabled.
        for (PlaceFilterOptionListItem listItem : listItems) {
            if (!(listItem instanceof SortOptionListItem)) {
                continue;
            }

            SortOptionListItem sortOptionListItem = (SortOptionListItem) listItem;
            if (sortOptionListItem.sortOption == options.placeSortOption.criterion) {
                sortOptionListItem.setEnabled(true);
                break;
            }
        }

        return listItems;
    }

    @Override
    @NonNull
    public List<PlaceFilterSection> getHandledFilterSections() {
        // This tab handles only the sorting section.
        return Collections.singletonList(PlaceFilterSection.SORTING);
    }

    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder) {
        SortOptionListItem enabledOption = null;
        SortOrderListItem order = null;

        List<PlaceFilterOptionListItem> items = adapter.getDataSource();
        // Remembers the order row and the enabled criterion row as it scans the list.
        for (PlaceFilterOptionListItem item : items) {
            if (item instanceof SortOrderListItem) {
                order = (SortOrderListItem) item;
            } else if (item instanceof SortOptionListItem && ((SortOptionListItem) item).isEnabled()) {
                enabledOption = (SortOptionListItem) item;
            } else if (order != null && enabledOption != null) {
                break;
            }
        }

        // If either row is missing, the sort option is set to null. Example: rows [order
        // descending, divider, popularity, distance enabled, alphabet] give
        // PlaceSortOption(DISTANCE, false).
        builder.setPlaceSortOption(order == null || enabledOption == null ? null : new PlaceSortOption(enabledOption.sortOption, order.isAscending()));
    }

    /**
     * Both setters are empty: the sorting rows depend on neither the screen config nor the
     * whitelist.
     */
    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
    }

    @Override
    public void setOptionsWhitelist(@NonNull PlaceFilterOptions whitelistedOptions) {
    }

    @Override
    public void setOptions(@NonNull PlaceFilterOptions options) {
        // Stored before the view check, so that a later onCreateView builds its rows from the
        // latest options.
        this.options = options;
        if (isViewDestroyed()) {
            return;
        }

        // do not refresh unnecessarily
        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        // Reads back what the rows currently show and compares only the sort option. When the two
        // are equal, the existing row items are left untouched.
        addEnabledOptions(builder);
        boolean shouldRefresh = !options.placeSortOption.equals(builder.build().placeSortOption);

        if (shouldRefresh) {
            adapter.setDataSource(getListItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isViewDestroyed()) {
            return;
        }

        // Rebinds every row whenever the tab's visibility changes, as long as the view exists.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean areOptionsLoaded() {
        // Rows are built synchronously in onCreateView, so options count as loaded exactly while
        // the view exists.
        return !isViewDestroyed();
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.filter_group_sorting);
    }

    private String getOptionLabel(PlaceSortCriterion option) {
        String label;
        // Maps each criterion to its string resource.
        switch (option) {
            case POPULARITY:
                label = getString(R.string.guided_tour_sort_popularity);
                break;
            case DISTANCE:
                label = getString(R.string.common_distance);
                break;
            case ALPHABET:
                label = getString(R.string.common_alphabet);
                break;
            default:
                label = "";
                break;
        }

        return label;
    }

    @Override
    public void onItemPrimaryAction(int position) {
        List<PlaceFilterOptionListItem> listItems = adapter.getDataSource();

        PlaceFilterOptionListItem item = listItems.get(position);
        // On the order row, the primary action always selects ascending; onSecondaryAction selects
        // descending.
        if (item instanceof SortOrderListItem) {
            ((SortOrderListItem) item).setAscending(true);
            adapter.notifyDataSetChanged();
        } else {
            // Any other row is handled as a criterion row.
            SortOptionListItem sortOptionListItem = (SortOptionListItem) item;
            if (sortOptionListItem.isEnabled()) {
                // Tapping the criterion that is already enabled changes nothing, so a criterion
                // cannot be switched off this way.
                return;
            }

            // check location
            if (sortOptionListItem.sortOption == PlaceSortCriterion.DISTANCE && !checkUserLocation()) {
                // Distance stays unselected while the location is unknown. checkUserLocation
                // arranges for this method to be called again for the distance row later.
                return;
            }

            sortOptionListItem.setEnabled(true);

            // update order and disable all other options
            for (PlaceFilterOptionListItem listItem : listItems) {
                // The tapped row is recognised through equals, that is, by its criterion.
                // Selecting a criterion also resets the order row to that criterion's own
                // ascending value. For example, choosing alphabet sets the order row to
                // PlaceSortCriterion.ALPHABET.ascending.
                if (!listItem.equals(item) && listItem instanceof SortOptionListItem) {
                    ((SortOptionListItem) listItem).setEnabled(false);
                } else if (listItem instanceof SortOrderListItem) {
                    ((SortOrderListItem) listItem).setAscending(sortOptionListItem.sortOption.ascending);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks whether user's location is known. If not, takes respective action.
     *
     * @return {@code true} if location is known
     */
    private boolean checkUserLocation() {
        // Without the permission, checkAndRequest is given the request code, the rationale and
        // error texts and this fragment, and the tap is abandoned. The answer comes back through
        // onRequestPermissionsResult.
        if (!permissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION,
                                              PERMISSION_REQUEST_CODE_LOCATION,
                                              getString(R.string.permission_rationale_location),
                                              getString(R.string.error_location_unknown),
                                              this)) {
            return false;
        }

        final com.garsavex.location.LocationManager locationManager = com.garsavex.location.LocationManager.getInstance();
        // With permission granted but no known location, a LocationRequiredDialog is shown and the
        // method returns false.
        Location location = locationManager.getLastKnownLocation();
        if (location == null) {
            LocationRequiredDialog locationRequiredDialog = new LocationRequiredDialog(locationManager,
                                                                                       getActivity(),
                                                                                       new Runnable() {
                                                                                           @Override
                                                                                           public void run() {
                                                                                               // The dialog's own runnable shows the
                                                                                               // location-unknown toast. It is guarded because the
                                                                                               // view may be gone when it runs.
                                                                                               if (!isViewDestroyed()) {
                                                                                                   Toast.makeText(getActivity(), getString(R.string.error_location_unknown), Toast.LENGTH_SHORT).show();
                                                                                               }
                                                                                           }
                                                                                       });

            // When the dialog reports that location is available, the distance row is looked up by
            // criterion in the current rows and tapped again, which runs checkUserLocation once
            // more.
            locationRequiredDialog.checkLocationAvailability(true, true, new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed()) {
                        return;
                    }

                    int distanceSortIndex = CollectionUtils.indexOfFirst(adapter.getDataSource(), new Predicate<PlaceFilterOptionListItem>() {
                        @Override
                        public boolean apply(PlaceFilterOptionListItem candidate) {
                            return candidate instanceof SortOptionListItem && ((SortOptionListItem) candidate).sortOption == PlaceSortCriterion.DISTANCE;
                        }
                    });
                    onItemPrimaryAction(distanceSortIndex);
                }
            });

            // Nothing is selected now; the selection happens later, from the callback.
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check location permission
        PermissionHelper.PermissionCheckResult result = permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // If PermissionHelper judges the result invalid, handling stops here.
        if (!result.isValid()) {
            return;
        }

        boolean granted = result.isGranted();
        if (granted) {
            // The returned location is ignored. The repeated tap below calls checkUserLocation,
            // which queries the location again and shows the dialog if it is still unknown.
            LocationManager.getInstance().getLastKnownLocation();
            int distanceSortIndex = CollectionUtils.indexOfFirst(adapter.getDataSource(), new Predicate<PlaceFilterOptionListItem>() {
                @Override
                public boolean apply(PlaceFilterOptionListItem candidate) {
                    return candidate instanceof SortOptionListItem && ((SortOptionListItem) candidate).sortOption == PlaceSortCriterion.DISTANCE;
                }
            });
            onItemPrimaryAction(distanceSortIndex);
        }

        // The analytics event is skipped only when the permission was denied, no rationale was
        // shown and don't-ask-again is checked. Every other outcome is logged, together with
        // whether the permission was granted.
        if (granted || result.isPermissionRationaleShown() || !result.isDontAskAgainChecked()) {
            AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION,
                                                                  "SSC",
                                                                  "SORT_BY_DISTANCE",
                                                                  granted);
        }
    }

    @Override
    public void onSecondaryAction(int position) {
        // Only the order row has a secondary action, which selects descending. Other rows ignore
        // it.
        PlaceFilterOptionListItem item = adapter.getItem(position);
        if (item instanceof SortOrderListItem) {
            ((SortOrderListItem) item).setAscending(false);
            adapter.notifyDataSetChanged();
        }
    }

}
