/*
 * Shows the distance filter tab as a list with a description row and one seek-bar row.
 * prepareUnits picks metric or imperial limits from user preferences, and the minimum, maximum and
 * step are all stored in meters. setOptions stores the current option and showOptions draws it.
 * onSeekBarChanged updates the row while the user drags, and addEnabledOptions reads the progress
 * back as a fraction of the maximum. options must be set before onCreateView runs, because
 * showOptions dereferences it.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DistanceFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter, BaseRecyclerViewAdapter.OnItemSeekBarChangeListener {

  private PlaceFilterOptionsListAdapter adapter;
  /**
   * The minimum, maximum and step are in meters in both unit systems and are filled by
   * prepareUnits before any progress conversion.
   */
  private double minimumRange;
  private double maximumRange;
  private double rangeStepSize;
  private DistanceFormatter distanceFormatter;
  private String rangePrefix;
  private String rangeTextAll;
  /**
   * Set by setOptions and read by showOptions, so it must be non-null before the view is created.
   */
  private PlaceFilterOptions options;

  @Override
  protected int getContentViewResourceId() {
    return R.layout.fragment_place_filter;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Must run before showOptions, which divides by rangeStepSize and scales by maximumRange.
    prepareUnits();
    distanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
    rangePrefix = getString(R.string.common_distance) + ": ";
    rangeTextAll = rangePrefix + getString(R.string.common_max);

    final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    adapter = new PlaceFilterOptionsListAdapter(getActivity());
    adapter.setHasStableIds(true);
    adapter.setOnItemSeekBarChangeListener(this);

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);

    // Lets rows draw inside the top padding that the posted runnable adds, so they scroll under
    // the header area.
    recyclerView.setClipToPadding(false);
    // Runs later on the UI thread; the isViewDestroyed check skips the update if the view is gone
    // by then.
    recyclerView.post(new Runnable() {
      @Override
      public void run() {
        if (!isViewDestroyed()) {
          recyclerView.setPadding(recyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
          findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }
      }
    });

    showOptions();

    return mContentView;
  }

  private void showOptions() {
    List<PlaceFilterOptionListItem> items = new ArrayList<>();
    items.add(new TextListItem(getString(R.string.place_filter_distance_description)));
    items.add(newDistanceListItem(options));
    adapter.setDataSource(items);
    adapter.notifyDataSetChanged();
  }

  private PlaceFilterOptionListItem newDistanceListItem(PlaceFilterOptions options) {
    // The stored fraction is scaled by the maximum of the current unit system.
    double range = options.distanceFilterOption.fractionOfMax * maximumRange;
    // The seek bar maximum is the step count plus one; for example, in metric 1500 / 5 + 1 gives
    // 301.
    DistanceListItem item = new DistanceListItem((int) (maximumRange / rangeStepSize + 1));
    item.setProgress(getProgressFromRange(range));
    item.setLabel(getRangeLabel(range));
    return item;
  }

  private String getRangeLabel(double range) {
    // At or above the maximum the label shows the "max" text instead of a number, and the
    // formatter always receives meters.
    return range >= maximumRange ? rangeTextAll : (rangePrefix + distanceFormatter.format(range, DistanceUnit.METERS));
  }

  private void prepareUnits() {
    boolean isMetric = DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem();
    if (isMetric) {
      minimumRange = DistanceFilterOption.MINIMUM_RANGE_METERS;
      maximumRange = DistanceFilterOption.MAXIMUM_RANGE_METERS;
      rangeStepSize = DistanceFilterOption.RANGE_STEP_SIZE_METERS;
    } else {
      minimumRange = DistanceUnit.METERS.convert(DistanceFilterOption.MINIMUM_RANGE_FEET, DistanceUnit.FEET);
      maximumRange = DistanceUnit.METERS.convert(DistanceFilterOption.MAXIMUM_RANGE_FEET, DistanceUnit.FEET);
      rangeStepSize = DistanceUnit.METERS.convert(DistanceFilterOption.RANGE_STEP_SIZE_FEET, DistanceUnit.FEET);
    }
  }

  /**
   * Multiplies progress by the step and clamps the result to the minimum and maximum; in metric,
   * progress 10 gives 50 m, which is raised to 100 m.
   */
  private double getRangeFromProgress(int progress) {
    double range = rangeStepSize * progress;

    if (range < minimumRange) {
      range = minimumRange;
    } else if (range > maximumRange) {
      range = maximumRange;
    }

    return range;
  }

  /**
   * Rounds to the nearest step, e.g. 752 m / 5 gives 150 and 109.95 m / 5 gives 22.
   */
  private int getProgressFromRange(double range) {
    return (int) Math.round(range / rangeStepSize);
  }

  @NonNull
  @Override
  public List<PlaceFilterSection> getHandledFilterSections() {
    return Collections.singletonList(PlaceFilterSection.DISTANCE);
  }

  @Override
  public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
    // nothing interesting for this screen
  }

  @Override
  public void setOptionsWhitelist(@NonNull PlaceFilterOptions whitelistedOptions) {
    // no filtering
  }

  @Override
  public void setOptions(@NonNull PlaceFilterOptions options) {
    this.options = options;

    // The incoming option is compared with what the slider currently shows, and the list is
    // redrawn only when they differ, so an unchanged option does not reset the row.
    if (!isViewDestroyed()) {
      PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
      addEnabledOptions(builder);
      // The comparison is made after four-decimal rounding in DistanceFilterOption.
      boolean filtersModified = !options.distanceFilterOption.equals(builder.build().distanceFilterOption);
      if (filtersModified) {
        showOptions();
      }
    }
  }

  @Override
  public boolean areOptionsLoaded() {
    // Options count as loaded whenever the view exists, because onCreateView builds the slider row
    // synchronously.
    return !isViewDestroyed();
  }

  @Override
  public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder) {
    // The mapper returns null for rows other than DistanceListItem, such as the description text
    // row.
    Set<DistanceFilterOption> distanceFilterOptions = CollectionUtils.mapUniqueNotNull(adapter.getDataSource(),
      new Mapper<PlaceFilterOptionListItem, DistanceFilterOption>() {
        @Override
        public DistanceFilterOption apply(PlaceFilterOptionListItem item) {
          if (item instanceof DistanceListItem) {
            DistanceListItem distanceListItem = (DistanceListItem) item;
            // Progress is clamped and then converted back to a fraction of the maximum.
            // DistanceFilterOption rounds it to four decimals.
            return new DistanceFilterOption(getRangeFromProgress(distanceListItem.getProgress()) / maximumRange);
          }

          return null;
        }
      }
    );
    // Sets null when no distance row is found; otherwise it takes the set's first element, and
    // showOptions adds only one distance row.
    builder.setDistanceFilterOption(distanceFilterOptions.isEmpty() ? null : distanceFilterOptions.iterator().next());
  }

  @Override
  public String getTitle(Resources resources) {
    return resources.getString(R.string.filter_group_distance);
  }

  @Override
  public void onSeekBarChanged(int position, int progress, boolean fromUser) {
    // Ignores progress changes the user did not make.
    if (fromUser) {
      DistanceListItem item = (DistanceListItem) adapter.getItem(position);
      item.setProgress(progress);
      item.setLabel(getRangeLabel(getRangeFromProgress(progress)));
      // Redraws the list so the new label appears.
      adapter.notifyDataSetChanged();
    }
  }
}
