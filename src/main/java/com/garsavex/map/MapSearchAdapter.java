/*
 * Feeds an AutoCompleteTextView with place search results from several providers, using two item
 * kinds shown with two view types and layouts. The Filter's performFiltering runs off the UI
 * thread: for a new term it records the term, posts a list holding only a loading indicator, and
 * starts the aggregator search with a fresh SearchListener. Each provider's completion goes to
 * that listener, which checks the term is still current and, one second later on the main thread,
 * merges the results into the data set, puts elnevia results first and keeps the indicator on top
 * until every expected provider has answered. publishResults does nothing; all updates come from
 * posted runnables.
 */
package com.garsavex.map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.helpers.search.elnevia.ElneViaPlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapIcon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * {@link BaseCollectionViewAdapter} for custom {@link AutoCompleteTextView}
 * which allows to show search results from all search providers with different view types.
 * Loading indicator is shown at the top if data from at least one provider is expected and not retrieved yet.
 */
public final class MapSearchAdapter
	extends BaseCollectionViewAdapter<MapSearchListItem, BaseCollectionViewAdapter.ViewHolder>
	implements Filterable {

	/**
	 * View type ids must stay in the range 0 to getViewTypeCount() minus one, here 0 and 1.
	 */
	private static final int VIEW_TYPE_MAP_SEARCH_LIST_RESULT              = 0;
	private static final int VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR   = 1;

	private final DistanceFormatter mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

	@NonNull
	private final PlaceSearchAggregator mPlaceSearchAggregator;

	@NonNull
	private final AutoCompleteTextView mView;

	/**
	 * Shared by every result row's takeover button; the button's tag carries that row's result so
	 * the listener can tell which one was tapped.
	 */
	private View.OnClickListener mTakeOverButtonClickListener;

	/**
	 * Marks which search results list should be shown, to filter out stale results.
	 */
	@Nullable
	private volatile String mCurrentTerm;

	/**
	 * Marks which search listener should be used on a place search completion, to filter out stale results.
	 */
	@Nullable
	private volatile SearchListener mCurrentListener;


	public MapSearchAdapter(@NonNull PlaceSearchAggregator placeSearchAggregator, @NonNull AutoCompleteTextView view, Activity activity) {
		super(activity);

		mPlaceSearchAggregator = placeSearchAggregator;
		mView = view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the current listener so completions that arrive after destroy are not tied to
		// this adapter.
		setCurrentListener(null);
	}

	/*********************************************************************************************************************
	 * Generic layout loading and view initialization
	 *********************************************************************************************************************/

	@Override
	public ViewHolder onCreateViewHolder(MapSearchListItem item, View convertView) {
		final ViewHolder viewHolder;

		switch (getItemViewType(item)) {
			case VIEW_TYPE_MAP_SEARCH_LIST_RESULT:
				viewHolder = new MapSearchResultViewHolder(convertView);
				break;

			case VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR:
				viewHolder = new MapSearchLoadingIndicatorViewHolder(convertView);
				break;

			default:
				throw new IllegalArgumentException("Unhandled view type for item: " + item);
		}

		return viewHolder;
	}


	@Override
	public void onBindViewHolder(int position, MapSearchListItem mapSearchListItem, ViewHolder viewHolder) {
		switch (getItemViewType(mapSearchListItem)) {
			case VIEW_TYPE_MAP_SEARCH_LIST_RESULT:
				// Only result rows have data to bind; the loading indicator row is left as
				// inflated.
				onBindViewHolder(((MapSearchListResult)mapSearchListItem).getResult(), (MapSearchResultViewHolder)viewHolder);
				break;

			case VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR:
				break;

			default:
				throw new IllegalArgumentException("Unhandled view type for item: " + mapSearchListItem);
		}
	}


	private void onBindViewHolder(PlaceSearchResult result, MapSearchResultViewHolder viewHolder) {
		// Title
		viewHolder.title.setText(!result.getAddress().isEmpty() ? result.getAddress() : result.getName());

		// "Take over" button
		viewHolder.takeoverButton.setOnClickListener(mTakeOverButtonClickListener);
		// Set on every bind because convertView rows are reused for other results.
		viewHolder.takeoverButton.setTag(result);

		// Subtitle with distance and other details depending on result type
		String subtitle = "";

		// Types other than POI, ADDRESS and ELNEVIA leave the subtitle empty before the distance
		// is added.
		switch (result.getType()) {
			case POI:
				final TwPoiPlaceSearchResult poiResultItem = (TwPoiPlaceSearchResult)result;
				subtitle += poiResultItem.getLocationTypeName();
				break;

			case ADDRESS:
				final SkobblerPlaceSearchResult skpResultItem = (SkobblerPlaceSearchResult)result;
				subtitle = skpResultItem.getAddressBoundary();
				break;


			case ELNEVIA:
				final ElneViaPlaceSearchResult w3wResultItem = (ElneViaPlaceSearchResult)result;
				subtitle = w3wResultItem.getNearestPlace();

				// The country code is appended only when it consists of letters; for example
				// nearest place Berlin with code de gives Berlin, DE, and an empty nearest place
				// gives just DE.
				if(w3wResultItem.getCountryCode().matches("[a-zA-Z]+")) {
					subtitle += (!w3wResultItem.getCountryCode().isEmpty() && !w3wResultItem.getNearestPlace().isEmpty() ? ", " : "") + w3wResultItem.getCountryCode().toUpperCase(Locale.US);
				}
				break;
		}

		// A zero distance adds no prefix; otherwise, for example, the formatted distance and
		// subtitle Museum give the distance, then " | ", then Museum, and an empty subtitle leaves
		// just the distance.
		float distance = LocationManager.calculateDistance(result.getLatitude(), result.getLongitude());
		subtitle = (distance != 0 ? mDistanceFormatter.format(distance, DistanceUnit.METERS) + (subtitle.isEmpty() ? "" : " | ") : "")
				   + subtitle;

		// Hides the subtitle line when there is neither distance nor detail text, instead of
		// showing a blank line.
		if (subtitle.isEmpty()) {
			viewHolder.subtitle.setVisibility(View.GONE);
		}
		else {
			viewHolder.subtitle.setVisibility(View.VISIBLE);
			viewHolder.subtitle.setText(subtitle);
		}

		// Icon
		final MapIcon mapIcon = getIcon(result);

		viewHolder.iconForeground.setImageResource(mapIcon.getIconResId());
		viewHolder.iconForeground.setColorFilter(ContextCompat.getColor(getApplicationContext(), mapIcon.getIconColorResId(false)));
		viewHolder.iconBackground.setImageResource(mapIcon.getBackgroundResId());
	}


	/**
	 * Returns the resource Id of the layout resource for a view in the list.
	 * Depends on the item's view type.
	 */
	@Override
	public int getLayoutResId(MapSearchListItem item) {
		switch (getItemViewType(item)) {
			case VIEW_TYPE_MAP_SEARCH_LIST_RESULT:
				return R.layout.map_search_result;

			case VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR:
				return R.layout.list_loading_indicator;

			default:
				throw new IllegalArgumentException("Unhandled view type for item: " + item);
		}
	}

	/*********************************************************************************************************************
	 * ViewHolders
	 *********************************************************************************************************************/

	private static class MapSearchLoadingIndicatorViewHolder extends BaseCollectionViewAdapter.ViewHolder {

		final ProgressBar loadingIndicator;

		/**
		 * Assumes the loading layout's root is a ViewGroup whose first child is a ProgressBar;
		 * otherwise the casts throw ClassCastException.
		 */
		MapSearchLoadingIndicatorViewHolder(View view) {
			super(view);

			final ViewGroup viewAsRoot = (ViewGroup)view;
			loadingIndicator = (ProgressBar)viewAsRoot.getChildAt(0);
		}
	}


	private static class MapSearchResultViewHolder extends BaseCollectionViewAdapter.ViewHolder {

		final ImageView iconForeground;
		final ImageView iconBackground;
		final ImageView takeoverButton;
		final TextView  title;
		final TextView  subtitle;

		MapSearchResultViewHolder(View view) {
			super(view);

			this.title = (TextView)view.findViewById(R.id.title);
			this.subtitle = (TextView)view.findViewById(R.id.subtitle);
			this.iconForeground = (ImageView)view.findViewById(R.id.icon_foreground);
			this.iconBackground = (ImageView)view.findViewById(R.id.icon_background);
			this.takeoverButton = (ImageView)view.findViewById(R.id.takeover_button);
		}
	}

	/*********************************************************************************************************************
	 * Filtering
	 *********************************************************************************************************************/

	/*
	 * Synchronization for the current search term and listener is necessary because filtering runs on a background thread.
	 */

	private synchronized void setCurrentSearchTerm(@Nullable String currentTerm) {
		// Setters are synchronized while readers rely on the volatile fields, because filtering
		// writes from a background thread and the listener reads from others.
		mCurrentTerm = currentTerm;
	}

	private synchronized void setCurrentListener(@Nullable SearchListener currentListener) {
		mCurrentListener = currentListener;
	}

	private String getCurrentTerm() {
		return mCurrentTerm;
	}

	private AutoCompleteTextView getView() {
		return mView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				// A null constraint clears the list and sets the current term to null.
				final String term = charSequence != null
									? charSequence.toString()
									: null;

				if (term == null) {
					// Empty the list
					setCurrentSearchTerm(null);

					// Data set changes are posted to the view's UI thread because performFiltering
					// runs on a background thread.
					getView().post(new Runnable() {

						@Override
						public void run() {
							getDataSet().clear();
							notifyDataSetChanged();
						}
					});
				}
				else if (!term.equals(mCurrentTerm)) {
					setCurrentSearchTerm(term);


					// Empty temp list and set it to adapter including the loading indicator

					getView().post(new Runnable() {

						@Override
						public void run() {
							getDataSet().clear();
							// Until the first results arrive, the list holds only the loading
							// indicator.
							getDataSet().add(new MapSearchListLoadingIndicator());
							notifyDataSetChanged();
						}
					});

					// Start search with all valid search providers

					setCurrentListener(new SearchListener(MapSearchAdapter.this, mPlaceSearchAggregator.getProviderTypes()));
					mPlaceSearchAggregator.search(mCurrentTerm, Arrays.asList(PlaceSearchResultType.values()), mCurrentListener);
				}

				// Returning null is enough because publishResults ignores its arguments.
				return null;
			}


			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Results are applied by the search listener
			}
		};
	}

	/*********************************************************************************************************************
	 * Utils
	 *********************************************************************************************************************/

	private static MapIcon getIcon(PlaceSearchResult searchResult) {
		// Any type other than ADDRESS or ELNEVIA is assumed to be a TwPoiPlaceSearchResult.
		// Another result class would fail this cast.
		return searchResult.getType() == PlaceSearchResultType.ADDRESS
			   ? MapIcon.CUSTOM_PIN_5
			   : searchResult.getType() == PlaceSearchResultType.ELNEVIA
			   ? MapIcon.ELNEVIA_PIN
			   : MapIcon.getForLocationType(((TwPoiPlaceSearchResult)searchResult).getGuideLocation().getLocationTypeLabel());
	}

	/**
	 * Wraps each result in a list item, keeping the providers' order.
	 */
	private static List<MapSearchListItem> placeSearchResultsToListItems(List<PlaceSearchResult> results) {
		final int count = results.size();
		final List<MapSearchListItem> list = new ArrayList<>(count);

		for (int i = 0; i < count; i++) {
			list.add(new MapSearchListResult(results.get(i)));
		}

		return list;
	}

	/*********************************************************************************************************************
	 * Getters and setters
	 *********************************************************************************************************************/

	public void setTakeOverButtonClickListener(View.OnClickListener takeOverButtonClickListener) {
		mTakeOverButtonClickListener = takeOverButtonClickListener;
	}

	/*********************************************************************************************************************
	 * Multiple view types
	 *********************************************************************************************************************/

	@Override
	public int getViewTypeCount() {
		// Must match the two view type ids declared above.
		return 2;
	}


	@Override
	public int getItemViewType(int position) {
		return getItemViewType(getItem(position));
	}


	@Override
	public boolean isEnabled(int position) {
		// The loading indicator row cannot be selected or clicked.
		return getItemViewType(position) != VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR;
	}


	private int getItemViewType(MapSearchListItem item) {
		final int viewType;

		if (item instanceof MapSearchListResult) {
			viewType = VIEW_TYPE_MAP_SEARCH_LIST_RESULT;
		}
		else if (item instanceof MapSearchListLoadingIndicator) {
			viewType = VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR;
		}
		else {
			throw new IllegalArgumentException("Unknown view type for item: " + item);
		}

		return viewType;
	}

	/*********************************************************************************************************************
	 * Inner types
	 *********************************************************************************************************************/

	/**
	 * This listener merges results of all providers into the adapter after a delay of one second,
	 * interleaving POI and other results and showing elnevia results first.
	 */
	private static final class SearchListener
		implements PlaceSearchListener {

		@NonNull
		private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

		@NonNull
		private final List<PlaceSearchResult> mResults = new ArrayList<>();

		@NonNull
		private final WeakReference<MapSearchAdapter> mSearchAdapter;

		@NonNull
		private final Set<Class<? extends PlaceSearchProvider>> expectedProviders;

		@NonNull
		private final Set<Class<? extends PlaceSearchProvider>> receivedProviders;

		/**
		 * The expected provider classes are copied into a set; the search counts as complete once
		 * the received set equals it.
		 */
		private SearchListener(@Nullable MapSearchAdapter searchAdapter, @NonNull Collection<Class<? extends PlaceSearchProvider>> expectedProviders) {
			mSearchAdapter = new WeakReference<>(searchAdapter);
			this.expectedProviders = new HashSet<>(expectedProviders);
			this.receivedProviders = new HashSet<>(expectedProviders.size());
		}

		@Override
		public void onPlaceSearchCompleted(final List<PlaceSearchResult> placeSearchResultList, final String term, PlaceSearchProvider provider) {
			// The adapter is held only weakly, so a pending search does not keep it alive; if it
			// has been collected the result is ignored.
			final MapSearchAdapter searchAdapter = mSearchAdapter.get();

			if (searchAdapter == null || !term.equals(searchAdapter.getCurrentTerm())) {
				// Search wasn't interesting anymore
				return;
			}

			// Interleave POI and address search results

			receivedProviders.add(provider.getClass());
			final boolean receivedAllResults = expectedProviders.equals(receivedProviders);

			// If not all results have been received yet and there are no results,
			// assume that a better result will be delivered with all results later on. Otherwise show the best result yet.
			if (receivedAllResults || !placeSearchResultList.isEmpty() || receivedProviders.size() <= 1) {
				final List<MapSearchListItem> mapSearchListItems = placeSearchResultsToListItems(placeSearchResultList);
				// The type of the first result decides the interleave order, so POI results are
				// always passed as the first list.
				final boolean arePois = !placeSearchResultList.isEmpty()
										&& placeSearchResultList.get(0).getType() == PlaceSearchResultType.POI;

				// The term is checked again when the delayed runnable runs, because a newer term
				// may have been entered during the one-second delay.
				mMainThreadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						final MapSearchAdapter searchAdapter = SearchListener.this.mSearchAdapter.get();

						if (searchAdapter != null && term.equals(searchAdapter.getCurrentTerm())) {
							final List<MapSearchListItem> currentData = new ArrayList<>(searchAdapter.getDataSet());

							// The indicator is removed before merging so it is not interleaved
							// with results; it is added back below if needed.
							if (!currentData.isEmpty() && currentData.get(0) instanceof MapSearchListLoadingIndicator) {
								currentData.remove(0);
							}

							// Interleave POI and other results, then move elnevia results to the front

							final List<MapSearchListItem> newData = CollectionUtils.interleave(arePois ? mapSearchListItems : currentData,
																							   arePois ? currentData : mapSearchListItems);

							// elnevia results move to the front in their existing order, e.g.
							// [P1, W1, A1, W2] becomes [W1, W2, P1, A1].
							List<MapSearchListItem> w3wResults = new ArrayList<>();

							// Collects elnevia items in their current order so they can be moved
							// to the front.
							for (int i = 0; i < newData.size(); i++) {
								if(newData.get(i) instanceof MapSearchListResult) {
									if(((MapSearchListResult) newData.get(i)).getResult().getType() == PlaceSearchResultType.ELNEVIA) {
										w3wResults.add(newData.get(i));
									}

								}
							}

							// Removes the collected items from the merged list so they appear only
							// once when it is appended after them.
							newData.removeAll(w3wResults);
							w3wResults.addAll(newData);

							// If not all search results have been received yet, re-add the busy indicator

							if (!receivedAllResults) {
								// While any expected provider has not answered, the indicator is
								// put back at the top.
								w3wResults.add(0, new MapSearchListLoadingIndicator());
							}

							searchAdapter.setDataSource(w3wResults);
							searchAdapter.notifyDataSetChanged();

							final AutoCompleteTextView view = searchAdapter.getView();

							// The drop-down is reopened only while the view is visible on screen.
							if (view != null && view.isShown()) {
								view.showDropDown();
							}
						}
					}
				}, 1000l);
			}
		}

		@NonNull
		public List<PlaceSearchResult> getResults() {
			return mResults;
		}
	}
}
