package com.garsavex.activities.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.EssentialsWebViewActivity;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.PoiGridActivity;
import com.garsavex.activities.ServerSideChapterGalleryActivity;
import com.garsavex.activities.SscActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.ToursGridActivity;
import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.activities.developer.DeveloperOptionsFragment;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.placedetail.OpenPoiAsync;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.RecyclerViewAdPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.Analyzer.TourEventLabel;
import com.garsavex.analytics.DynamicScreenView;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AccommodationBookingHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.IndexedAccumulator;
import com.garsavex.helpers.LocationDetailsLoadingHelper;
import com.garsavex.helpers.LocationPath;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.Chapter;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.Location;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.GetFlightBookingInfoRequest;
import com.garsavex.network.api.GetFlightBookingInfoResponse;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscAccommodationBookingFormItem;
import com.garsavex.sscdisplay.SscCategoryItem;
import com.garsavex.sscdisplay.SscDefaultItem;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscDisplayItemFactory;
import com.garsavex.sscdisplay.SscEssentialsTextItem;
import com.garsavex.sscdisplay.SscGuideDownloadStatusItem;
import com.garsavex.sscdisplay.SscLoadingIndicatorItem;
import com.garsavex.sscdisplay.SscNativeAdBannerItem;
import com.garsavex.sscdisplay.SscNativeAdDoubleSpanCardItem;
import com.garsavex.sscdisplay.SscNativeAdSingleSpanCardItem;
import com.garsavex.sscdisplay.SscTourItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;
import com.garsavex.sscdisplay.SscUpgradeItem;
import com.garsavex.sscdisplay.SscVisualIdentity;
import com.garsavex.sscdisplay.SscVisualIdentityManager;
import com.garsavex.view.GridSpacingItemDecoration;
import com.garsavex.view.RecyclerViewScrollDetector;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Generic base class for implementing fragments that present a list of ServerSideChapter POIs.
 *
 */
