package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.helpers.DeveloperOptionsTriggerHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.LocationPath;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.models.Fact;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.view.RecyclerViewScrollDetector;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A fragment which simply displays a grid of Places, found after perform a search action.
 *
 */
public class TopLevelGuidePoiSearchFragment
	extends PoiGridFragment
	implements SearchView.OnQueryTextListener, RecyclerViewScrollDetector.RecyclerViewScrollListener
{
	/**
	 * Counted after trimming. One or two characters start no search, but an empty query does,
	 * which reloads the unfiltered results.
	 */
	private static final int MIN_QUERY_LENGTH = 3;

	private HandlerDebouncer mHandlerDebouncer;

	private SearchView mSearchView;
	private DeveloperOptionsTriggerHelper mDevoptsTriggerHelper;

	/**
	 * Total amount of scroll pixels accumulated while scrolling.
	 */
	private float mAccumulatedScrollY;

	/**
	 * Minimum threshold above which we will close keyboard when scrolling down.
	 */

	private int mKeyboardHideThreshold;

	/**
	 * Path of the whole guide, e.g. guide 42 gives "/42/". An SSC path equal to this means the
	 * search is not limited.
	 */
	private String mRootPath;

	/**
	 * If non-null, denotes two Strings which are exactly in the following order:
	 * - A: the context of the search i.e. the virtual chapter where it happens,
	 * - B: The parent chapter of A.
	 *
	 * e.g. "Lower Manhattan" and "Manhattan"
	 */
	private volatile Pair<String, String> mSearchContextNames;

	/**
	 * View displayed at the top of the grid that informs the user search results have been limited to a
	 * specific scope and allows him to expand the search area and refresh results.
	 */
	private View mLimitedSearchResultsHeader;

	//----------------------------------------------------------------------------------------------------
	@Override
	protected ScreenView getScreenView()
	{
		// A selection mode other than -1 means the user is picking a place, which is tracked as a
		// separate screen.
		return getSelectionMode() != -1
				? StaticScreenView.SELECT_FROM_SEARCH
				: StaticScreenView.PLACE_SEARCH;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean includeInPath()
	{
		return false;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean showIntroduction()
	{
		return false;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected String getIntentSscPath()
	{
		return "";
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean showBestSellerTours()
	{
		return false;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean showAccommodationBookingForm()
	{
		return true;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean filterWithDefaultOptions()
	{
		return true;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected PlaceFilterConfig newPlaceFilterConfig()
	{
		// Filters are not persisted. They cover the current path and all its descendants, and
		// offer only location types and sorting.
		return new PlaceFilterConfig.Builder()
				.setPersistChanges(false)
				.setGuideId(getGuide().getGuideId())
				.setPath(getSscPath())
				.setDescendPath(true)
				.setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
				.build();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean showPreviewInfoAdUpsellOnCreate()
	{
		return false;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A load starts only after the query has stayed unchanged for one second.
		mHandlerDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
		mDevoptsTriggerHelper = new DeveloperOptionsTriggerHelper(getActivity());

		mSearchContextNames = null;
		mRootPath = "/" + getGuide().getGuideId() + "/";
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mKeyboardHideThreshold = getResources().getDimensionPixelSize(R.dimen.app_bar_height_double);

		setTitle("");

		// Inflated against the content view for its layout params but not attached. addFixedHeader
		// adds it.
		mLimitedSearchResultsHeader = inflater.inflate(R.layout.ssc_search_results_limited_header,
				(ViewGroup) mContentView, false);

		mLimitedSearchResultsHeader.setOnTouchListener(ViewHelper.newBlockingTouchListener());

		mLimitedSearchResultsHeader.findViewById(R.id.search_results_limited_overlay_close).setOnClickListener(this);

		addFixedHeader(mLimitedSearchResultsHeader);

		// Hidden at first, because mSearchContextNames is null after onCreate.
		updateLimitedSearchResultsHeader();

		getRecyclerView().setOnScrollListener(new RecyclerViewScrollDetector(this));

		return mContentView;
	}

	//----------------------------------------------------------------------------------------------------
	private void updateLimitedSearchResultsHeader()
	{
		// Reached from posted runnables and from runOnUiThread after a background load, so the
		// view may already be gone.
		if (!isViewDestroyed() && isAdded())
		{
			if (mLimitedSearchResultsHeader != null)
			{
				final boolean visible = mSearchContextNames != null;

				if (visible)
				{
					((TextView) mLimitedSearchResultsHeader.findViewById(R.id.search_results_limited_overlay_text))
							.setText(getString(R.string.place_search_results_limited, mSearchContextNames.first, mSearchContextNames.second));
				}

				mLimitedSearchResultsHeader.setVisibility(visible ? View.VISIBLE : View.GONE);

				// The margin is recomputed after the visibility change so the grid is offset to
				// match the header.
				mLimitedSearchResultsHeader.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isViewDestroyed())
						{
							updateFixedHeaderMargin();
						}
					}
				}, 100);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onDestroyView()
	{
		// With mSearchView null, getQueryText returns "" and onScroll does nothing.
		mSearchView = null;
		mLimitedSearchResultsHeader = null;

		super.onDestroyView();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Show map action, remove search action.
		menu.findItem(R.id.action_map).setVisible(true);
		// The screen is already the search, so the search action is dropped.
		menu.removeItem(R.id.action_search);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected boolean showMapAction()
	{
		return getSelectionMode() == -1;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The search view belongs to the activity layout, not to this fragment, and is looked up
		// on every menu preparation.
		mSearchView = (SearchView) getActivity().findViewById(R.id.search_view);
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setIconified(false);
		mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

		if (getSelectionMode() == -1)
		{
			// Focus the search view so the user can start typing right away.
			mSearchView.requestFocus();
		}
		else
		{
			// Hide the soft-keyboard in a posted runnable, after the search view has been set up.
			mSearchView.post(new Runnable()
			{
				@Override
				public void run()
				{
					hideSoftTouchKeyboard(mSearchView);
				}
			});
		}

		mSearchView.setOnQueryTextListener(this);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Normalized exactly like getQueryText, e.g. "  Museum " becomes "museum". The equality
		// check in the runnable therefore compares like with like.
		final String query = newText.trim().toLowerCase(getLanguage().getLocale());

		// Only search once the query is empty or long enough.
		if (query.isEmpty() || query.length() >= MIN_QUERY_LENGTH)
		{
			// Typing a trigger keyword may enable the developer options.
			mDevoptsTriggerHelper.enableOptionsIfKeywordValid(query);

			// NOTE: to avoid annoying thread and glitches, make sure this is executed only when the user has finished typing the query.
			mHandlerDebouncer.debounce(new Runnable()
			{
				@Override
				public void run()
				{
					// A runnable whose query no longer matches the text field is stale and is
					// skipped.
					if (!isViewDestroyed() && isAdded() && getQueryText().equals(query))
					{
						startChapterLoading(true);
					}
				}
			});
		}

		return true;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// NO OP (ignore).
		return false;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected String getQueryText()
	{
		return mSearchView != null ? mSearchView.getQuery().toString().trim().toLowerCase(getLanguage().getLocale()) : "";
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onClick(@NonNull View v)
	{
		switch (v.getId())
		{
			case R.id.search_results_limited_overlay_close:
			{
				// Closing the header widens the search back to the whole guide and clears all
				// scope filters and the context names.
				setSscPath(mRootPath);
				setDefaultFilterOptions(null);
				setPlaceFilterOptions(null);
				setPlaceFilterOptionsWhitelist(null);
				setSearchContextNames(null);
				setIsVirtualChapter(false);

				// After 250 ms the now-hidden header is refreshed and results are reloaded for the
				// root path.
				mLimitedSearchResultsHeader.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isViewDestroyed() && isAdded())
						{
							updateLimitedSearchResultsHeader();
							startChapterLoading(true);
						}
					}
				}, 250);
			}
			break;

			default:
			{
				super.onClick(v);
			}
			break;
		}
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading, long limit, long offset)
	{
		// If the search is limited to a scope other than the whole guide, show this scope to the user.
		if ((!getSscPath().equals(mRootPath) || isVirtualChapter()) && mSearchContextNames == null)
		{
			// Load context names. Required when chapter filtering took place.
			loadContextNames();
		}

		return super.onLoadChildChapters(isInitialLoading, limit, offset);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected SafeMap<Integer, List<Fact>> onLoadLocationFacts(List<ServerSideChapter> childChapters, ServerSideChapter parentChapter, boolean isInitialLoading)
	{
		// NOTE: pass whole list down the base component.
		return loadLocationFacts(childChapters, parentChapter);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected List<SscDisplayItem> onCreateDisplayItems(ServerSideChapter parentChapter, List<ServerSideChapter> chapters, int primaryColor)
	{
		// NOTE: pass null in order to show all items.
		return super.onCreateDisplayItems(null, chapters, primaryColor);
	}

	//----------------------------------------------------------------------------------------------------
	private void loadContextNames()
	{
		try
		{
			final Integer childChapterId = getParentChapter().getLocationId();
			final String query = getSscPath();

			final LocationPath searchPath = LocationPath.ofSingle(query);
			final int rootChapterId = getGuide().getGuideId();
			final Language language = getLanguage();
			final List<Integer> destinationElements = searchPath.getDestinationElements();
			final int destinationElementsSize = destinationElements.size();

			// Last destination element, or the guide ID when the path has none. E.g. elements [10,
			// 20, 30] give 30.
			int searchChapterId = destinationElementsSize > 0 ? destinationElements.get(destinationElements.size() - 1) : rootChapterId;

			// If the last destination element is the current chapter itself,
			// use the element above it as the parent.
			if (searchChapterId == childChapterId && destinationElementsSize >= 2)
			{
				// Get ID below destination element.
				searchChapterId = destinationElements.get(destinationElementsSize - 2);
			}

			final TextsDao dao = DBHelperFactory.getHelper(rootChapterId, DatabaseType.GUIDES).getTextsDao();

			// Order matches the field doc: first the search context, second its parent.
			setSearchContextNames(Pair.of(dao.getName(childChapterId, rootChapterId, 0, language), dao.getName(searchChapterId, rootChapterId, 0, language)));

			// This method may run off the UI thread, so the header is updated through
			// runOnUiThread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateLimitedSearchResultsHeader();
				}
			});
		}
		catch (SQLException e)
		{
			// The names stay null and the header stays hidden. The next onLoadChildChapters tries
			// again.
			TwLog.e(getClass(), "Error while attempting to retrieve search context names!", e);
		}
	}

	//----------------------------------------------------------------------------------------------------
	private synchronized void setSearchContextNames(Pair<String, String> names)
	{
		mSearchContextNames = names;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onScroll(RecyclerView view, float deltaY, float totalY)
	{
		super.onScroll(view, deltaY, totalY);

		// If search is running hide keyboard when some pixels are scrolled down.
		if (mSearchView != null && mSearchView.hasFocus())
		{
			// A change of direction restarts the count, so only movement in one direction adds up.
			// Zero deltas are ignored.
			if (deltaY != 0 && Math.signum(mAccumulatedScrollY) != Math.signum(deltaY))
			{
				// Reset accumulated counter. Number of scrolled pixels was scrolled downward and now upward (or vice-versa).
				mAccumulatedScrollY = 0;
			}

			mAccumulatedScrollY += deltaY;

			// Applies in either direction. E.g. with a 112 px threshold, two 60 px moves the same
			// way reach 120 px, which hides the keyboard and resets the count.
			if (Math.abs(mAccumulatedScrollY) > mKeyboardHideThreshold)
			{
				mAccumulatedScrollY = 0;
				// Hide keyboard.
				hideSoftTouchKeyboard(null);
			}
		}
	}
}