public class SscFragment extends AbstractFragment implements BaseRecyclerViewAdapter.OnItemPopupMenuListener,
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener, RecyclerViewScrollDetector.RecyclerViewScrollListener {

    /** Argument or saved state data: the ServerSideChapter to display */
    public static final String KEY_PARENT_CHAPTER = "KEY_PARENT_CHAPTER";
    /** Argument: the guide to which the given chapter belongs */
    public static final String KEY_GUIDE = "KEY_GUIDE";

    public static final String KEY_SSC_PATH = "KEY_SSC_PATH";

    /**
     * Default index of the first inserted tour when the location details give no display offset.
     */
    private static final int TOUR_DEFAULT_OFFSET = 2;

    /**
     * Default distance between inserted tours when the location details give no repeat rate.
     */
    private static final int TOUR_DEFAULT_REPEAT_RATE = 11;

    /**
     * Banner ads rotate every 15 seconds.
     */
    private static final int SSC_AD_ROTATION_INTERVAL_MILLISECONDS = 15000;

    /**
     * Sentinel intent used for "handled, do nothing". It is compared by reference only and never
     * filled or started.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private static final Intent NO_ACTION_INTENT = new Intent();
    /** Number of child chapters requested per lazy loading batch. */
    protected static final int LAZY_LOAD_OFFSET_BATCH_SIZE = 36;
    public static final String KEY_ACCOMMODATION_BOOKING_FORM_CHECK_IN_DATE = "KEY_ACCOMMODATION_BOOKING_FORM_CHECK_IN_DATE";
    public static final String KEY_ACCOMMODATION_BOOKING_FORM_CHECK_OUT_DATE = "KEY_ACCOMMODATION_BOOKING_FORM_CHECK_OUT_DATE";
    public static final String STATE_INITIAL_LOADING_COMPLETED = "STATE_INITIAL_LOADING_COMPLETED";
    private static final String STATE_LOCATION_DETAILS = "STATE_LOCATION_DETAILS";
    private static final String STATE_FLIGHT_BOOKING_INFO = "STATE_FLIGHT_BOOKING_INFO";

    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

    /**
     * Path of location ids in the form "/id/id/". It is passed to opened chapters and saved across
     * recreation.
     */
    private String mSscPath;

    /** The parent chapter from which the child chapters were loaded */
    private ServerSideChapter mParentChapter;
    /** Guide to which the parent chapter belongs */
    private Guide mGuide;
    /** Loaded child chapter models */
    private List<ServerSideChapter> mChildChapters;


    private  volatile SafeMap<Integer, List<Fact>> mLocationFacts;


    /** Adapter for displaying the child chapters */
    private SscGridAdapter mAdapter;

    /** Guide update helper instance */
    private GuideUpdateHelper mUpdateHelper;

    /**
     * Number of full batches loaded so far. The next batch starts at this count times
     * LAZY_LOAD_OFFSET_BATCH_SIZE.
     */
    private  int mLazyLoadCount;

    /** Pull-to-refresh widget */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /** RecyclerView for displaying the child chapters */
    private RecyclerView mRecyclerView;
    /** Container to which all fixed header should be added */
    private LinearLayout mFixedHeaderContainer;
    /** Map menu item */
    private MenuItem mMapMenuItem;

    private Date mAccommodationBookingFormCheckInDate;
    private Date mAccommodationBookingFormCheckOutDate;

    /** View that is displayed during loading of the child chapters */
    private View mLoadingIndicator;

    /** TextView that is displayed if there are no child chapters available */
    private TextView mEmptyMessage;

    /** The last AsyncTask responsible for loading the child chapters */
    private LoadChildChaptersTask mLoadChaptersTask;

    /** Current loading helper for {@link #mLocationDetails}. */
    private LocationDetailsLoadingHelper mLocationDetailsLoadingHelper;
    /** Accommodation booking and tour information for the displayed location. */
    private LocationDetails mLocationDetails;
    /** Information about possible and advisable flight bookings for the current location. */
    private FlightBookingInfo mFlightBookingInfo;

    /** Stores the loaded location details and passes them on to the UI thread. */
    private LocationDetailsLoadingHelper.OnLocationDetailsLoadedListener mLocationDetailsLoadedListener =
            new LocationDetailsLoadingHelper.OnLocationDetailsLoadedListener() {
                @Override
                public void onLoaded(@NonNull LocationDetails details) {
                    // Stored on the loading thread before posting, so getLocationDetails() already
                    // returns the new value by the time onLocationDetailsLoaded runs.
                    mLocationDetails = details;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLocationDetailsLoaded(mLocationDetails);
                        }
                    });
                }
            };

    /** Start time (in ns) of the last child chapter loading. */
    private long mChapterLoadingStart;

    private PermissionHelper mPermissionHelper;

    /**
     * Flags sent with each new location details request. FORCE_HOTELS is added once the list turns
     * out to be mostly accommodations.
     */
    private Set<LocationDetailsRequest.Flag> mLocationDetailsFlags;

    private volatile boolean loadingFlightBookingInfo;

    /**
     * Set during post-processing when the list has a flights stub.
     */
    private boolean hasFlights;

    private RecyclerViewAdPresenter mBannerAdPresenter;
    /** Presenter controlling display of interstitial ad after chapter click */
    private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;

    private RecyclerView.ItemDecoration mDividerItemDecoration;

    private boolean mShowChapterIdOnTap;
    private boolean mSyncGuideNavigation;

    private int mUpgradeItemFrequency;

    /**
     * Limits the provider-less details refetch to one per fragment.
     */
    private boolean locationDetailsRefetched;

    /** Whether the currently displayed list items where successfully loaded at least once */
    private volatile boolean mInitialLoadingCompleted;

    /**
     * Whether native ads are shown within the list instead of the banner ad
     */
    private boolean mNativeAdsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPermissionHelper = new PermissionHelper();

        parseArguments(savedInstanceState);

        mLocationDetailsFlags = new HashSet<>();

        Resources res = getResources();
        mUpgradeItemFrequency = res.getInteger(R.integer.poi_grid_upgrade_item_frequency);

        // Native ads replace the banner only for A/B variant "B" and for languages in the
        // configured list.
        mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant("bannerVsNativeAds2")) &&
                Arrays.asList(res.getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

        // Setup data structures and UI widgets
        mChildChapters = new ArrayList<>();
        mLocationFacts = SafeMap.of(new HashMap<Integer, List<Fact>>());
        mAdapter = new SscGridAdapter(getActivity());

        mAdapter.setOnItemPopupMenuListener(this);
        mAdapter.setOnItemPrimaryActionListener(this);

        mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, getActivity());

        UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();

        mShowChapterIdOnTap = sharedPreferences.shouldShowChapterIdOnTap();
        mSyncGuideNavigation = sharedPreferences.shouldSyncGuideNavigation();

        // Ensure menu instance creation
        setHasOptionsMenu(true);

        mUpdateHelper = new GuideUpdateHelper(mGuide, (AbstractFragmentActivity) getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The guide is outdated if there are no location paths cached
                return !DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getLocationPathDao().hasRecords(mGuide.getGuideId());
            }
        }, getString(R.string.outdated_guide_search_filter_warning), getString(R.string.data_mgmt_download_btn_update), getString(R.string.dialog_no_thanks), null, null, true, true);

        mLazyLoadCount = 0;
    }

    protected void parseArguments(Bundle savedInstanceState) {
        // After recreation, state keys are read from the saved bundle. The guide and parent
        // chapter are always read from the original arguments.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        mLocationDetails = (LocationDetails) args.getSerializable(STATE_LOCATION_DETAILS);
        mFlightBookingInfo = (FlightBookingInfo) args.getSerializable(STATE_FLIGHT_BOOKING_INFO);

        mGuide = (Guide) getArguments().getSerializable(KEY_GUIDE);

        if (mGuide == null) {
            // All later code calls mGuide without null checks, so a missing guide fails here
            // early.
            throw new IllegalStateException("Passed Guide must not be null!");
        }

        // Store current guide
        DataController.getInstance().setCurrentGuide(mGuide);

        mParentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_PARENT_CHAPTER);

        mSscPath = args.getString(KEY_SSC_PATH, "");

        // Only on first creation. A restored path already contains the parent chapter, and
        // appending it again would repeat it.
        if (savedInstanceState == null && mParentChapter != null && includeInPath()) {
            appendToPath(mParentChapter);
        }

        mAccommodationBookingFormCheckInDate = (Date) args.getSerializable(KEY_ACCOMMODATION_BOOKING_FORM_CHECK_IN_DATE);
        mAccommodationBookingFormCheckOutDate = (Date) args.getSerializable(KEY_ACCOMMODATION_BOOKING_FORM_CHECK_OUT_DATE);
    }

    protected final void appendToPath(Location l) {
        appendToPath(l.getLocationId());
    }

    protected final void appendToPath(int locationId) {
        // Keeps the path in the form "/id/id/". Example: "" becomes "/12/", and then "/12/34/".
        mSscPath = mSscPath + (mSscPath.startsWith("/") ? "" : "/") + locationId + "/";
    }

    protected final void setSscPath(String sscPath) {
        mSscPath = sscPath;
    }

    /**
     * Initiates the loading process for {@link #mLocationDetails}.
     * <p>
     * Does nothing if there is already a loading request running or the location details have
     * already been fetched. Once fetched asynchronously, the {@link
     * #onLocationDetailsLoaded(LocationDetails)} method will be triggered.
     */
    protected final void loadLocationDetails() {
        if (mLocationDetails == null && !isLocationDetailsLoading()) {
            mLocationDetailsLoadingHelper = newLocationDetailsLoadingHelper();

            if (mLocationDetailsLoadingHelper != null) {
                mLocationDetailsLoadingHelper.startFetch(mLocationDetailsLoadedListener, getLanguage());
            }
        }
    }

    /**
     * Create a new instance of the {@link LocationDetailsLoadingHelper} used to fetch the location
     * details for the fragments location.
     * <p>
     * Subclasses may return {@code null} to skip loading the location details.
     *
     * @return the instance of {@link LocationDetailsLoadingHelper} or {@code null}.
     */
    @SuppressWarnings("WeakerAccess")
    protected LocationDetailsLoadingHelper newLocationDetailsLoadingHelper() {
        // Uses the first id that is a POI: current view, then parent view, and otherwise the
        // chapter's own location.
        int id = mParentChapter.getCurrentViewId();
        if (!ServerSideChapter.isPoi(id)) {
            id = mParentChapter.getParentViewId();
        }
        if (!ServerSideChapter.isPoi(id)) {
            id = mParentChapter.getLocationId();
        }

        return new LocationDetailsLoadingHelper(getApplicationContext(), getNetworkManager(), id,
                // If we show POI-specific information, we pass the parent chapter's location ID as well
                id != mParentChapter.getLocationId() ? String.valueOf(mParentChapter.getLocationId()) : null,
                mParentChapter.getCommonName(), mLocationDetailsFlags);
    }

    public synchronized void setLoadingFlightBookingInfo(boolean loadingFlightBookingInfo) {
        this.loadingFlightBookingInfo = loadingFlightBookingInfo;
    }

    /**
     * Returns the location details relevant for the current location.
     *
     * @return the accommodation booking and tour information for the current location, or
     * {@code null} if not loaded yet.
     * @see #loadLocationDetails()
     */
    @Nullable
    protected final LocationDetails getLocationDetails() {
        return mLocationDetails;
    }

    @Nullable
    protected final FlightBookingInfo getFlightBookingInfo() {
        return mFlightBookingInfo;
    }

    protected final boolean isLocationDetailsLoading() {
        return mLocationDetailsLoadingHelper != null && mLocationDetailsLoadingHelper.isRequestRunning();
    }

    private void loadFlightBookingInfo(final int locationId) {
        // Avoids parallel requests. The flag is cleared on finish, cancel and error, so a later
        // call can try again.
        if (!loadingFlightBookingInfo) {
            setLoadingFlightBookingInfo(true);
            android.location.Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
            final Request<GetFlightBookingInfoResponse> request = new GetFlightBookingInfoRequest(locationId,
                    lastKnownLocation,
                    DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode(), getActivity(),
                    getLanguage());
            getAsync(request, new ConnectionListener<GetFlightBookingInfoResponse>() {
                @Override
                public void onStart(Request<GetFlightBookingInfoResponse> r) {
                }

                @Override
                public void onCancel(Request<GetFlightBookingInfoResponse> r) {
                    setLoadingFlightBookingInfo(false);
                }

                @Override
                public void onError(Request<GetFlightBookingInfoResponse> r, Exception e) {
                    setLoadingFlightBookingInfo(false);
                }

                @Override
                public void onFinish(Request<GetFlightBookingInfoResponse> r, GetFlightBookingInfoResponse response) {
                    mFlightBookingInfo = response.getFlightBookingInfo();
                    setLoadingFlightBookingInfo(false);

                    // A response without flight info leaves mFlightBookingInfo null, so the
                    // flights chapter gets no intent and a later completed load asks again.
                    if (mFlightBookingInfo != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFlightBookingInfoLoaded(mFlightBookingInfo);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Invoked when the flight booking information have finished loading. The passed flight booking
     * information are the same as obtained by a subsequent call to {@link #getFlightBookingInfo()}.
     *
     * @param flightBookingInfo the loaded flight booking information.
     */
    @UiThread
    protected void onFlightBookingInfoLoaded(FlightBookingInfo flightBookingInfo) {
        // While a load runs, the adapter content is about to be replaced, so updating it would be
        // wasted work.
        if (!isViewDestroyed() && !isChildChapterLoadingInProgress()) {
            // Only the subtitles of the existing display items need to be updated, no need to
            // recreate the whole display list.
            updateCardContents(getGridDisplayItems());
            updateViews();
        }
    }

    /**
     * Invoked when the location details have finished loading. The passed location detail are the
     * same as obtained by a subsequent call to {@link #getLocationDetails()}.
     *
     * @param locationDetails the loaded location details.
     */
    @UiThread
    protected void onLocationDetailsLoaded(LocationDetails locationDetails) {
        if (!isViewDestroyed()) {
            // Add the accommodation booking form to the currently displayed items
            appendAccommodationBookingForm(mAdapter.getDataSource());
            mAdapter.notifyDataSetChanged();

            // During a running load the new details are picked up by that load's own
            // post-processing, so no second reload is started.
            if (!isChildChapterLoadingInProgress()) {
                // Reload all display items and advertisements
                startChapterLoading(true);
            }
        }
    }

    /**
     * Updates the sub-title of the accommodations and flights category cards, using the loaded
     * location details or flight booking information.
     *
     * @param displayItems the list of display items to update.
     */
    protected final void updateCardContents(List<SscDisplayItem> displayItems) {
        final Context appContext = getApplicationContext();
        for (SscDisplayItem displayItem : displayItems) {
            ServerSideChapter chapter = displayItem.getChapter();
            if (chapter != null) {
                LocationDetails details = getLocationDetails();
                if (chapter.isAccommodationsChapter() && details != null && displayItem instanceof SscCategoryItem) {
                    String price = AccommodationBookingHelper.getFormattedPrice(details.getAccommodationBookingFromPrice(),
                            details.getAccommodationBookingCurrencyCode(), appContext, false);

                    if (!TextUtils.isEmpty(price)) {
                        ((SscCategoryItem) displayItem).setSubtitle(getString(R.string.accommodation_booking_price_teaser, price));
                    }
                } else {
                    // Accommodations chapters never get the flights subtitle. A subtitle is set
                    // only when the price or the route label and price are not empty.
                    FlightBookingInfo flightBookingInfo = getFlightBookingInfo();
                    if (chapter.isFlights() && flightBookingInfo != null && displayItem instanceof SscCategoryItem) {
                        String priceString = AccommodationBookingHelper.getFormattedPrice(flightBookingInfo.getPrice(),
                                flightBookingInfo.getCurrency(), appContext, false);

                        String routeLabel = flightBookingInfo.getRouteLabel();
                        if (!TextUtils.isEmpty(routeLabel) && !TextUtils.isEmpty(priceString)) {
                            ((SscCategoryItem) displayItem).setSubtitle(String.format(getLanguage().getLocale(), routeLabel, priceString));
                        }
                    }
                }
            }
        }
    }

    @UiThread
    protected void updateViews() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_INITIAL_LOADING_COMPLETED, isInitialLoadingCompleted());

        outState.putSerializable(STATE_LOCATION_DETAILS, getLocationDetails());
        outState.putSerializable(STATE_FLIGHT_BOOKING_INFO, getFlightBookingInfo());

        outState.putSerializable(KEY_SSC_PATH, getSscPath());

        // Preserve for example selected accommodation booking from dates
        List<SscDisplayItem> displayItems = mAdapter.getDataSource();
        SscAccommodationBookingFormItem ssc = null;
        // Only the first six items are searched. The form is only ever inserted at the top or at
        // the first single-span item.
        for (int i = 0, size = displayItems.size(); i < size && i <= 5; i++) {
            SscDisplayItem displayItem = displayItems.get(i);
            if (displayItem instanceof SscAccommodationBookingFormItem) {
                ssc = (SscAccommodationBookingFormItem) displayItem;
                break;
            }
        }
        // The dates chosen in the form are saved so that parseArguments can restore them into a
        // newly created form.
        if (ssc != null) {
            outState.putSerializable(KEY_ACCOMMODATION_BOOKING_FORM_CHECK_IN_DATE, ssc.getCheckInDate());
            outState.putSerializable(KEY_ACCOMMODATION_BOOKING_FORM_CHECK_OUT_DATE, ssc.getCheckOutDate());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof AbstractFragmentActivity && mAdapter != null) {
            int primaryColor = ((AbstractFragmentActivity) getActivity()).getPrimaryColor();
            mAdapter.setPrimaryColor(primaryColor);

            // While a load runs, onPostExecute redraws anyway.
            if (!isChildChapterLoadingInProgress()) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected final synchronized boolean isInitialLoadingCompleted() {
        return mInitialLoadingCompleted;
    }

    private synchronized void setInitialLoadingCompleted(boolean completed) {
        mInitialLoadingCompleted = completed;
    }

    protected final synchronized boolean isChildChapterLoadingInProgress() {
        return mLoadChaptersTask != null && mLoadChaptersTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onResume() {
        super.onResume();

        logScreenView();

        // Restriction and purchase state are refreshed only once items exist. The purchase may
        // have happened while the fragment was in the background.
        if (isInitialLoadingCompleted()) {
            PreviewRestrictionManager mgr = PreviewRestrictionManager.getInstance();
            boolean currentlyPurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(getParentChapter().getGuideId(), UserAccountManager.getInstance().getSignedInUserId());

            updateRestrictionDependentViews(mgr.isGuideRestricted(), currentlyPurchased);
        }
    }

    private void removeUpgradeItems() {
        ListIterator<SscDisplayItem> items = mAdapter.getDataSource().listIterator();
        while (items.hasNext()) {
            if (items.next() instanceof SscUpgradeItem) {
                items.remove();
            }
        }
    }

    /**
     * Updates UI accesses that depend on preview or guide purchase restrictions, i.e. list item
     * filtering.
     *
     * @param guideRestricted {@code True} if the guide is currently restricted for the signed in user, {@code false} otherwise.
     * @param currentlyPurchased {@code True} if the guide has been purchased by the signed in user, {@code false} otherwise.
     */
    private void updateRestrictionDependentViews(boolean guideRestricted, boolean currentlyPurchased) {
        if (isInitialLoadingCompleted()) {
            // Upgrade items are removed right away after a purchase. A full reload is not needed
            // for that.
            if (currentlyPurchased) {
                removeUpgradeItems();
            }

            // Update in case grid item content changed related to filtering
            mAdapter.setGuideRestricted(guideRestricted);
            mAdapter.setPrimaryColor(getPrimaryColor());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mNativeAdsEnabled) {
            mBannerAdPresenter.onStart();
        }

        // In case the data wasn't successfully loaded during the previous start, run load task
        if (!mInitialLoadingCompleted && !isChildChapterLoadingInProgress()) {
            startChapterLoading(true);
        }
    }

    @Override
    public void onStop() {
        if (!mNativeAdsEnabled) {
            mBannerAdPresenter.onStop();
        }

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Configure swipe-to-refresh widget
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.SscGridFragment_SwipeRefreshLayout);
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && !isViewDestroyed()) {
                    int statusHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height);
                    // Starts the spinner just below the app bar, hidden by its own diameter, and
                    // pulls it down to 36dp below the bar. Posted so the values are read after
                    // layout. The check covers a fragment that was detached by then.
                    mSwipeRefreshLayout.setProgressViewOffset(false, statusHeight - mSwipeRefreshLayout.getProgressCircleDiameter(), (int) (statusHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, getResources().getDisplayMetrics())));
                }
            }
        });
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent));
        // Pull-to-refresh is only switched on to show the spinner during reset reloads. The user
        // cannot pull it.
        mSwipeRefreshLayout.setEnabled(false);

        // Configure RecyclerView widget
        mRecyclerView = (RecyclerView) findViewById(R.id.SscGridFragment_RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        setSpanCount(getResources().getInteger(R.integer.full_width_grid_column_count));

        mRecyclerView.setAdapter(mAdapter);

        // Configure loading indicator
        mLoadingIndicator = findViewById(R.id.SscGridFragment_LoadingIndicator);
        mEmptyMessage = (TextView) findViewById(R.id.SscGridFragment_EmptyMessage);

        // A load that is still running sets up the views itself in onPostExecute.
        if (!isChildChapterLoadingInProgress()) {
            // Set up initial view state for current model state
            setupViewsPostLoading();
        }

        loadGuideCover();

        // The banner presenter exists only when native ads are off. onStart and onStop use the
        // same check to avoid touching a null presenter.
        if (!mNativeAdsEnabled) {
            // Show banner ads
            mBannerAdPresenter = new RecyclerViewAdPresenter(getActivity(), mGuide, mParentChapter,
                    (ViewGroup) findViewById(R.id.TwBannerAdContainer), mRecyclerView, true, true,
                    SSC_AD_ROTATION_INTERVAL_MILLISECONDS);
        }

        // Observe preview restrictions
        EventBus.getDefault().register(this);

        PreviewRestrictionManager rManager = PreviewRestrictionManager.getInstance();
        // Only on first creation, for the current, loaded, unpurchased guide, and when restricted
        // POIs are not shown as locked.
        if (showPreviewInfoAdUpsellOnCreate() && !isRecreatedAfterConfigChange() &&
                rManager.areGuideRestrictionsLoaded() && rManager.isCurrentGuide(mGuide) &&
                !GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) &&
                rManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED) {
            long numActionsPerformed = GuideInternalInterstitialAdPresenter.getActionCount();
            long trigger = GuideInternalInterstitialAdPresenter.getActionCountTrigger();
            // The upsell shows when the action count is a multiple of three times the trigger. For
            // example, with a trigger of 5 it shows at 0, 15, 30 and so on.
            if (numActionsPerformed % trigger == 0 &&
                    (numActionsPerformed / trigger % 3) == 0) {
                // Show in-app purchase upsell
                showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
            }
        }

        mFixedHeaderContainer = (LinearLayout) findViewById(R.id.fixed_header_container);
        mRecyclerView.setOnScrollListener(new RecyclerViewScrollDetector(this));

        return mContentView;
    }

    /** Re-creates the grid layout manager for the given span count and updates item decorations and adapter properly. */
    protected final void setSpanCount(int spanCount) {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(getAdapter().newSpanSizeLookup(spanCount));
        mRecyclerView.setLayoutManager(layoutManager);

        // The old decoration is removed first, so spacing does not add up on each span change.
        if (mDividerItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mDividerItemDecoration);
        }

        mDividerItemDecoration = new GridSpacingItemDecoration(spanCount, getResources()
                .getDimensionPixelSize(R.dimen.grid_view_item_divider), false);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        // Setting the adapter again makes the new layout manager rebind all items.
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isAdded()) {

            mMapMenuItem = menu.add(Menu.NONE, R.id.action_map,
                    2, R.string.lowerbar_map)
                    .setIcon(R.drawable.ic_map_white_24dp)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Stays hidden until loading has finished and updateMenuItems decides.
            mMapMenuItem.setVisible(false);

            updateMenuItems();
        }
    }

    private void updateMenuItems() {
        if (mMapMenuItem != null && !isChildChapterLoadingInProgress() && isAdded()) {
            mMapMenuItem.setVisible(showMapAction() || getResources().getBoolean(R.bool.force_map_action_in_ssc_lists));

            onUpdateMenuItems();
        }
    }

    /**
     * Subclass can update menu items since {@link #updateMenuItems()} won't be called
     * during menu item creation
     */
    protected void onUpdateMenuItems() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_map:
                final Guide guide = mGuide;
                if (guide == null) {
                    TwLog.e(getClass(), "Could not determine current guide, can't open map!");
                    showGenericErrorToast();
                    handled = false;
                    break;
                }

                Intent intent = new Intent(getApplicationContext(), MapActivity.class);
                intent.putExtra("current_guide", guide);
                startActivity(intent);
                break;
            case R.id.action_search:
                // Search opens only when tryUpdate returns false.
                if (!mUpdateHelper.tryUpdate()) {
                    startActivity(newTopLevelSearchIntent());
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected Intent newTopLevelSearchIntent() {
        return TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getParentChapter(), getSscPath(), getActivity());
    }

    /**
     * Loads the guide cover image.
     */
    protected void loadGuideCover() {
        String url = PhotoManager.getGuideCoverImagePath(getApplicationContext(), mParentChapter.getGuideId());
        // Load blurred background for the chapter list
        Glide.with(getApplicationContext())
                .load(url)
                .apply(new RequestOptions()
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(url))
                        .transform(new BlurTransformation(getApplicationContext())))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Remove the background after 1 second to make the transition smooth
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000);
                        return false;
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into((ImageView) findViewById(R.id.guide_cover));
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        mBannerAdPresenter = null;

        mRecyclerView = null;
        mSwipeRefreshLayout = null;
        mLoadingIndicator = null;
        mEmptyMessage = null;
        mFixedHeaderContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A fragment instance that is created again starts with a full first load.
        mInitialLoadingCompleted = false;

        if (mLocationDetailsLoadingHelper != null) {
            mLocationDetailsLoadingHelper.cancelLoading();
        }
        mLocationDetailsLoadingHelper = null;

        if (mLoadChaptersTask != null) {
            mLoadChaptersTask.cancel(true);
            mLoadChaptersTask = null;
        }

        if (mChildChapters != null) {
            mChildChapters.clear();
            mChildChapters = null;
        }
        mParentChapter = null;

        mAdapter = null;

        super.onDestroy();
    }

    /**
     * Handle clicks on a display item
     */
    @Override
    public void onItemPrimaryAction(int position) {
        final SscDisplayItem displayItem = (SscDisplayItem) mAdapter.getItem(position);
        // Locked restricted items only show the restriction dialog and are never opened.
        if (displayItem.isRestricted() &&
                PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
            showPreviewRestrictionInfoDialog(mGuide, true, false);
        } else {
            final ServerSideChapter tappedChapter = displayItem.getChapter();
            if (tappedChapter == null) {
                onNonChapterSscDisplayItemClick(displayItem);
            } else {
                ServerSideChapter parentTappedChapter = tappedChapter;
                SscVisualIdentity visualIdentity = SscVisualIdentityManager.getInstance().getIdentity(tappedChapter.getLocationId(), -1, tappedChapter.getGuideId());

                if (visualIdentity.hasIcon()) {
                    AnalyticsManager.getInstance().logChapterClicked(visualIdentity.getName(), position, tappedChapter.getGuideId());
                }

                if (mShowChapterIdOnTap) {
                    Toast.makeText(getActivity(), "Opened SSC with ID: " + tappedChapter.getLocationId(), Toast.LENGTH_LONG).show();
                }

                if (mSyncGuideNavigation) {
                    DeveloperOptionsFragment.syncGuideNavigation(getActivity(), tappedChapter.getLocationId());
                }

                // Without a network connection the flights chapter does nothing.
                if(tappedChapter.isFlights() && !isInternetConnectionAvailable(getString(R.string.common_network_error))){
                    //noinspection UnnecessaryReturnStatement
                    return;
                } else if (tappedChapter.isPoi()) {
                    // POIs are opened off the main thread, together with the sibling POIs from
                    // this list.
                    Asyncer.doAsync(
                            new OpenPoiAsync(getActivity(), tappedChapter, tappedChapter.getCurrentViewId(),
                                    getIntentSscPath(), mGuide, mParentChapter, getChildPois(),
                                    getPrimaryColor(), showLimitedPlaceDetail()));
                } else {
                    // Create an intent for opening the tapped chapter
                    final Intent newIntent = getIntentForChapterClick(tappedChapter, parentTappedChapter, displayItem);

                    if (newIntent == null) {
                        showUnknownItemTypeMessage();
                    } else if (newIntent != NO_ACTION_INTENT) {
                        // Open intent only if it is non-NO_ACTON_INTENT
                        if (tappedChapter.isInGarsavexRecommends()) {
                            AnalyticsManager.getInstance().logGarsavexRecommendsChapterClicked(tappedChapter);
                        }

                        newIntent.putExtra(KEY_SSC_PATH, getIntentSscPath());

                        // Check if the new intent context should show interstitial ad
                        if (!mInterstitialAdPresenter.showAd(tappedChapter, newIntent)) {
                            getActivity().startActivity(newIntent);
                        }
                    }
                }
            }
        }
    }

    /** Descends into chapters with a single child and returns the innermost essentials text or web view chapter, or the given chapter otherwise. */
    private ServerSideChapter getSingleChildChapter(ServerSideChapter parentChapter) {
        ServerSideChapter targetChapter = parentChapter;

        int possibleChildCount = parentChapter.getPossibleChildCount();
        // Descends only from question, web view or location list chapters that report one or two
        // children. It stops at the first essentials text or web view child.
        if (possibleChildCount > 0 && possibleChildCount <= 2 &&
                (parentChapter.getItemType() == ListItemType.EssentialsQuestionsItem ||
                        parentChapter.getItemType() == ListItemType.WebViewItem ||
                        parentChapter.getItemType() == ListItemType.LocationListItem)) {
            try {
                List<? extends ServerSideChapter> children = parentChapter.getChildChapters();
                // Only exactly one real child is followed. With zero or several children the given
                // chapter is returned.
                if (!children.isEmpty() && children.size() == 1) {
                    ServerSideChapter child = children.get(0);
                    if (child.getItemType() == ListItemType.EssentialsTextItem ||
                            child.getItemType() == ListItemType.WebViewItem) {
                        targetChapter = child;
                    } else {
                        targetChapter = getSingleChildChapter(child);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return targetChapter;
    }

    private Intent getIntentForChapterClick(ServerSideChapter closestChapter, ServerSideChapter originalChapter,
                                              SscDisplayItem selectedItem) {
        Intent newIntent = null;

        final List<Fact> facts = getLocationFacts().get(closestChapter.getLocationId(), Collections.<Fact>emptyList());
        final int index = CollectionUtils.indexOfFirst(facts, new Predicate<Fact>() {
            @Override
            public boolean apply(Fact candidate) {
                return candidate.getTypeEnum() == FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS;
            }
        });

        // Checked first: a chapter with virtual chapter type facts always opens the virtual grid,
        // whatever else it is.
        if (index != -1) {
            newIntent = VirtualChapterGridActivity.newIntent(getGuide(), closestChapter, mParentChapter, getSscPath(), getActivity());
            ActivityHelper.addPrimaryColorToIntent(selectedItem.getPrimaryColor(), newIntent);
        } else if (closestChapter.isNearMeNow()) {
            if (!checkUserLocation()) {
                // If user location data isn't available for now, return NO_ACTION_INTENT in order to do nothing when the intent is checked.
                newIntent = NO_ACTION_INTENT;
            } else {
                newIntent = newNearMeNowIntent();
            }
        } else if (closestChapter.isFlights()) {
            if (mFlightBookingInfo == null) {
                // Until the flight info has loaded, the flights chapter has no target, and the
                // caller shows the unknown-type message.
                newIntent = null;
            } else {
                newIntent = FlightBookingActivity.newIntent(closestChapter, mFlightBookingInfo, getActivity());
                ActivityHelper.addPrimaryColorToIntent(selectedItem.getPrimaryColor(), newIntent);
            }
        } else {
            TourEventLabel tourEventLabel = null;

            if (selectedItem instanceof SscTourItem) {
                SscTourContainer container = (SscTourContainer) ((SscTourItem) selectedItem).getChapter();

                // Analytics logic
                if (mParentChapter != null && mParentChapter.isTravelDealsChapter()) {
                    AnalyticsManager.getInstance().logTravelDealBookingClicked(mGuide, closestChapter);
                } else {
                    String launchedFromActivityName = getLaunchedFromActivityName();

                    // Compares class names exactly, so the related-tours and search labels only
                    // apply to those classes themselves and not to their subclasses.
                    if (RelatedToursListFragment.class.getName().equals(getClass().getName())) {
                        tourEventLabel = TourEventLabel.RelatedTours;
                    } else if (container.isRelatedTour()) {
                        tourEventLabel = TourEventLabel.SSCBestTour;
                    } else if (PlaceDetailActivity.class.getName().equals(launchedFromActivityName)) {
                        tourEventLabel = TourEventLabel.POIDetail_GuidedTours;
                    } else if (TopLevelGuidePoiSearchFragment.class.getName().equals(getClass().getName())) {
                        tourEventLabel = TourEventLabel.SearchGuidedTour;
                    } else {
                        tourEventLabel = TourEventLabel.GuidedTours;
                    }

                    AnalyticsManager.getInstance().logTourBookingClicked(tourEventLabel, mGuide, container.getTour());
                }

                // Check for related tour
                if (container.isRelatedTour()) {
                    // Related tours are opened externally using their booking url
                    if(!isInternetConnectionAvailable(getString(R.string.common_network_error))){
                        //noinspection UnnecessaryReturnStatement
                        return null;
                    }
                    
                    newIntent = ActivityHelper.createExternalUrlIntent(
                            ToursFilteringFragment.formatTourBookingUrl(container.getTour().getUrl(),
                                    tourEventLabel, getActivity(), getLanguage()));

                    // Related tours leave the app for their booking URL and skip the chapter-type
                    // checks below.
                    return newIntent;
                }
            }


            if (closestChapter.isGuidedToursChapter() || closestChapter.isTravelDealsChapter() ||
                    closestChapter.isInMasterCardPricelessCityChapter()) {
                // Launch grid displaying all child items
                newIntent = ToursGridActivity.newIntent(mGuide, closestChapter, getActivity(), getIntentSscPath());
                ActivityHelper.addPrimaryColorToIntent(selectedItem.getPrimaryColor(), newIntent);
            } else if (closestChapter.hasChildPois()) {
                newIntent = PoiGridActivity.newIntent(getGuide(), closestChapter, getIntentSscPath(), getActivity());
                ActivityHelper.addPrimaryColorToIntent(selectedItem.getPrimaryColor(), newIntent);
            } else if (closestChapter.isGuidedTour() ||
                    closestChapter.getItemType() == ListItemType.WebViewItem) {
                newIntent = new Intent(getApplicationContext(), LocationChapterActivity.class);

                // Loaded guide chapter click
                final String chapterWasOpenedFrom = originalChapter.getCommonName();

                if (!TextUtils.isEmpty(chapterWasOpenedFrom)) {
                    AnalyticsManager.getInstance().logScreenView(new DynamicScreenView(chapterWasOpenedFrom),
                            getActivity());
                }

                Chapter tappedChapterContent = null;

                try {
                    tappedChapterContent = closestChapter.getChapter(closestChapter.getLanguage(), 1);
                    String chapterUrl = tappedChapterContent.getUrl();
                    // Online chapters with a URL open in an external viewer. When the tap came
                    // from a tour item, the URL gets the tour tracking label.
                    if (chapterUrl != null && getNetworkManager().isActiveNetworkConnected()) {
                        newIntent = new Intent(Intent.ACTION_VIEW);

                        // tourEventLabel is set only for tour items whose parent is not a travel
                        // deals chapter.
                        if (tourEventLabel != null) {
                            chapterUrl = ToursFilteringFragment.formatTourBookingUrl(chapterUrl,
                                    tourEventLabel, getActivity(), getLanguage());
                        }

                        newIntent.setData(Uri.parse(chapterUrl));

                        return newIntent;
                    }

                    // Pass chapter object implicitly in intent
                    newIntent.putExtra("LocationChapterActivity_Chapter", tappedChapterContent);
                } catch (SQLException e) {
                    e.printStackTrace();
                    showGenericErrorToast();
                    return NO_ACTION_INTENT;
                }

                newIntent.putExtra("LocationChapterActivity_B64_Deflate", true);
                ActivityHelper.addPrimaryColorToIntent(selectedItem.getPrimaryColor(), newIntent);
            } else if (closestChapter.getItemType() == ListItemType.GalleryParentItem ||
                    closestChapter.getItemType() == ListItemType.GalleryItem) {
                newIntent = new Intent(getApplicationContext(),
                        ServerSideChapterGalleryActivity.class);
                newIntent.putExtra("SSC_Gallery__ParentChapter", closestChapter);
            } else {
                final ServerSideChapter singleChildChapter = getSingleChildChapter(closestChapter);

                final SscVisualIdentityManager visualIdentityManager =
                        SscVisualIdentityManager.getInstance();
                SscVisualIdentity visualIdentity = visualIdentityManager.getIdentity(
                        closestChapter.getLocationId(), closestChapter.getIconId(), closestChapter.getGuideId());

                // TextItem Layout
                if (closestChapter.getItemType() == ListItemType.EssentialsTextItem || (singleChildChapter != null &&
                        singleChildChapter.getItemType() == ListItemType.EssentialsTextItem &&
                        closestChapter.getItemType() == ListItemType.EssentialsQuestionsItem &&
                        !visualIdentity.hasIcon())) {

                    // If the parent chapter doesn't have an icon, the text item is taken to create the essentials text intent.
                    if (singleChildChapter != null &&
                            singleChildChapter.getItemType() == ListItemType.EssentialsTextItem &&
                            closestChapter.getItemType() == ListItemType.EssentialsQuestionsItem &&
                            !visualIdentity.hasIcon()) {
                        closestChapter = singleChildChapter;
                    }
                    newIntent = new Intent(getApplicationContext(), EssentialsWebViewActivity.class);

                    final String title;
                    // The title falls back from this chapter to the original chapter and then to
                    // the display item.
                    if (!TextUtils.isEmpty(closestChapter.getTitle())) {
                        title = closestChapter.getTitle();
                    } else if (!TextUtils.isEmpty(originalChapter.getTitle())) {
                        title = originalChapter.getTitle();
                    } else {
                        title = selectedItem.getTitle();
                    }
                    newIntent.putExtra("webview_title", TextUtils.isEmpty(title) ? selectedItem.getTitle() : title);

                    String description = null;
                    try {
                        description = closestChapter.getTexts(closestChapter.getLanguage()).getDescription();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }

                    newIntent.putExtra("webview_content", description);
                    newIntent.putExtra("CHAPTER", closestChapter);

                    ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), newIntent);
                } else if (closestChapter.getPossibleChildCount() > 0) {
                    newIntent = SscActivity.newIntent(mGuide, closestChapter, getIntentSscPath(), getActivity());
                    ActivityHelper.addPrimaryColorToIntent(selectedItem.getPrimaryColor(), newIntent);
                }
            }
        }

        return newIntent;
    }

    public void onNonChapterSscDisplayItemClick(SscDisplayItem displayItem) {
        if (displayItem instanceof SscUpgradeItem) {
            startActivity(PurchaseActivity.newPurchaseIntent(mGuide, PurchaseSource.GUIDE_UPGRADE, getActivity()));
        } else if (displayItem instanceof SscTripPlannerItem) {
            AnalyticsManager.getInstance().logChapterClicked("Trip planner", 0, mParentChapter.getGuideId());

            Intent newIntent = TripPlannerStartActivity.newIntent(mGuide, getActivity());
            ActivityHelper.addPrimaryColorToIntent(displayItem.getPrimaryColor(), newIntent);

            startActivity(newIntent);
        } else if (displayItem instanceof SscGuideDownloadStatusItem) {
            AnalyticsManager.getInstance().logGuideDownloadStatusIndicatorClicked(mGuide);

            // Purchased guides open the download screen. Others open the purchase screen.
            Intent intent = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) ?
                    GuideDownloadActivity.newIntent(getGuide(), getActivity()) :
                    PurchaseActivity.newPurchaseIntent(mGuide, PurchaseSource.GUIDE_UPGRADE, getActivity());
            startActivity(intent);
        } else {
            showUnknownItemTypeMessage();
        }
    }

    private Intent newNearMeNowIntent() {
        // Create map intent
        Intent scrollToLocationIntent = new Intent(getActivity(), MapActivity.class);
        scrollToLocationIntent.putExtra("current_guide", getGuide());

        // Configure map to scroll to user location automatically
        scrollToLocationIntent.putExtra("center_on_user_on_open", true);
        return scrollToLocationIntent;
    }

    protected void showUnknownItemTypeMessage() {
        Toast.makeText(getActivity(), R.string.ssc_unknown_chapter_type_toast, Toast.LENGTH_LONG).show();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_ssc_grid;
    }

    private void setupViewsPreLoading() {
        if (mRecyclerView == null || mLoadingIndicator == null || mEmptyMessage == null) {
            // These views haven't been initialized yet -- skip processing
            return;
        }

        // Make sure that the empty message is always invisible
        mEmptyMessage.setVisibility(View.GONE);

        // First load shows the full-screen indicator. A reset reload after that shows the
        // pull-to-refresh spinner. Lazy loads show neither and rely on the loading row at the end
        // of the list.
        if (!isInitialLoadingCompleted()) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        } else {
            // Activate pull-to-refresh indicator if available
            if (getLazyLoadCount() == 0) {
                mRecyclerView.stopScroll();
                mSwipeRefreshLayout.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Handles view state after child chapter loading (including post-processing) completes:
     * hides the loading indicators and shows the empty message if there are no items.
     */
    private void setupViewsPostLoading() {
        if (mRecyclerView == null || mLoadingIndicator == null || mEmptyMessage == null) {
            // These views haven't been initialized yet -- skip processing
            return;
        }

        String emptyMessage = onGetEmptyMessage();
        mEmptyMessage.setText(emptyMessage);
        mLoadingIndicator.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        // Subclasses can hide the empty message by returning an empty string.
        if (isDataListEmpty() && !emptyMessage.isEmpty()) {
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    private boolean checkUserLocation() {
        boolean locationDataAvailable = true;
        if (!mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION,
                getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown), this)) {
            locationDataAvailable = false;
        } else {
            LocationManager manager = LocationManager.getInstance();
            android.location.Location lastKnownLocation = manager.getLastKnownLocation();
            AlertDialogFragment newDialog = null;

            if (lastKnownLocation == null &&
                    !manager.areLocationServicesEnabled()) {
                newDialog = getDialogManager().buildInfo(getString(R.string.dialog_info_title),
                        getString(R.string.near_me_now_prompt_location_unavailable));
            } else if (lastKnownLocation != null &&
                    lastKnownLocation.distanceTo(mGuide.getAndroidLocation()) > 40000f) {
                newDialog = getDialogManager().buildInfo(getString(R.string.dialog_info_title),
                        getString(R.string.near_me_now_prompt_far_from_guide));
            }

            if (newDialog != null) {
                // The map still opens once the dialog is closed. Returning false keeps the caller
                // from opening it at the same time.
                getDialogManager().show(newDialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startActivity(newNearMeNowIntent());
                    }
                });

                locationDataAvailable = false;
            }
        }
        return locationDataAvailable;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.PermissionCheckResult permissionResult = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        if (permissionResult.isValid()) {
            boolean granted = permissionResult.isGranted();

            if (granted) {
                // Try to get the last known location
                LocationManager.getInstance().getLastKnownLocation();

                // Restart flow once the location has been fetched or informed the user if it's
                // impossible to do so
                int nearMeNowIndex = CollectionUtils.indexOfFirst(mAdapter.getDataSource(), new Predicate<SscDisplayItem>() {
                    @Override
                    public boolean apply(SscDisplayItem candidate) {
                        ServerSideChapter chapter = candidate.getChapter();
                        return chapter != null && chapter.isNearMeNow();
                    }
                });

                // Replays the tap on the near-me-now item, now that permission has been granted.
                onItemPrimaryAction(nearMeNowIndex);
            }

            // Don't track requests that were denied without the user being asked
            if (granted || permissionResult.isPermissionRationaleShown() || !permissionResult.isDontAskAgainChecked()) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "NEAR_ME_NOW", "START", granted);
            }
        }
    }

    /**
     * Returns whether the data list is considered empty. Subclasses may override this method.
     *
     * @return true if the list is considered empty, false otherwise
     */
    protected boolean isDataListEmpty() {
        return mAdapter.isEmpty();
    }

    /**
     * @return whether the map action should be displayed or not
     */
    protected boolean showMapAction() {
        return false;
    }

    public SscGridAdapter getAdapter() {
        return mAdapter;
    }

    protected RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    protected final int getMaxSpanCount() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        // Layout managers without columns count as a single span.
        return ((lm instanceof GridLayoutManager) ? ((GridLayoutManager) lm).getSpanCount() :
                ((lm instanceof StaggeredGridLayoutManager) ? ((StaggeredGridLayoutManager) lm).getSpanCount() :
                        1)
        );
    }

    protected final List<ServerSideChapter> getChildChapters() {
        return Collections.unmodifiableList(mChildChapters);
    }

    protected final List<ServerSideChapter> getChildPois() {
        return CollectionUtils.filter(mChildChapters, new Predicate<ServerSideChapter>() {
            @Override
            public boolean apply(ServerSideChapter candidate) {
                return candidate.isPoi();
            }
        });
    }

    protected final List<SscDisplayItem> getGridDisplayItems() {
        return Collections.unmodifiableList(mAdapter.getDataSource());
    }

    protected final ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    protected final Guide getGuide() {
        return mGuide;
    }

    /**
     * Starts the task for loading and post-processing the child chapters in an asynchronous manner.
     *
     * @param resetState Whether all fragment state directly related to the loaded chapters is reset
     *                   before starting the loading. Generally, this parameter should be set to
     *                   {@code true}, except for lazy loading, where the already loaded
     *                   {@link #mChildChapters}, etc. are kept.
     */
    protected void startChapterLoading(boolean resetState) {
        if (resetState) {
            // A reset starts the batches again at offset 0 and allows lazy loading again.
            mLazyLoadCount = 0;
            mReachedLazyLoadLimit = false;

            mChildChapters.clear();
            mLocationFacts.clear();
            // Scroll to front of child chapters if we reloaded them
            mRecyclerView.scrollToPosition(0);
        }

        // If a load is still running, no second task is started. A reset still clears the chapters
        // collected so far.
        if (mLoadChaptersTask == null || mLoadChaptersTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadChaptersTask = new LoadChildChaptersTask();
            mLoadChaptersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void cancelChapterLoading() {
        if (mLoadChaptersTask != null) {
            mLoadChaptersTask.cancel(true);
            mLoadChaptersTask = null;
        }
    }

    /**
     * Queries or otherwise obtains the child chapters for the parent chapter. This method is
     * invoked on a separate thread by the {@link LoadChildChaptersTask}.
     *
     * @param initialLoading {@code true} if this is the initial loading of the child chapters
     * @param limit     the limit for the number of items/rows that the query should produce.
     * @param offset    the offset into the result set for the query
     * @return the non-null list of the child chapter models
     */
    @NonNull
    protected List<ServerSideChapter> onLoadChildChapters(boolean initialLoading, long limit, long offset) {
        List<ServerSideChapter> results;

        // All children are returned by the first batch, so later batches have nothing left
        if (offset > 0) {
            return Collections.emptyList();
        }

        try {
            results = mParentChapter.getChildChapters();
        } catch (SQLException e) {
            e.printStackTrace();

            results = Collections.emptyList();
        }

        return results;
    }

    protected final String getSscPath() {
        return mSscPath;
    }

    /**
     * Returns the SSC path which should be passed to the intents that are invoked to open chapters
     * from this fragment.
     */
    protected String getIntentSscPath() {
        return mSscPath;
    }

    /**
     * Returns whether {@link #mParentChapter} should be appended to the SSC path automatically or
     * manually using {@link #appendToPath(Location)}. By default, it is added automatically.
     *
     * @return whether to add the parent chapter to the SSC path automatically.
     */
    protected boolean includeInPath() {
        return true;
    }

    /**
     * Allows subclasses to perform on-the-spot manipulation of the given list of child chapters
     * immediately after it was loaded or supplemented using
     * {@link #onLoadChildChapters(boolean, long, long)}. This method will be executed on a
     * background thread.
     *
     * @param parentChapter the parent chapter
     * @param results       the list of loaded or created child chapters
     */
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> results) {
        reorderEssentialsIntroduction(parentChapter, results);
        appendBestsellerTours(results);
        removeUnknownAndBlacklistedItems(results);
    }

    private void reorderEssentialsIntroduction(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters) {
        if (parentChapter.isEssentialsQuestion()) {
            // Only for essentials question parents: the introduction chapter is moved to the top.
            for (int i = 1; i < childChapters.size(); i++) {
                final ServerSideChapter child = childChapters.get(i);
                if (child.isIntroductionChapter() || child.isTripIntroductionChapter()) {
                    childChapters.remove(i);
                    childChapters.add(0, child);
                    break;
                }
            }
        }
    }

    private void reorderEssentialsTextItems(ServerSideChapter parentChapter, List<SscDisplayItem> displayItems) {
        if (parentChapter.isEssentialsQuestion()) {
            // Only for essentials question parents: text items are moved to the front.
            Collections.sort(displayItems, new DisplayItemComparator());
        }
    }

    /**
     * Set once a batch comes back short or empty. Only startChapterLoading(true) clears it.
     */
    private boolean mReachedLazyLoadLimit;

    @Override
    public void onScroll(RecyclerView recyclerView, float dx, float dy) {
        // Lazy loading starts when the last attached item is the last adapter item, that is, the
        // list is scrolled to its end.
        if (!isChildChapterLoadingInProgress()) {
            if (!mReachedLazyLoadLimit) {
                final RecyclerView.ViewHolder last =
                        mRecyclerView.findContainingViewHolder(mRecyclerView.getLayoutManager().getChildAt(mRecyclerView.getLayoutManager().getChildCount() - 1));
                if (!isChildChapterLoadingInProgress() && last != null && last.getAdapterPosition() == this.mAdapter.getItemCount() - 1) {
                    startChapterLoading(false);
                }
            }
        }
    }

    private void removeUnknownAndBlacklistedItems(List<ServerSideChapter> serverSideChapters) {
        final ServerConfig config = AppState.getInstance().getServerConfig();

        for (Iterator<ServerSideChapter> i = serverSideChapters.iterator(); i.hasNext(); ) {
            ServerSideChapter chapter = i.next();
            if (config.isChapterBlacklisted(chapter.getLocationId())) {
                TwLog.w(getClass(), "Hiding blacklisted chapter: " + chapter.getTitle());
                i.remove();
            } else if (chapter.getItemType() == ListItemType.UNKNOWN) {
                TwLog.w(getClass(), "Hiding chapter of unknown ListItemType: " + chapter.getTitle());
                i.remove();
            } else if (chapter.isStub() && !isStubHandled(chapter)) {
                TwLog.w(getClass(), "Hiding unhandled chapter of type STUB: " + chapter.getTitle());
                i.remove();
            }
        }
    }

    protected boolean isStubHandled(ServerSideChapter chapter) {
        if (chapter.isFlights()) {
            // Side effect that showFlights depends on. An override that does not call this method
            // leaves flight loading off.
            hasFlights = true;
        }

        // Stubs of any other kind are dropped by removeUnknownAndBlacklistedItems.
        return chapter.isAustrianAirlinesChapter() ||
                chapter.isNearMeNow() ||
                chapter.isFlights() ||
                chapter.isMasterCardPricelessCityChapter() ||
                chapter.isMasterCardAustriaChapter() ||
                chapter.hasFact(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS);
    }

    private void appendAccommodationBookingForm(List<SscDisplayItem> displayItems) {
        // Add a hotel accommodation form if at least half of the items are accommodation POIs
        if ((getLazyLoadCount() <= 0 || displayItems.size() >= mAdapter.getDataSource().size()) &&
                showAccommodationBookingForm()) {
            int accommodationCount = 0;
            int itemCount = 0;
            for (SscDisplayItem displayItem : displayItems) {
                // If there was a booking form previously, don't append another one
                if (displayItem instanceof SscAccommodationBookingFormItem) {
                    // At most one booking form per list. This guard lets onLocationDetailsLoaded
                    // call the method again safely.
                    return;
                }

                ServerSideChapter chapter = displayItem.getChapter();

                if (chapter != null && chapter.isPoi() && chapter.isAccommodation()) {
                    accommodationCount++;
                }
                itemCount++;
            }

            // The form appears only if at least half of the items are accommodation POIs. For
            // example, 5 of 10 qualifies and 4 of 10 does not. An empty list never qualifies.
            if (itemCount != 0 && accommodationCount * 2 >= itemCount) {
                // Requests hotel data on the next details fetch, because the flag set is passed to
                // every new LocationDetailsLoadingHelper.
                mLocationDetailsFlags.add(LocationDetailsRequest.Flag.FORCE_HOTELS);

                LocationDetails details = getLocationDetails();

                if (details != null && details.getAccommodationBookingProvider() != AccommodationBookingProvider.NONE) {
                    SscAccommodationBookingFormItem sscAccommodationBookingItem = new SscAccommodationBookingFormItem(
                            details.getAccommodationBookingProvider(), details.getAccommodationBookingFromPrice(),
                            mGuide.getGuideId(),
                            details.getAccommodationBookingCurrencyCode(),
                            details.getAccommodationBookingUrl(), mAccommodationBookingFormCheckInDate,
                            mAccommodationBookingFormCheckOutDate);

                    int pos;

                    // Place a full-width form at the top
                    if (sscAccommodationBookingItem.getSpanCount(getMaxSpanCount()) == getMaxSpanCount()) {
                        pos = 0;
                    } else {
                        // Otherwise place it at the first single-span item
                        pos = CollectionUtils.indexOfFirst(displayItems, new Predicate<SscDisplayItem>() {
                            @Override
                            public boolean apply(SscDisplayItem candidate) {
                                return candidate.getSpanCount(getMaxSpanCount()) == 1;
                            }
                        });
                    }

                    displayItems.add(pos, sscAccommodationBookingItem);
                } else if (details != null && details.getAccommodationBookingProvider() == AccommodationBookingProvider.NONE && !locationDetailsRefetched) {
                    locationDetailsRefetched = true;
                    mLocationDetails = null;
                    mLocationDetailsLoadingHelper = null;
                }
            }
        }
    }

    private void appendBestsellerTours(List<ServerSideChapter> serverSideChapters) {
        if (mLocationDetails != null && DataController.getInstance().getUserSharedPreferences().areTourRecommendationsEnabled() && showBestSellerTours()) {
            List<Tour> tours = mLocationDetails.getTours();
            final int tourSize = tours.size();
            if (tourSize != 0) {
                int offset = mLocationDetails.getDisplayOffset() == null ? TOUR_DEFAULT_OFFSET : mLocationDetails.getDisplayOffset();
                int repeat = mLocationDetails.getDisplayRepeatRate() == null ? TOUR_DEFAULT_REPEAT_RATE : mLocationDetails.getDisplayRepeatRate();

                int previousSize = mChildChapters.size();
                int currentSize = serverSideChapters.size();

                // Scans the chapters of earlier batches for tour containers. Slot 0 ends up
                // holding the index of the last tour and slot 1 the number of tours. This only
                // works because it runs before the current batch is added to mChildChapters.
                int[] indexAndCount = CollectionUtils.foldIndexed(mChildChapters, new int[]{0, 0},
                        new IndexedAccumulator<ServerSideChapter, int[]>() {
                            @Override
                            public int[] apply(int i, ServerSideChapter candidate, int[] indexAndCount) {
                                if (candidate instanceof SscTourContainer) {
                                    indexAndCount[0] = i;
                                    indexAndCount[1]++;
                                }

                                return indexAndCount;
                            }
                        });

                // Tours already inserted in earlier batches are skipped, so each tour appears at
                // most once over all lazy batches.
                int existingToursCount = indexAndCount[1];
                if (previousSize != 0) {
                    int lastIndexOfTour = indexAndCount[0];
                    // Continue the repeat pattern from the last tour of the previous batches
                    offset = repeat - (previousSize - lastIndexOfTour);
                }

                // Inserts tours not shown yet, every repeat positions, while the insert point is
                // still within the list. Each insert grows the list by one, so currentSize grows
                // with it. Example with the defaults and 36 new chapters: tours go to 2, 13, 24
                // and 35, the size becomes 40, the next offset of 46 is past the end, and the loop
                // stops after 4 tours. It also stops when the tour list runs out.
                for (int i = existingToursCount; i < tourSize && offset <= currentSize; i++, currentSize++) {
                    SscTourContainer sscTourContainer = new SscTourContainer(tours.get(i));
                    serverSideChapters.add(offset, sscTourContainer);
                    offset += repeat;
                }
            }
        }
    }

    /**
     * @return whether best seller tours should be shown for this list.
     * @see #appendBestsellerTours(java.util.List)
     */
    protected boolean showBestSellerTours() {
        return true;
    }

    /**
     * @return whether the accommodation booking form should be shown for this list.
     * @see #appendAccommodationBookingForm(java.util.List)
     */
    protected boolean showAccommodationBookingForm() {
        return true;
    }

    protected boolean showLimitedPlaceDetail() {
        return false;
    }

    /**
     * Creates the list of {@link SscDisplayItem grid items} for the given child chapters.
     * This method is executed on a background thread.
     * @param parentChapter the parent chapter
     * @param results the loaded or created child chapters
     * @param primaryColor the primary color to be used for the grids items
     * @return A non-null list of SscDisplayItem which are added to the grids list of displayed items.
     */
    @NonNull
    protected List<SscDisplayItem> onCreateDisplayItems(ServerSideChapter parentChapter, List<ServerSideChapter> results, int primaryColor) {
        return SscDisplayItemFactory.makeDisplayItems(parentChapter, getSscPath(), results, primaryColor, mLocationFacts);
    }

    /**
     * Allows subclasses to perform on-the-spot manipulation of the given list of display items
     * immediately after it was created from the child chapters using
     * {@link #onCreateDisplayItems(com.garsavex.models.ServerSideChapter, List, int)}. This method will be executed
     * on a background thread.
     *
     * @param displayItems the list of loaded or created display items
     */
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
        reorderEssentialsTextItems(getParentChapter(), displayItems);
        appendAccommodationBookingForm(displayItems);

        // Append native ads and upgrade items for guides that haven't been purchased
        final Guide guide = mGuide;

        // Ads and upgrade items are only mixed in when the guide is not purchased by the signed-in
        // user.
        if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
            // Keep track of the preceding span count not including section titles, etc.
            int precedingSpanCount = 0;
            int itemCount = 0;
            // Keep track of the preceding non-header item count
            int nonHeaderItemCount = 0;
            int maxSpanCount = getMaxSpanCount();

            // Span count after the last added native ad
            int lastAdPos = 0;
            final int nativeAdSpanCount = newNativeAd().getSpanCount(maxSpanCount);
            final int upgradeItemSpanCount = new SscUpgradeItem(getGuide()).getSpanCount(maxSpanCount);

            // Try to place the first ad at this position
            int preferredFirstPosition = 2 * maxSpanCount + 1;

            // Later ads need at least this many spans since the last ad. With 2 columns that is 8
            // spans, about four rows.
            int minimumPositionDistance = maxSpanCount * 4;

            // iter.add places new items right after the current one. next() never returns them, so
            // inserted ads and upgrade items are not counted again as display items.
            for (ListIterator<SscDisplayItem> iter = displayItems.listIterator(); iter.hasNext(); ) {
                itemCount++;
                SscDisplayItem displayItem = iter.next();

                // Headers do not take part in the grid spacing math, except essentials text items,
                // which are counted like normal items.
                if (!displayItem.isHeader() || displayItem instanceof SscEssentialsTextItem) {
                    precedingSpanCount += displayItem.getSpanCount(maxSpanCount);
                }

                if (mNativeAdsEnabled && (!displayItem.isHeader() || displayItem instanceof SscEssentialsTextItem)) {
                    // The first ad is placed only when the running span count lands exactly on the
                    // slot before preferredFirstPosition. If a wide item jumps past it, the first
                    // ad comes from the distance rule below instead, measured from 0.
                    if (lastAdPos == 0 && precedingSpanCount + 1 == preferredFirstPosition) {
                        // Place the first ad at the preferred position
                        SscDisplayItem nativeAdItem = newNativeAd();

                        iter.add(nativeAdItem);
                        precedingSpanCount += nativeAdSpanCount;
                        lastAdPos = precedingSpanCount;
                    } else if ((precedingSpanCount / maxSpanCount == (precedingSpanCount + nativeAdSpanCount) / maxSpanCount
                            // The last centered ad should be added even if no new row is started
                            || (nativeAdSpanCount == maxSpanCount && ((precedingSpanCount + nativeAdSpanCount) % maxSpanCount) == 0))
                            && precedingSpanCount - lastAdPos >= minimumPositionDistance) {
                        SscDisplayItem nativeAdItem = newNativeAd();

                        iter.add(nativeAdItem);
                        precedingSpanCount += nativeAdSpanCount;
                        lastAdPos = precedingSpanCount;
                    }
                }

                if (!displayItem.isHeader()) {
                    nonHeaderItemCount++;

                    // One upgrade item after every mUpgradeItemFrequency non-header items. Items
                    // inserted here do not count towards that number.
                    if (nonHeaderItemCount % mUpgradeItemFrequency == 0) {
                        SscUpgradeItem upgradeItem = new SscUpgradeItem(mGuide);
                        iter.add(upgradeItem);

                        precedingSpanCount += upgradeItemSpanCount;
                    }
                }
            }

            // If upgrade items haven't been appended yet, and there are items in the list, append upgrade item
            if (itemCount > 0 && nonHeaderItemCount < mUpgradeItemFrequency) {
                displayItems.add(new SscUpgradeItem(mGuide));
            }
        }
    }

    /**
     * Subclasses should return whether a loading indicator should be displayed for lazy loading sublists.
     */
    protected boolean showLazyLoadingIndicator() {
        // Default is false. Subclasses that return true ask for a loading row at the end of lazily
        // loaded sublists.
        return false;
    }

    private SscDisplayItem newNativeAd() {
        if (SscNativeAdSingleSpanCardItem.canFit(mRecyclerView, R.dimen.grid_view_item_divider, false)) {
            return new SscNativeAdSingleSpanCardItem(getParentChapter());
        } else if (SscNativeAdDoubleSpanCardItem.canFit(mRecyclerView, R.dimen.grid_view_item_divider, false)) {
            return new SscNativeAdDoubleSpanCardItem(getParentChapter());
        } else {
            return new SscNativeAdBannerItem(getParentChapter());
        }
    }

    protected void onChildChaptersLoadingCompleted(boolean initialLoading) {
        if (mParentChapter != null) {
            TwLog.i(getClass(), "Chapter loading for chapter " + mParentChapter.getTitle() + " completed in " + (System.nanoTime() - mChapterLoadingStart) + " ns.");
        }

        // Partner chapters never request location details, so they get no tours and no booking
        // form from them.
        if ((showBestSellerTours() || showAccommodationBookingForm()) && !isPartnerChapter()) {
            loadLocationDetails();
        }
        // Load flight booking information, if applicable
        if (showFlights() && mFlightBookingInfo == null) {
            loadFlightBookingInfo(getFlightBookingLocationId());
        }
    }

    private boolean isPartnerChapter() {
        return mParentChapter.isMasterCardPricelessCityChapter() ||
                mParentChapter.isInMasterCardPricelessCityChapter();
    }

    protected boolean showFlights() {
        boolean showFlights = false;
        if (hasFlights) {
            ServerConfig serverConfig = AppState.getInstance().getServerConfig();
            int locationId = getFlightBookingLocationId();
            // Flight booking needs a server config that enables it. The blacklist check only
            // applies when a config exists.
            boolean isAllowedGlobally = serverConfig != null && serverConfig.isFlightBookingEnabled();
            boolean isAllowedLocally = serverConfig == null || !serverConfig.isFlightBookingBlacklisted(locationId);
            if (!isAllowedGlobally) {
                TwLog.i(getClass(), "Flight booking has been disabled globally server side!");
            } else if (!isAllowedLocally) {
                TwLog.i(getClass(), "Flight booking has been disabled server side for location ID: " + locationId);
            } else {
                showFlights = true;
            }
        }
        return showFlights;
    }

    private int getFlightBookingLocationId() {
        Integer locId;
        // Takes the last destination in the path, or the parent chapter. If that is not a POI, it
        // tries the current and parent view ids, and then falls back to the guide's location.
        LocationPath path = LocationPath.ofSingle(getIntentSscPath());
        locId = path.getLastDestinationElement();
        locId = locId != null ? locId : mParentChapter.getLocationId();
        locId = Location.isPoi(locId) ? locId : mParentChapter.getCurrentViewId();
        locId = Location.isPoi(locId) ? locId : mParentChapter.getParentViewId();
        locId = Location.isPoi(locId) ? locId : mGuide.getLocationId();
        return locId;
    }

    /**
     * @return the text to display if there are no data items available
     */
    protected String onGetEmptyMessage() {
        return getString(R.string.results_empty_default_message);
    }

    protected final void addFixedHeader(View v) {
        if (mFixedHeaderContainer == null) {
            TwLog.w(getClass(), "addFixedHeader called in layout where no header container exists!");
        } else {
            mFixedHeaderContainer.addView(v);
            // The short delay lets the added header be measured before the margin is computed.
            mFixedHeaderContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        updateFixedHeaderMargin();
                    }
                }
            }, 100);
        }
    }

    protected final void removeFixedHeader(View v) {
        if (mFixedHeaderContainer == null) {
            TwLog.w(getClass(), "removeFixedHeader called in layout where no header container exists!");
        } else {
            mFixedHeaderContainer.removeView(v);
            mFixedHeaderContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        updateFixedHeaderMargin();
                    }
                }
            }, 100);
        }
    }

    protected final void updateFixedHeaderMargin() {
        if (mFixedHeaderContainer == null) {
            TwLog.w(getClass(), "updateFixedHeaderMargin called in layout where no header container exists!");
        } else {
            int measuredHeight = 0;
            int childCount = mFixedHeaderContainer.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = mFixedHeaderContainer.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    measuredHeight += child.getMeasuredHeight();
                }
            }

            if (childCount == 0 || measuredHeight == 0) {
                measuredHeight = 0;
            }

            // Top padding equal to the visible header heights keeps the list content below the
            // fixed headers.
            mRecyclerView.setPadding(0, measuredHeight, 0, 0);
            if (measuredHeight != 0) {
                // Account for the padding that shifts the initial grid item down
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(0);

                        if (holder != null) {
                            Rect itemRect = new Rect();
                            // Check if multiple pixels of the first grid items are visible
                            holder.itemView.getGlobalVisibleRect(itemRect);
                            // If at least a quarter of the first item is visible, the list snaps
                            // back to the top. For example, 100 px of a 400 px item is enough.
                            // Otherwise the new padding would leave that item half hidden.
                            if (itemRect.height() >= holder.itemView.getMeasuredHeight() / 4f) {
                                mRecyclerView.scrollToPosition(0);
                            }
                        }
                    }
                });
            }
        }
    }

    private class LoadChildChaptersTask extends AsyncTask<Void, Void, Void> {
        private boolean isGuideRestricted;
        private boolean incrementLazyLoadCount = false;
        private List<SscDisplayItem> displayItems;

        LoadChildChaptersTask() {
            // Keep current display items here to reduce potential race conditions
            displayItems = new ArrayList<>(mAdapter.getDataSource());
        }

        @Override
        protected void onPreExecute() {
            setupViewsPreLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mChapterLoadingStart = System.nanoTime();

            final Guide guide = mGuide;
            long start = mChapterLoadingStart;

            onLoadingStarted(!isInitialLoadingCompleted());
            // Each batch asks for LAZY_LOAD_OFFSET_BATCH_SIZE items at an offset that grows with
            // the number of completed full batches. For example, after 2 full batches the offset
            // is 72. An implementation that returns exactly that many items is asked for another
            // batch on the next scroll to the end.
            List<ServerSideChapter> childChapters = onLoadChildChapters(!isInitialLoadingCompleted(), LAZY_LOAD_OFFSET_BATCH_SIZE, mLazyLoadCount * LAZY_LOAD_OFFSET_BATCH_SIZE);

            // Only a full batch counts as possibly having more data. Any shorter or empty result
            // ends lazy loading until startChapterLoading(true) resets the flag.
            if (childChapters.isEmpty() || childChapters.size() != LAZY_LOAD_OFFSET_BATCH_SIZE) {
                // An incomplete batch means that there is nothing left to load
                mReachedLazyLoadLimit = true;

                // An empty lazy loading batch only removes the loading indicator
                if (mLazyLoadCount > 0 && childChapters.isEmpty()) {
                    // Remove potential loading indicator
                    if (!displayItems.isEmpty() && displayItems.get(displayItems.size() - 1) instanceof SscLoadingIndicatorItem) {
                        // An empty lazy batch skips all post-processing. onPostExecute still
                        // copies this list into the adapter, so the only visible change is the
                        // removed loading row.
                        displayItems.remove(displayItems.size() - 1);
                    }

                    return null;
                }
            } else {
                // The counter itself is only raised in onPostExecute on the main thread. During
                // this background run a value of 0 still means a first or reset load.
                incrementLazyLoadCount = true;
            }

            TwLog.i(getClass(), "onLoadChildChapters finished in: " + (System.nanoTime() - start));

            start = System.nanoTime();

            // Must run before the batch is added to mChildChapters. appendBestsellerTours reads
            // mChildChapters as "earlier batches only" to continue the tour pattern.
            onPostProcessChildChapters(mParentChapter, childChapters);

            mChildChapters.addAll(childChapters);

            TwLog.i(getClass(), "onPostProcessChildChapters finished in: " + (System.nanoTime() - start));

            start = System.nanoTime();

            // Sub-classes performing their own location fact loading should add/replace the data in mLocationFacts to prevent loss of information during lazy loading
            mLocationFacts.putAll(onLoadLocationFacts(childChapters, mParentChapter, !isInitialLoadingCompleted()));

            TwLog.i(getClass(), "onLoadLocationFacts finished in: " + (System.nanoTime() - start));

            start = System.nanoTime();

            List<SscDisplayItem> newItems = onCreateDisplayItems(mParentChapter, childChapters, getPrimaryColor());

            TwLog.i(getClass(), "onCreateDisplayItems finished in: " + (System.nanoTime() - start));

            start = System.nanoTime();

            onPostProcessDisplayItems(newItems);

            TwLog.i(getClass(), "onPostProcessDisplayItems finished in: " + (System.nanoTime() - start));

            // Replace all items if this is not a lazy loading
            if (mLazyLoadCount == 0) {
                displayItems.clear();
            }

            // Remove potential loading indicator
            if (!displayItems.isEmpty() && displayItems.get(displayItems.size() - 1) instanceof SscLoadingIndicatorItem) {
                displayItems.remove(displayItems.size() - 1);
            }

            displayItems.addAll(newItems);

            if (!mReachedLazyLoadLimit) {
                // A trailing loading row shows that more items may follow. It is removed again at
                // the start of the next batch.
                displayItems.add(new SscLoadingIndicatorItem());
            }

            start = System.nanoTime();

            // A failure here throws a RuntimeException out of the background thread rather than
            // showing items with unknown restriction state.
            if (loadPreviewRestrictions()) {
                PreviewRestrictionManager mgr = PreviewRestrictionManager.getInstance();
                loadGuideRestrictionsOrThrow(guide);

                isGuideRestricted = mgr.isGuideRestricted();
            } else {
                isGuideRestricted = false;
            }

            TwLog.i(getClass(), "Preview restriction info loading finished in: " + (System.nanoTime() - start));

            start = System.nanoTime();
            for (SscDisplayItem d : displayItems) {
                d.setGuideRestricted(isGuideRestricted);
                d.setPrimaryColor(getPrimaryColor());
            }

            TwLog.i(getClass(), "Display item preview info update finished in: " + (System.nanoTime() - start));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean initialLoading = !isInitialLoadingCompleted();

            List<SscDisplayItem> sscDisplayItems = mAdapter.getDataSource();
            sscDisplayItems.clear();
            sscDisplayItems.addAll(displayItems);

            mAdapter.setGuideRestricted(isGuideRestricted);
            mAdapter.notifyDataSetChanged();
            setupViewsPostLoading();
            // Set before onChildChaptersLoadingCompleted, so code reached from there sees the list
            // as loaded.
            setInitialLoadingCompleted(true);

            // Raised only after a full batch, so the next lazy load starts at the following
            // offset. Example: after the first full batch the next query uses offset 36.
            if (incrementLazyLoadCount) {
                mLazyLoadCount++;
            }

            // May start loading location details or flight info, whose callbacks later refresh or
            // reload the list.
            onChildChaptersLoadingCompleted(initialLoading);

            // Trigger updating menu items when main thread processing finished
            if (mRecyclerView != null) {
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMenuItems();
                    }
                }, 50);
            }
        }
    }

    /**
     * Whether preview restriction information should be loaded as part of
     * the child chapter loading process.
     *
     * @return {@code true} if preview restriction information is loaded,
     * {@code false} otherwise.
     */
    protected boolean loadPreviewRestrictions() {
        return true;
    }

    @Override
    public boolean onItemPopupMenuClicked(int position, MenuItem item) {
        boolean isHandled = false;
        final SscDisplayItem displayItem = (SscDisplayItem) mAdapter.getItem(position);

        switch (item.getItemId()) {
            case R.id.action_copyright:
                if (displayItem instanceof SscDefaultItem) {
                    SscDefaultItem defaultItem = (SscDefaultItem) displayItem;
                    String copyrightInfo = defaultItem.getCopyrightInfo();
                    if (!TextUtils.isEmpty(copyrightInfo)) {
                        getDialogManager().showInfo(getString(R.string.common_copyright), copyrightInfo);
                        isHandled = true;
                    } else {
                        TwLog.w(getClass(), "Copyright button was tapped but copyright info is null or empty for chapter: "
                                + defaultItem.getChapter());
                    }
                }
                break;
        }

        return isHandled;
    }

    /**
     * Called after a (child chapter loading) task has been triggered but before data has been loaded.
     * @param isInitialLoading whether this is the initial loading (as opposed to a lazy loading)
     */
    protected void onLoadingStarted(boolean isInitialLoading) {
    }

    protected final int getLazyLoadCount() {
        return mLazyLoadCount;
    }

    /**
     * Called in a background thread when child locations have been loaded and new location facts need to be loaded. Results will be converted using {@link #onCreateDisplayItems(ServerSideChapter, java.util.List, int)}.
     *
     * @param childChapters    the chapters whose facts should be loaded
     * @param parentChapter the original parent chapter of which the display items are the children of
     * @return A list of loaded location facts with according IDs
     */
    @WorkerThread
    @SuppressWarnings("unused")
    @NonNull
    protected SafeMap<Integer, java.util.List<Fact>> onLoadLocationFacts(List<ServerSideChapter> childChapters, ServerSideChapter parentChapter, boolean isInitialLoading) {
        return loadLocationFacts(childChapters, parentChapter);
    }

    @WorkerThread
    @SuppressWarnings("unused")
    @NonNull
    protected static SafeMap<Integer, java.util.List<Fact>> loadLocationFacts(List<? extends Location> childChapters, ServerSideChapter parentChapter) {
        SafeMap<Integer, java.util.List<Fact>> results;

        if (childChapters == null || childChapters.isEmpty()) {
            // An empty or null chapter list gives an empty map without a database query.
            results = SafeMap.of(Collections.<Integer, java.util.List<Fact>>emptyMap());
        } else {
            try {
                long start = System.nanoTime();
                results = SafeMap.of(DBHelperFactory.getHelper(parentChapter.getGuideId(), DatabaseType.GUIDES)
                        .getFactDao().findFacts(childChapters, parentChapter.getGuideId(),
                                parentChapter.getLanguage(), SscDisplayItem.SSC_DISPLAY_ITEM_FACT_TYPE_IDS));
                TwLog.i(SscFragment.class, "Loaded location facts in: " + (System.nanoTime() - start));
            } catch (SQLException e) {
                TwLog.e(SscFragment.class, "Failed to load location facts for children of chapter: " + parentChapter.getTitle(), e);

                // A failed query is logged and gives an empty map, so items are built without
                // facts.
                results = SafeMap.of(Collections.<Integer, List<Fact>>emptyMap());
            }
        }

        return results;
    }

    protected synchronized void setLocationFacts(@NonNull SafeMap<Integer, List<Fact>> locationFacts) {
        mLocationFacts = locationFacts;
    }

    public SafeMap<Integer, List<Fact>> getLocationFacts() {
        return mLocationFacts;
    }

    /**
     * THIS SHOULD BE CALLED ON THE MAIN THREAD!
     */
    @MainThread
    public void onEventMainThread(GuideRestrictedEvent e) {
        final Guide guide = mGuide;
        if (e.getGuideId() == guide.getGuideId()) {
            // Marks items as restricted even when the fragment is hidden. The dialog only shows
            // when it is visible.
            updateRestrictionDependentViews(true, false);

            if (isVisibleToUser()) {
                // Show nag dialog
                showPreviewRestrictionInfoDialog(guide, true, false);
            }
        }
    }

    /**
     * THIS SHOULD BE CALLED ON THE MAIN THREAD!
     */
    @MainThread
    public void onEventMainThread(ItemPurchasedEvent event) {
        if (event.getInAppProductId().equals(mGuide.getInAppProductId())) {
            // Fragments that are not visible pick up the purchase in onResume.
            if (isVisibleToUser()) {
                updateRestrictionDependentViews(false, true);
            }
        }
    }

    /** Loads the guide restrictions for the given guide or throws a RuntimeException with details on failure. */
    private void loadGuideRestrictionsOrThrow(Guide guide) {
        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(guide);
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();

            error.append("Failed loading guide restrictions!");
            // The message collects language, guide and chapter details, with "N/A" for missing
            // parts, to help diagnose the failure.
            error.append("\nLanguage: ").append(isAdded() ? getLanguage() : "N/A");
            error.append("\nInitial chapter loading: ").append(!isInitialLoadingCompleted());
            error.append("\nGuide: ");

            if (guide == null) {
                error.append(mParentChapter != null ? mParentChapter.getGuideId() : "N/A");
            } else {
                error.append(guide.getName()).append("|").append(guide.getGuideId()).append("|").append(guide.getLanguage());
            }

            error.append("\nParent chapter: ");

            if (mParentChapter == null) {
                error.append("N/A");
            } else {
                error.append(mParentChapter.getTitle()).append("|").append(mParentChapter.getLocationId()).append("|").append(mParentChapter.getLanguage());
            }

            error.append("\n");

            throw new RuntimeException(error.toString(), e);
        }
    }

    /**
     * Returns the {@link ScreenView} to be logged for the screen view event or {@code null} if no
     * analytics event should be sent at all.
     * <p>
     * By default, this method uses the common name of the currently displayed
     * {@link #getParentChapter() parent chapter}. If that is empty, it falls back to the name of
     * the chapter's visual identity, if it has an icon.
     *
     * @return the screen view to be logged for the screen view event or {@code null}.
     */
    @Nullable
    protected ScreenView getScreenView() {
        ScreenView screenView = null;
        if (mParentChapter != null) {
            String commonName = mParentChapter.getCommonName();
            if (!TextUtils.isEmpty(commonName)) {
                screenView = new DynamicScreenView(commonName);
            } else {
                final SscVisualIdentityManager visualIdentityManager =
                        SscVisualIdentityManager.getInstance();
                final SscVisualIdentity visualIdentity = visualIdentityManager.getIdentity(
                        mParentChapter.getLocationId(), mParentChapter.getIconId(), mParentChapter.getGuideId());
                if (visualIdentity.hasIcon()) {
                    screenView = new DynamicScreenView(visualIdentity.getName());
                }
            }
        }
        return screenView;
    }

    /**
     * Logs the screen view returned by {@link #getScreenView()}, if it isn't null.
     */
    protected void logScreenView() {
        ScreenView screenView = getScreenView();
        if (screenView != null) {
            AnalyticsManager.getInstance().logScreenView(screenView, getActivity());
        }
    }

    private static final class DisplayItemComparator implements Comparator<SscDisplayItem> {
        @Override
        public int compare(SscDisplayItem lhs, SscDisplayItem rhs) {
            final boolean lhsIsEssentialsItem = lhs instanceof SscEssentialsTextItem;
            final boolean rhsIsEssentialsItem = rhs instanceof SscEssentialsTextItem;

            // Essentials text items sort before all others. Collections.sort is stable, so the
            // order within each group is kept.
            return lhsIsEssentialsItem && rhsIsEssentialsItem || !lhsIsEssentialsItem && !rhsIsEssentialsItem ? 0 :
                    lhsIsEssentialsItem ? -1 : 1;
        }
    }
}
