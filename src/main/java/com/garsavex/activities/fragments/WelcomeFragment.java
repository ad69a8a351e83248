/*
 * Renders the home screen for one welcome guide: its cover image, a header with an open or
 * download action, a child quick facts fragment, a grid of top destinations, a rotating RSS news
 * pager and a gift package banner. WelcomeGuideSelectionHelper picks the guide and reports it
 * through EventBus. showWelcomeGuide then loads the cover, clears the grid, refreshes purchase
 * state and asks QuickFactsFragment for guide info. That info comes back through
 * GuideInfoCollectionListener, which reads facts from the guide database and fills the grid. When
 * the parallax height is zero the header is a fixed view above the grid; otherwise the cover and
 * header are rows inside the RecyclerView and onScroll moves the cover, scrim and quick facts.
 * Views are looked up in onCreateView and nulled in onDestroyView, so posted and async callbacks
 * check isViewDestroyed before touching them.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.guide.AbstractGuideGridFragment;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.purchase.PurchasePresenter;
import com.garsavex.activities.welcome.WelcomeGuideSelectedEvent;
import com.garsavex.activities.welcome.WelcomeGuideSelectionHelper;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.adapters.ViewPagerListAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.Fact;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscGuideCoverParallaxItem;
import com.garsavex.sscdisplay.SscPoiItem;
import com.garsavex.sscdisplay.SscWelcomeHeaderItem;
import com.garsavex.view.GridSpacingItemDecoration;
import com.garsavex.view.RecyclerViewScrollDetector;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class WelcomeFragment extends AbstractFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener,
        MainActivity.StartScreenNavigationTransparencyUser,
        EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener,
        BaseRecyclerViewAdapter.OnItemPopupMenuListener, BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    /**
     * Fraction of the parallax height that the header top must stay below for the navigation to
     * remain transparent; with a parallax height of 1000 px the threshold is 400 px.
     */
    private static final float COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY = 0.4F;

    /**
     * Built in onCreate from the hosting activity, which must be an AbstractFragmentActivity; it
     * loads an interstitial on create and on every start, and later runs the freemium download.
     */
    private PurchasePresenter mPurchasePresenter;
    /**
     * Grid adapter. In parallax mode index 0 holds the cover item and index 1 the header item, and
     * updatePurchaseState relies on that by replacing index 1. It is nulled in onDestroyView and
     * rebuilt in onCreateView.
     */
    private SscGridAdapter mAdapter;
    private NewsPagerAdapter mNewsAdapter;
    private WelcomeGuideSelectionHelper mWelcomeGuideSelectionHelper;
    /**
     * The top locations last shown in the grid; onItemPrimaryAction builds the place detail list
     * from it and looks up the tapped chapter's index in it.
     */
    private List<ServerSideChapter> mTopLocationsChapters;

    private QuickFactsFragment mQuickFactsFragment;

    // Views
    private TextView mActionButton;
    private TextView mWelcomeTitle;
    private TextView mWelcomeText;
    private View mMainLoadingIndicator;
    private View mSecondaryLoadingIndicator;
    private RecyclerView mRecyclerView;
    private ViewPager mNewsContainer;
    private View mGridViewContainer;
    private ImageView mGuideCover;
    private View mCoverScrim;
    private View mCoverTapDetector;
    private View mCopyrightInfo;
    private View mWelcomeHeader;
    private View mWelcomeShadowBottom;
    private View mQuickFactsContainer;
    private View mGiftUnlimitedPackageBanner;

    //Internal state
    private boolean mIsDownloaded;
    /**
     * Both flags are set only by updatePurchaseState and keep their old values when no data model
     * is found; they choose the action button text and whether startDownloadIfNeeded sends the
     * user to purchase.
     */
    private boolean mIsAccessible;
    private String mCoverAuthor;

    // Related to parallax scrolling
    private int mParallaxHeight;
    /**
     * Pixel position derived from mParallaxHeight times
     * COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY, compared with the header's on-screen top.
     */
    private float mCoverVisibilityForTransparencyThreshold;

    // Rects used for scroll calculation
    private Rect mParallaxTopViewRect;
    /**
     * These rects are allocated only in parallax mode and reused on every scroll event, so they
     * stay null in static mode and after onDestroyView.
     */
    private Rect mContentViewRect;
    private Rect mHeaderRect;
    private Rect mQuickFactsRect;
    private Rect mCopyrightRect;

    /**
     * Drop shadow size in pixels, read in onAttach and added to the quick facts offset so that the
     * panel sits flush with the shadow edge.
     */
    private int mShadowHeight;
    /**
     * Delay in milliseconds between automatic news page flips; the switch runnable stops
     * rescheduling itself when this is zero or negative.
     */
    private int mNewsSwitchInterval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The selection helper is restored from savedInstanceState, so a guide chosen before
        // recreation is known again here; its state is written back in onSaveInstanceState.
        super.onCreate(savedInstanceState);

        mAdapter = new SscGridAdapter(getActivity());
        mAdapter.setOnItemPopupMenuListener(this);
        mNewsAdapter = new NewsPagerAdapter();
        mWelcomeGuideSelectionHelper = WelcomeGuideSelectionHelper.getInstanceForState(getApplicationContext(), getLanguage(),
                savedInstanceState);
        mNewsSwitchInterval = getResources().getInteger(R.integer.welcome_screen_rss_banner_switch_interval);
        mPurchasePresenter = new PurchasePresenter((AbstractFragmentActivity) getActivity());
        // Loading starts here as well as in onStart, so the interstitial is requested as early as
        // possible.
        mPurchasePresenter.loadInterstitial();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Dimensions are computed on attach, before the first onCreateView, because header setup
        // and prepareParallaxDependentViews branch on mParallaxHeight.
        mShadowHeight = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow);
        determineParallaxDimensions(context);
    }

    private void determineParallaxDimensions(Context context) {
        // Parallax height is the content area height times a float resource multiplier; for
        // example 1600 px times 0.5 gives 800 px, and the transparency threshold becomes 320 px. A
        // zero multiplier selects the static header layout.
        mParallaxHeight = (int) (ViewHelper.getContentAreaHeight(context.getResources()) * ActivityHelper.getFloatResource(R.dimen
                .full_screen_parallax_content_area_multiplier, context));
        mCoverVisibilityForTransparencyThreshold = mParallaxHeight * COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWelcomeGuideSelectionHelper.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registering here and unregistering in onDestroyView means the main-thread event
        // handlers, which all touch views, only run while the view exists.
        EventBus.getDefault().register(this);

        // onDestroyView drops both adapters, but onCreate does not run again when only the view is
        // rebuilt, so they are recreated here.
        if (mAdapter == null) {
            mAdapter = new SscGridAdapter(getActivity());
            mAdapter.setOnItemPopupMenuListener(this);
            mNewsAdapter = new NewsPagerAdapter();
        }

        mQuickFactsContainer = findViewById(R.id.WelcomeFragment_QuickFactsContainer);
        // The child fragment is found again by tag after recreation, so quick facts are not added
        // twice.
        mQuickFactsFragment = initializeQuickFactsFragment();

        initializeEventBasedDiscountBannerFragment();

        // Gift Unlimited banner
        mGiftUnlimitedPackageBanner = findViewById(R.id.gift_unlimited_package_banner);
        // The banner is optional in the layout. It starts invisible and, once measured, is shifted
        // down by its own height and made visible, so updateGiftUnlimitedPackageBanner can slide
        // it up to translation 0. The post is needed because the measured height is still zero
        // before layout.
        if (mGiftUnlimitedPackageBanner != null) {
            mGiftUnlimitedPackageBanner.setVisibility(View.INVISIBLE);
            mGiftUnlimitedPackageBanner.findViewById(R.id.gift_unlimited_package_banner_selector).setOnClickListener(this);
            mGiftUnlimitedPackageBanner.post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mGiftUnlimitedPackageBanner.setTranslationY(mGiftUnlimitedPackageBanner.getMeasuredHeight());
                        mGiftUnlimitedPackageBanner.setVisibility(View.VISIBLE);
                    }
                }
            });

        }

        mMainLoadingIndicator = findViewById(R.id.WelcomeFragment_MainLoadingIndicator);
        mSecondaryLoadingIndicator = findViewById(R.id.WelcomeFragment_SecondaryLoadingIndicator);

        // Prepare grid view
        mGuideCover = (ImageView) findViewById(R.id.WelcomeFragment_GuideCover);
        mCoverScrim = findViewById(R.id.WelcomeFragment_CoverScrim);
        mRecyclerView = (RecyclerView) findViewById(R.id.WelcomeFragment_GridView);
        mRecyclerView.setHasFixedSize(true);
        // The span size lookup from the adapter lets some grid items span several columns of the
        // spanCount grid.
        int spanCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
        GridLayoutManager glm = new GridLayoutManager(getActivity(), spanCount);
        glm.setSpanSizeLookup(mAdapter.newSpanSizeLookup(spanCount));
        mRecyclerView.setLayoutManager(glm);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, getResources().getDimensionPixelSize(R.dimen
                .grid_view_item_divider), false));
        mGridViewContainer = findViewById(R.id.WelcomeFragment_GridViewContainer);

        // Image copyright info
        mCopyrightInfo = findViewById(R.id.copyright_info);
        mCopyrightInfo.setOnClickListener(this);
        updateImageCopyrightInfo(null);

        mCoverTapDetector = findViewById(R.id.WelcomeFragment_CoverTapDetector);
        mWelcomeHeader = initializeWelcomeHeader();

        mAdapter.setOnItemPrimaryActionListener(this);

        // Start invisible; faded in once content is shown
        mRecyclerView.setAlpha(0f);
        // The grid is faded in by showWelcomeGuide or showWelcomeGuideTopDestinations, and quick
        // facts by updateQuickFacts.
        mQuickFactsContainer.setAlpha(0f);
        mRecyclerView.setAdapter(mAdapter);

        // An already known guide is shown at once. When offline with no guide, selection starts
        // now; when online, it waits for a GuidesLoadedEvent or a StartWelcomeGuideSelectionEvent.
        if (mWelcomeGuideSelectionHelper.getCurrentGuide() != null) {
            showWelcomeGuide();
        } else if (!isInternetConnectionAvailable(null)) {
            // We have no internet, start welcome guide selection process immediately
            mWelcomeGuideSelectionHelper.startSelectionProcess();
        }

        // Prepare RSS banner
        mNewsContainer = (ViewPager) findViewById(R.id.WelcomeFragment_NewsContainer);
        mNewsContainer.setAdapter(mNewsAdapter);

        // This must come after initializeWelcomeHeader and the grid setup, because the static
        // branch pads the grid by the header height and the parallax branch positions the scrim
        // and cover.
        prepareParallaxDependentViews();

        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The interstitial is requested again each time the fragment becomes started.
        mPurchasePresenter.loadInterstitial();
    }

    /**
     * Returns null in parallax mode, where the header is an SscWelcomeHeaderItem row in the grid.
     * In static mode it wires the title, action and text views and hides the header at alpha 0
     * until showWelcomeGuide fades it in.
     */
    private View initializeWelcomeHeader() {
        View welcomeHeader = null;
        if (mParallaxHeight == 0) { // Header is dynamic in parallax mode
            welcomeHeader = findViewById(R.id.WelcomeHeader);
            mActionButton = (TextView) welcomeHeader.findViewById(R.id.WelcomeHeader_ActionButton);
            mWelcomeTitle = (TextView) welcomeHeader.findViewById(R.id.WelcomeHeader_Title);
            mWelcomeText = (TextView) welcomeHeader.findViewById(R.id.WelcomeHeader_Text);
            mWelcomeText.setVisibility(View.GONE);
            mWelcomeShadowBottom = welcomeHeader.findViewById(R.id.WelcomeHeader_Shadow_Bottom);
            welcomeHeader.setAlpha(0f);
        }
        return welcomeHeader;
    }

    private QuickFactsFragment initializeQuickFactsFragment() {
        // executePendingTransactions makes the new child attached immediately, which
        // fetchGuideInfo needs because it checks mQuickFactsFragment.isAdded().
        QuickFactsFragment qff = (QuickFactsFragment) getChildFragmentManager().findFragmentByTag(QuickFactsFragment.class.getSimpleName());
        if (qff == null) {
            // Fragment is not yet added
            qff = new QuickFactsFragment();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.WelcomeFragment_QuickFactsContainer, qff, QuickFactsFragment.class.getSimpleName());
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
        }

        qff.setScrimOrientation(QuickFactsFragment.ScrimOrientation.BOTTOM_TO_TOP);
        // A new listener is set on every view creation, so guide info responses are delivered to
        // this instance's grid.
        qff.setGuideInfoListener(new GuideInfoCollectionListener());

        return qff;
    }

    /**
     * The return value is not used by the caller; the call only ensures the banner child exists
     * and that its listener points at this fragment.
     */
    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
        EventBasedDiscountBannerFragment bdbf = (EventBasedDiscountBannerFragment) getChildFragmentManager().findFragmentByTag
                (EventBasedDiscountBannerFragment.class.getSimpleName());
        if (bdbf == null) {
            // Fragment is not yet added
            bdbf = new EventBasedDiscountBannerFragment();
            bdbf.setEventBasedDiscountBannerListener(this);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.WelcomeFragment_EventBasedDiscountBannerContainer, bdbf, EventBasedDiscountBannerFragment.class.getSimpleName());
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
        } else {
            bdbf.setEventBasedDiscountBannerListener(this); // Re-assign listener to this fragment
        }
        return bdbf;
    }

    private void prepareParallaxDependentViews() {
        // Static mode: the grid container shows only when highlights are enabled, and after layout
        // the grid's top padding is set to the header height so its first row starts below the
        // header.
        if (mParallaxHeight == 0) {
            mGridViewContainer.setVisibility(getResources().getBoolean(R.bool.enable_welcome_guide_highlights) ? View.VISIBLE : View.GONE);
            // Make grid view appear below header
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(), mRecyclerView
                                .getPaddingRight(), mRecyclerView.getPaddingBottom());
                    }
                }
            });
        } else {
            int dropShadowMargin = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow); // Create a small separation for
            // drop shadow effect
            mParallaxTopViewRect = new Rect(); // Initialize parallax top view rect
            mContentViewRect = new Rect();
            mHeaderRect = new Rect();
            mQuickFactsRect = new Rect();
            mCopyrightRect = new Rect();

            ((ViewGroup.MarginLayoutParams) mCoverScrim.getLayoutParams()).setMargins(0, mParallaxHeight + dropShadowMargin, 0, 0); // Position
            // scrim below the guide image
            ViewHelper.positionImageForParallaxAfterLayout(mGuideCover, mParallaxHeight + dropShadowMargin);

            // Prepare scrim
            mCoverScrim.setBackgroundColor(ColorManager.GUIDE_COVER_SCRIM_COLOR);
            mCoverScrim.setAlpha(0f);
            mCoverScrim.setPivotY(0f);
            // With the pivot at the top, scaling by 4 stretches the scrim downward only, so it
            // keeps covering the area revealed by overscroll.
            mCoverScrim.setScaleY(4f); //Stretch scrim down to make sure it fills in overscroll zone
        }
    }

    /**
     * Returns true only in parallax mode, either while there is not enough measurement data yet or
     * while the header top is lower than the threshold. With a threshold of 320 px, a header top
     * at 500 gives true and a top at 200 gives false.
     */
    @Override
    public boolean requiresNavigationTransparency(Context applicationContext) {
        if (!isAdded()) { // Needed only when view is not added: scroll calculation with transparency takes care of all other cases
            determineParallaxDimensions(applicationContext); // At this moment view measurements are not ready yet, so try to take a
            // guess at the anticipated values
        }

        // mWelcomeHeader is null in parallax mode, so in that mode the rect changes only through
        // onScroll.
        if (mWelcomeHeader != null && mParallaxTopViewRect != null) {
            mWelcomeHeader.getGlobalVisibleRect(mParallaxTopViewRect);
        }

        return mParallaxHeight != 0 && (mParallaxTopViewRect == null // We either don't have enough data yet or not enough visibility
                // overall
                || mCoverVisibilityForTransparencyThreshold == 0f || mParallaxTopViewRect.height() == 0 || mParallaxTopViewRect.top >
                mCoverVisibilityForTransparencyThreshold);
    }

    @Override
    public void onDestroyView() {
        // Selection is cancelled before teardown so the helper does not report a guide to a
        // fragment that has no views.
        mWelcomeGuideSelectionHelper.cancelSelectionProcess();

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        mAdapter = null;
        mNewsAdapter = null;

        // Pending rotations are removed before the pager reference is dropped, so the
        // self-reposting runnable does not keep flipping a detached pager.
        mNewsContainer.removeCallbacks(mNewsSwitchRunnable);
        mNewsContainer = null;

        mMainLoadingIndicator = null;
        mRecyclerView = null;
        mGridViewContainer = null;

        if (mGuideCover != null) {
            // Clearing the Glide request stops a pending cover load from writing into the
            // discarded ImageView.
            Glide.with(getApplicationContext()).clear(mGuideCover);
            mGuideCover = null;
        }

        mCoverTapDetector = null;
        mCoverScrim = null;
        mWelcomeHeader = null;
        mQuickFactsContainer = null;
        mActionButton = null;
        mWelcomeTitle = null;
        mWelcomeText = null;
        mWelcomeShadowBottom = null;

        // Parallax state is reset to zero here; requiresNavigationTransparency recomputes it when
        // the fragment is not added.
        mParallaxHeight = 0;
        mCoverVisibilityForTransparencyThreshold = 0;
        mParallaxTopViewRect = null;
        mContentViewRect = null;
        mHeaderRect = null;
        mQuickFactsRect = null;
        mCopyrightRect = null;

        mGiftUnlimitedPackageBanner = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access may have changed while the screen was away, for example after a purchase, so
        // state and button text are refreshed on every resume.
        updatePurchaseState();
        if (getResources().getBoolean(R.bool.welcome_screen_rss_banner_enabled)) {
            updateRssNews();
        }

        // Guide info is fetched again only when a guide is selected and the grid is still empty.
        if (shouldReloadGuideInfo()) {
            fetchGuideInfo();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hint can arrive before the view exists, so everything below is skipped unless the
        // fragment is added.
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure to call this only if the view is added
        if (isAdded()) {
            if (mWelcomeGuideSelectionHelper != null) {
                mWelcomeGuideSelectionHelper.setUserVisibleHint(isVisibleToUser);
            }

            if (mQuickFactsFragment != null) {
                mQuickFactsFragment.setUserVisibleHint(isVisibleToUser);
            }

            // Becoming visible refreshes the gift banner and purchase state and retries the guide
            // info load if the grid is still empty.
            if (isVisibleToUser) {
                updateGiftUnlimitedPackageBanner();
                updatePurchaseState();
                if (shouldReloadGuideInfo()) {
                    fetchGuideInfo();
                }
            }
        }
    }

    /**
     * Fetches the configured feed asynchronously through PkRSS. onLoaded drops articles that have
     * neither a title nor a description, then on the UI thread hides the pager when no articles
     * are left and starts rotation only when more than one remains. For example, 3 articles with
     * one blank show 2 pages that rotate.
     */
    private void updateRssNews() {
        TwLog.i(getClass(), "RSS updateRssNews");
        String rssUrl = getString(R.string.welcome_screen_rss_banner_url);
        PkRSS.with(getApplicationContext()).load(rssUrl).callback(new Callback() {
            @Override
            public void onPreload() {
                TwLog.i(getClass(), "RSS OnPreLoad");
            }

            @Override
            public void onLoaded(List<Article> articles) {
                TwLog.i(getClass(), "RSS OnLoaded: " + articles);
                // Returns early if the view was torn down before the feed arrived.
                if (mNewsContainer == null || isViewDestroyed()) {
                    return;
                }

                for (Iterator<Article> articleIterator = articles.iterator(); articleIterator.hasNext(); ) {
                    Article article = articleIterator.next();
                    if (TextUtils.isEmpty(article.getDescription()) && TextUtils.isEmpty(article.getTitle())) {
                        articleIterator.remove();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNewsContainer.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
                        mNewsAdapter.setData(articles, true);
                        // Removing before posting keeps at most one pending rotation, even though
                        // the feed reloads on every resume.
                        mNewsContainer.removeCallbacks(mNewsSwitchRunnable);
                        if (articles.size() > 1) {
                            mNewsContainer.postDelayed(mNewsSwitchRunnable, mNewsSwitchInterval);
                        }
                    }
                });
            }

            @Override
            public void onLoadFailed() {
                TwLog.i(getClass(), "RSS OnLoadFailed");
                if (!isViewDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNewsContainer.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).async();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_welcome;
    }

    @Override
    public View getMainScrollableView() {
        // In parallax mode the host gets no scrollable view; onScroll reports scroll deltas to the
        // activity instead.
        return mParallaxHeight != 0 ? null : mRecyclerView;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.fragment_title_welcome);
    }

    private void updatePurchaseState() {
        // Looks up the data model of the current guide. Access is granted either when the
        // signed-in user can access the guide or when this is a single-guide app whose guide id
        // matches. Returns before touching views if the view is gone, but the flags are updated
        // either way.
        Guide welcomeGuide = mWelcomeGuideSelectionHelper.getCurrentGuide();

        GuideDataModel gdm = null;
        if (welcomeGuide != null) {
            gdm = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(welcomeGuide.getGuideId());
        }

        if (gdm != null) {
            long userId = UserAccountManager.getInstance().getSignedInUserId();
            mIsAccessible = gdm.isAccessible(userId) || (SingleGuideAppUtils.isSingleGuideApp(getActivity()) && SingleGuideAppUtils
                    .getSingleGuideId(getActivity()) == gdm.getGuideId());
            mIsDownloaded = gdm.isDownloaded();

            if (isViewDestroyed()) {
                return;
            }

            String actionButtonText = getString(mIsAccessible ? R.string.action_open : R.string.service_download_dialog_yes);
            if (mParallaxHeight == 0) {
                mActionButton.setText(actionButtonText);
            } else {
                // In parallax mode the header row at index 1 is replaced. The third argument is
                // computed after the removal: [cover, header, poi, poi] shrinks to 3 items and
                // gives true, while [cover, header] shrinks to 1 and gives false, matching what
                // the two show methods pass.
                List<SscDisplayItem> dataSource = mAdapter.getDataSource();
                if (!dataSource.isEmpty()) {
                    dataSource.remove(1);
                }
                dataSource.add(1, new SscWelcomeHeaderItem(mWelcomeGuideSelectionHelper.getCurrentGuide().getTitle(), actionButtonText,
                        dataSource.size() > 1));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.WelcomeFragment_CoverTapDetector:
            case R.id.primary_tap_detector:
                Guide welcomeGuide = mWelcomeGuideSelectionHelper.getCurrentGuide();
                if (!startDownloadIfNeeded(welcomeGuide)) {
                    openGuide(welcomeGuide);
                }
                break;
            case R.id.copyright_info:
                getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
                break;
            case R.id.gift_unlimited_package_banner_selector:
                PackageDeal packageDeal = GuideManager.getInstance().getCachedServerListedPackage(getResources().getInteger(R.integer
                        .gift_unlimited_package_coupon_id), getLanguage());
                if (packageDeal == null) {
                    showGenericErrorToast();
                } else {
                    startActivity(GiftUnlimitedPackageActivity.newIntent(packageDeal, getActivity(), PurchaseSource.SALES_PUSH));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true whenever the tap has been handled here: the single-guide update wait dialog,
     * the purchase screen, or a failed connection check. Callers open the guide only on false,
     * which requires the guide to be accessible and downloaded with no single-guide update in
     * progress.
     */
    private boolean startDownloadIfNeeded(Guide welcomeGuide) {
        if (SingleGuideAppUtils.isSingleGuideApp(getApplicationContext()) && SingleGuideAppUtils.isUpdateInProgress()) {
            SingleGuideAppUtils.showUpdateWaitingDialog(getDialogManager(), getApplicationContext());
        } else if (!mIsAccessible || !mIsDownloaded) { //User does not have access to the guide or not downloaded it, trigger purchase
            // activity
            if (isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
                startActivity(PurchaseActivity.newPurchaseIntent(welcomeGuide, PurchaseSource.GUIDE_PURCHASE, getActivity()));
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * For value guides the stored key is compared with a freshly calculated one. On a mismatch, a
     * question dialog offers repair, with orientation locked until it is dismissed. A missing data
     * model or a matching key opens the guide normally.
     */
    private void openGuide(Guide welcomeGuide) {
        final GuideManager gm = GuideManager.getInstance();
        final GuideDataModel gdm = gm.getCurrentGuideList().getGuideDataModel(welcomeGuide.getGuideId());
        if (gdm != null && gdm.isValue() && !gm.getCurrentGuideList().getGuideDataModel(welcomeGuide.getGuideId()).getKey().equals(gm
                .calculateGuideKey(gdm))) {
            // Key mismatch! So alert user and offer corruption fix.
            ActivityHelper.lockOrientation(getActivity());
            getDialogManager().showQuestion(null, getString(R.string.common_corrupt_data), getString(R.string
                    .restore_purchase_fragment_restore_now), getString(R.string.dialog_cancel)).setOnClickListener(new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteGuideAndOpenPurchase(gdm);
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            });
        } else { // Start guide as usual
            startActivity(GuideStartActivity.newIntent(welcomeGuide, getActivity()));
        }
    }

    /**
     * Requires a connection. In the background it deletes the guide's data with DeleteGuideTask,
     * deletes the CloudGuide row matching the guide id and linked user, then forces a sync down
     * and reports whether the guide is accessible again. Any failure leads to the restore
     * purchases screen; success opens the purchase screen for the same guide.
     */
    private void deleteGuideAndOpenPurchase(final GuideDataModel gdm) {
        if (!isInternetConnectionAvailable(null)) {
            showGenericErrorToast(); // No internet connection, don't continue
            return;
        }

        ActivityHelper.lockOrientation(getActivity()); // lock orientation
        showWaitingDialog();

        Asyncer.doAsync(new Callable<Boolean>() { // Delete platform guide row data
            @Override
            public Boolean call() throws Exception {
                DeleteGuideTask dgt = new DeleteGuideTask(gdm.getTransientGuide(), getApplicationContext());
                dgt.performTaskWork();

                if (dgt.isSuccess()) {
                    try { // Now delete cloud guide row...
                        DeleteBuilder<CloudGuide, Void> deleteBuilder = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao()
                                .deleteBuilder();
                        deleteBuilder.where().eq("guideId", gdm.getGuideId()).and().eq("linkedUserId", gdm.getLinkedUserId());
                        deleteBuilder.delete();
                    } catch (Exception e) {
                        TwLog.e(AbstractGuideGridFragment.class, "Failed to remove guide row!", e);
                        return false;
                    }

                    GuideManager gm = GuideManager.getInstance();
                    // The forced sync reloads the guide list, so the accessibility check on the
                    // next line sees the freshly synced state.
                    gm.syncDown(gdm.getLinkedUserId(), true, getLanguage()); // Reload guide list and also force reload
                    return gm.getCurrentGuideList().isAccessible(gdm.getGuideId(), gdm.getLinkedUserId());
                } else { //Guide delete failed
                    return false;
                }
            }
        }, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean success) {
                dismissWaitingDialog();
                ActivityHelper.unlockOrientation(getActivity()); // unlock orientation
                if (!success) { // If failed, fallback: run restore activity
                    startActivity(RestorePurchasesActivity.newIntent(true, true, getApplicationContext()));
                } else { // If success, just start purchase activity
                    startActivity(PurchaseActivity.newPurchaseIntent(gdm.getTransientGuide(), PurchaseSource.GUIDE_PURCHASE,
                            getActivity()));
                }
            }
        });
    }

    private void showWelcomeGuide() {
        updateImageCopyrightInfo(null);

        Guide welcomeGuide = mWelcomeGuideSelectionHelper.getCurrentGuide();

        String url = PhotoManager.getGuideCoverImagePath(getApplicationContext(), welcomeGuide.getGuideId());

        Glide.with(getApplicationContext()).load(url).transition(DrawableTransitionOptions.withCrossFade(300)).apply(new RequestOptions
                ().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(mGuideCover);

        // Clear the grid before showing the new guide
        mAdapter.getDataSource().clear();
        mAdapter.notifyDataSetChanged();

        mMainLoadingIndicator.setVisibility(View.GONE);

        if (mSecondaryLoadingIndicator != null && getResources().getBoolean(R.bool.enable_welcome_guide_highlights)) {
            mSecondaryLoadingIndicator.setAlpha(0f);
            mSecondaryLoadingIndicator.setVisibility(View.VISIBLE);
            mSecondaryLoadingIndicator.animate().alpha(1f).setDuration(200).start();
        }

        String welcomeTitle = welcomeGuide.getName();
        // This text uses the mIsAccessible value from the previous guide; the updatePurchaseState
        // call at the end recomputes access for this guide and rewrites the text.
        String actionButtonText = getString(mIsAccessible ? R.string.action_open : R.string.service_download_dialog_yes);

        if (mParallaxHeight == 0) {
            mCoverTapDetector.setOnClickListener(this);
            mWelcomeTitle.setText(welcomeTitle);
            mActionButton.setText(actionButtonText);
            mWelcomeHeader.findViewById(R.id.primary_tap_detector).setOnClickListener(this);
            mWelcomeHeader.animate().alpha(1f).setDuration(500).start();
            mWelcomeShadowBottom.setVisibility(View.GONE);
            mCoverTapDetector.setVisibility(View.VISIBLE);
        } else {
            // The cover row height is the parallax height minus the grid divider; with 800 px and
            // a 4 px divider the row is 796 px tall.
            mAdapter.getDataSource().add(new SscGuideCoverParallaxItem(mParallaxHeight - getResources().getDimensionPixelSize(R.dimen
                    .grid_view_item_divider), true)); // Add cover
            // parallax item to grid
            mAdapter.getDataSource().add(new SscWelcomeHeaderItem(welcomeTitle, actionButtonText, false)); // Add header item to grid
            mAdapter.notifyDataSetChanged();
            invalidateHeaderView();
            mRecyclerView.setAlpha(0f);
            mRecyclerView.animate().alpha(1f).setDuration(500).start();
        }

        updatePurchaseState();
        // Starts the guide info load; its result reaches GuideInfoCollectionListener and then
        // showWelcomeGuideTopDestinations.
        fetchGuideInfo();
    }

    /**
     * A null list is treated as empty. Each chapter becomes a POI item carrying the facts for its
     * location, or an empty list when there are none. The result replaces the grid contents. In
     * parallax mode the cover and header rows are then inserted at 0 and 1, so 5 locations give 7
     * items, with the header flag true.
     */
    private void showWelcomeGuideTopDestinations(List<ServerSideChapter> topLocations, SafeMap<Integer, List<Fact>> locationFacts) {
        if (topLocations == null) {
            topLocations = Collections.emptyList();
        }

        boolean noTopDestinations = topLocations.isEmpty();

        mTopLocationsChapters = topLocations;
        int count = mTopLocationsChapters.size();
        int color = getPrimaryColor();
        List<SscDisplayItem> sscDisplayItemList = new ArrayList<>(count);
        SscPoiItem sscPoiItem;
        ServerSideChapter chapter;
        for (int i = 0; i < count; i++) {
            chapter = topLocations.get(i);
            sscPoiItem = new SscPoiItem(chapter, color, true, locationFacts.get(chapter.getLocationId(), Collections.<Fact>emptyList()));
            sscDisplayItemList.add(sscPoiItem);
        }

        mAdapter.setDataSource(sscDisplayItemList);
        mAdapter.notifyDataSetChanged();

        mRecyclerView.setAlpha(0f);
        mRecyclerView.animate().alpha(1f).setDuration(500).start();

        if (mSecondaryLoadingIndicator != null) {
            mSecondaryLoadingIndicator.setVisibility(View.GONE);
        }

        if (mParallaxHeight == 0) {
            mWelcomeText.setVisibility(noTopDestinations ? View.GONE : View.VISIBLE);
            invalidateHeaderView();
        } else {
            mAdapter.getDataSource().add(0, new SscGuideCoverParallaxItem(mParallaxHeight - getResources().getDimensionPixelSize(R.dimen
                    .grid_view_item_divider), true)); // Add cover
            // parallax item to grid
            String actionButtonText = getString(mIsAccessible ? R.string.action_open : R.string.service_download_dialog_yes);
            mAdapter.getDataSource().add(1, new SscWelcomeHeaderItem(mWelcomeGuideSelectionHelper.getCurrentGuide().getTitle(),
                    actionButtonText, !noTopDestinations)); // Add
            // header item to grid
            mAdapter.notifyDataSetChanged();
            // The scrim becomes fully opaque, and the scroll detector attached next starts driving
            // onScroll, which fades it from here.
            mCoverScrim.setAlpha(1f); // Make scrim completely opaque
            mRecyclerView.setOnScrollListener(new RecyclerViewScrollDetector(this));
        }
    }

    /**
     * Forces a redraw of the static header, if any, and of the grid after their contents or
     * positions change.
     */
    private void invalidateHeaderView() {
        if (mRecyclerView != null) {
            if (mWelcomeHeader != null) {
                mWelcomeHeader.invalidate();
            }
            mRecyclerView.invalidate();
        }
    }

    private void fetchGuideInfo() {
        // Skipped unless both this fragment and the quick facts child are attached with a live
        // view. The child receives the current guide and loads only when it reports that a reload
        // is needed.
        if (!isViewDestroyed() && isAdded() && mQuickFactsFragment != null && mQuickFactsFragment.isAdded()) {
            mQuickFactsFragment.setGuide(mWelcomeGuideSelectionHelper.getCurrentGuide());
            if (mQuickFactsFragment.shouldReloadGuideInfo()) {
                mQuickFactsFragment.loadGuideInfo();
            }
        }
    }

    /**
     * On guide selected event
     *
     * @param event Event
     */
    public synchronized void onEventMainThread(WelcomeGuideSelectedEvent event) {
        // The helper decides whether the event changes the guide to show; only then is the screen
        // rebuilt.
        if (mWelcomeGuideSelectionHelper.onWelcomeGuideSelected(event)) {
            showWelcomeGuide();
        }
    }

    /**
     * On guides loaded event
     *
     * @param event Event
     */
    public void onEventMainThread(AllGuidesGridFragment.GuidesLoadedEvent event) {
        // Guide selection cannot start until the guide list is loaded, so this event triggers it.
        mWelcomeGuideSelectionHelper.startSelectionProcess();
    }

    /**
     * On start welcome guide selection event
     *
     * @param event Event
     */
    public void onEventMainThread(StartWelcomeGuideSelectionEvent event) {
        mWelcomeGuideSelectionHelper.startSelectionProcess();
    }

    /**
     * On package list updated event
     *
     * @param packageListUpdatedEvent Event
     */
    public void onEventMainThread(PackageListUpdatedEvent packageListUpdatedEvent) {
        // A changed package list may change whether the gift banner should show.
        updateGiftUnlimitedPackageBanner();
    }

    private void updateGiftUnlimitedPackageBanner() {
        // Shows the banner when the user preference allows it, a gift package with a deal exists,
        // and the unlimited package exists and is linked to the signed-in user.
        if (mGiftUnlimitedPackageBanner != null) {
            PackageList packageList = GuideManager.getInstance().getCurrentPackageList();
            final PackageDataModel giftUnlimitedDataModel = packageList.getPackageDataModel(getResources().getInteger(R.integer
                    .gift_unlimited_package_coupon_id));
            PackageDataModel unlimitedDataModel = packageList.getPackageDataModel(getResources().getInteger(R.integer
                    .unlimited_package_coupon_id));

            PackageDeal giftDeal = giftUnlimitedDataModel != null ? giftUnlimitedDataModel.getPackageDeal() : null;
            final boolean show = DataController.getInstance().getUserSharedPreferences().isGiftGarsavexUnlimitedBannerEnabled() &&
                    giftUnlimitedDataModel != null && giftDeal != null && unlimitedDataModel != null && unlimitedDataModel
                    .getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId();

            // Animates only on a change of state. Showing runs when the translation is not 0 (the
            // banner is hidden), and hiding runs when it is 0 or less (the banner is visible). For
            // example, a visible banner with show false slides down by its own height.
            if ((!show || mGiftUnlimitedPackageBanner.getTranslationY() != 0) && (show || !(mGiftUnlimitedPackageBanner
                    .getTranslationY() > 0))) {
                // Show or hide the banner with animation and call onDiscountBannerShown/Hidden if it has become visible or invisible.
                mGiftUnlimitedPackageBanner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed()) {
                            mGiftUnlimitedPackageBanner.animate().translationY((show ? 0 : 1) * mGiftUnlimitedPackageBanner.getHeight())
                                    .setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                    }
                });
                // 400 ms outlasts the 300 ms slide, so the grid padding listeners run once the
                // banner has settled.
                mGiftUnlimitedPackageBanner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed()) {
                            if (show) {
                                TwLog.i(getClass(), "Showing gift package banner");
                                onDiscountBannerShown(mGiftUnlimitedPackageBanner);
                            } else {
                                TwLog.i(getClass(), "Hiding gift package banner");
                                onDiscountBannerHidden(mGiftUnlimitedPackageBanner);
                            }
                        }
                    }
                }, 400); // Wait for end of animation
            }
        }
    }

    /**
     * On single guide app guide updated event
     *
     * @param event Guide updated event
     */
    public synchronized void onEventMainThread(SingleGuideAppGuideUpdatedEvent event) {
        // Refreshes access after the single-guide app update. If the screen is visible and an
        // update waiting dialog was dismissed, the guide the user was waiting for is opened.
        updatePurchaseState();
        if (getUserVisibleHint() && SingleGuideAppUtils.dismissUpdateWaitingDialog(getActivity())) {
            openGuide(event.getGuide()); // Open single guide
        }
    }

    /**
     * On guide data acquisition failed
     *
     * @param event Event
     */
    public void onEventMainThread(AcquireGuideFailedEvent event) {
        // Only the visible screen reacts, because it is the one that locked orientation and showed
        // the waiting dialog.
        if (isVisibleToUser()) {
            ActivityHelper.unlockOrientation(getActivity());
            dismissWaitingDialog();
            showGenericErrorToast();
        }
    }

    /**
     * On guide data acquired
     *
     * @param event Event
     */
    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        // Only the visible screen reacts: it looks up the cached listed guide by id and language
        // and hands it to the presenter to download.
        if (isVisibleToUser()) {
            TwLog.i("REALFREEMIUM", "Starting download from welcome fragment");

            getActivity();
            Guide guide = GuideManager.getInstance().getCachedServerListedGuide(event.getGuideId(), getLanguage());

            dismissWaitingDialog();
            mPurchasePresenter.startRealFreemiumDownload(guide);
        }
    }

    @Override
    public void onScroll(RecyclerView view, float deltaY, float totalY) {
        mContentView.getGlobalVisibleRect(mContentViewRect);
        int prevParallaxTopViewTop = mParallaxTopViewRect.top;
        View header = findViewById(R.id.WelcomeHeader);
        if (header != null) {
            header.getGlobalVisibleRect(mParallaxTopViewRect);
            if (mParallaxTopViewRect.top >= mContentViewRect.top && (prevParallaxTopViewTop != mContentViewRect.top + mParallaxHeight ||
                    prevParallaxTopViewTop != mParallaxTopViewRect.top)) { // Safeguard against extreme scroll cases
                // Opacity is (P + max(totalY, -P)) / P, capped at 1. With P = 800: totalY = -200
                // gives 0.75, totalY = -1000 is clamped to -800 and gives 0, and totalY = 100
                // gives 1.125, which is capped to 1.
                float scrimOpacity = (mParallaxHeight + Math.max(totalY, -mParallaxHeight)) / mParallaxHeight;
                if (scrimOpacity > 1) {
                    scrimOpacity = 1f;
                }

                header.getGlobalVisibleRect(mHeaderRect);
                mQuickFactsContainer.getGlobalVisibleRect(mQuickFactsRect);
                mCopyrightInfo.getGlobalVisibleRect(mCopyrightRect);

                // The cover and quick facts move at half of totalY for the parallax effect, while
                // the scrim moves by the full totalY and stays attached to the content.
                mGuideCover.setTranslationY(totalY / 2f);
                mQuickFactsContainer.setTranslationY(mParallaxHeight + mShadowHeight - mQuickFactsRect.height() + totalY / 2f);
                mQuickFactsContainer.setVisibility(mHeaderRect.top <= mQuickFactsRect.top ? View.INVISIBLE : View.VISIBLE);
                if (mCoverAuthor != null) {
                    mCopyrightInfo.setVisibility(mHeaderRect.top <= mCopyrightRect.bottom ? View.INVISIBLE : View.VISIBLE);
                }
                mGuideCover.setAlpha(scrimOpacity);
                mCoverScrim.setTranslationY(totalY);
                mCoverScrim.setAlpha(scrimOpacity);

                ((AbstractFragmentActivity) getActivity()).onMainScrollableViewScrolled(deltaY);
            }
        }
    }

    /**
     * Posted so the container's measured height is available. In parallax mode its bottom is
     * aligned to the end of the cover area: P = 800, height 200 and shadow 8 give a translation of
     * 608. In static mode it is offset only by the shadow.
     */
    private void updateQuickFacts() {
        mQuickFactsContainer.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    mQuickFactsContainer.setTranslationY(mParallaxHeight != 0 ? mParallaxHeight - mQuickFactsContainer.getHeight() +
                            mShadowHeight : mShadowHeight);
                    mQuickFactsContainer.animate().alpha(1f).setDuration(500).start();
                    invalidateHeaderView();
                }
            }
        });
    }

    /**
     * True when a guide is selected and the grid has no items, which is the signal used by resume,
     * visibility and network changes to retry loading.
     */
    private boolean shouldReloadGuideInfo() {
        return mWelcomeGuideSelectionHelper.getCurrentGuide() != null && mAdapter != null && mAdapter.isEmpty();
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        // Regaining a connection retries a guide info load that left the grid empty.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && shouldReloadGuideInfo()) {
            fetchGuideInfo();
        }
    }

    @Override
    public boolean onItemPopupMenuClicked(int position, MenuItem menuItem) {
        SscDisplayItem sscDisplayItem = (SscDisplayItem) mAdapter.getItem(position);
        switch (menuItem.getItemId()) {
            case R.id.action_copyright:
                ServerSideChapter chapter = sscDisplayItem.getChapter();
                if (chapter != null && chapter.isPoi()) {
                    showCopyrightInfo(chapter.getLocationId());
                    return true;
                } else {
                    TwLog.w(getClass(), "Clicked card at position " + position + " is not a POI, can't show image copyright info!");
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Requires a connection, then asks the server for the image author of the location. Errors, a
     * bad API status or an empty author show an error toast; otherwise a dialog shows the author.
     * Callbacks check isAdded because the response may arrive after the fragment is gone.
     */
    private void showCopyrightInfo(final int locationId) {
        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            getNetworkManager().executeAsync(new GetImageInfoRequest(locationId, getApplicationContext()), new ConnectionListener<GetImageInfoResponse>() {
                @Override
                public void onStart(Request<GetImageInfoResponse> request) {
                    // No implementation required
                }

                @Override
                public void onCancel(Request<GetImageInfoResponse> request) {
                    // No implementation required
                }

                @Override
                public void onError(Request<GetImageInfoResponse> request, Exception e) {
                    if (isAdded()) {
                        showGenericErrorToastOnUiThread();
                    }
                }

                @Override
                public void onFinish(Request<GetImageInfoResponse> request, final GetImageInfoResponse response) {
                    if (isAdded()) {
                        if (!response.isApiStatusOK()) {
                            showGenericErrorToastOnUiThread();
                        } else {
                            final String author = response.getAuthor();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (TextUtils.isEmpty(author)) {
                                        showGenericErrorToast();
                                        TwLog.w(getClass(), "Location with ID " + locationId + " has a null or empty author name, can't show " +
                                                "image copyright info!");
                                    } else {
                                        getDialogManager().showInfo(getString(R.string.common_copyright), response.getAuthor());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onItemPrimaryAction(int position) {
        // Header and cover rows lead to download or open. POI cards open place details only when
        // no download is needed, after building a parent chapter from the guide and a detail list
        // covering all top locations.
        Guide welcomeGuide = mWelcomeGuideSelectionHelper.getCurrentGuide();
        SscDisplayItem sscDisplayItem = (SscDisplayItem) mAdapter.getItem(position);

        if (sscDisplayItem instanceof SscWelcomeHeaderItem || sscDisplayItem instanceof SscGuideCoverParallaxItem) {
            if (!startDownloadIfNeeded(welcomeGuide)) {
                openGuide(welcomeGuide);
            }
        } else if (!startDownloadIfNeeded(welcomeGuide)) {
            ServerSideChapter parentChapter = new ServerSideChapter();
            parentChapter.setGuideId(welcomeGuide.getGuideId());
            parentChapter.setLocationId(welcomeGuide.getLocationId());
            parentChapter.setTripId(welcomeGuide.getTripId());
            parentChapter.setLanguage(welcomeGuide.getLanguage());
            parentChapter.setTitle(welcomeGuide.getTitle());

            List<PlaceDetailItem> locations = new ArrayList<>(mTopLocationsChapters.size());
            for (ServerSideChapter location : mTopLocationsChapters) {
                locations.add(PlaceDetailItem.newItem(location));
            }

            // indexOf depends on ServerSideChapter equality; -1 means the tapped chapter is not in
            // the stored list and leads to an error toast.
            int locationIndex = mTopLocationsChapters.indexOf(sscDisplayItem.getChapter());

            if (locationIndex == -1) {
                showGenericErrorToast();
            } else {
                Intent intent = PlaceDetailActivity.newPlaceDetailIntent(getActivity(), welcomeGuide, parentChapter, null, locations,
                        locationIndex, false);
                startActivity(intent);
            }
        }
    }

    private void updateImageCopyrightInfo(String coverAuthor) {
        // Null or empty authors hide the link and clear mCoverAuthor, which onScroll checks before
        // toggling the link.
        if (TextUtils.isEmpty(coverAuthor)) {
            mCoverAuthor = null;
            mCopyrightInfo.setVisibility(View.GONE);
        } else {
            mCoverAuthor = coverAuthor;
            mCopyrightInfo.setVisibility(View.VISIBLE);
        }
    }

    //### EventBasedDiscountBannerFragment ###

    @Override
    public void onDiscountBannerShown(final View bannerView) {
        // After 500 ms, for the banner to finish resizing, the grid's bottom padding is set to the
        // banner height so the last rows are not covered; onDiscountBannerHidden sets it back to
        // 0.
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() { // Wait until top view has repositioned/resized itself
                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null && bannerView != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView
                                .getPaddingRight(), bannerView.getMeasuredHeight());
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onDiscountBannerHidden(View bannerView) {
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() { // Wait until top view has repositioned/resized itself
                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView
                                .getPaddingRight(), 0);
                    }
                }
            }, 500);
        }
    }

    /**
     * Advances the news pager by one page, wrapping from the last page to 0 (with 3 pages: 0, 1,
     * 2, 0), then reposts itself. It stops only when the pager is null, the interval is not
     * positive, or its callbacks are removed.
     */
    private Runnable mNewsSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNewsContainer != null && mNewsSwitchInterval > 0) {
                int currentItem = mNewsContainer.getCurrentItem();
                if (currentItem >= mNewsContainer.getAdapter().getCount() - 1) {
                    currentItem = 0;
                } else {
                    currentItem++;
                }
                mNewsContainer.setCurrentItem(currentItem, true);
                mNewsContainer.postDelayed(mNewsSwitchRunnable, mNewsSwitchInterval);
            }
        }
    };

    /**
     * Inflates one page per article showing its title and description. When the banner is
     * clickable, a tap shows both in a dialog, or opens the article's source URI with ACTION_VIEW
     * when opening in the browser is enabled and the URI is present.
     */
    private class NewsPagerAdapter extends ViewPagerListAdapter<Article> {

        @Override
        public View getView(int position, final Article data, ViewPager pager) {
            final Context context = pager.getContext();
            View layout = getActivity().getLayoutInflater().inflate(R.layout.rss_news_item_welcome_screen, pager, false);
            TextView firstLine = (TextView) layout.findViewById(R.id.rss_news_item_first_line);
            TextView secondLine = (TextView) layout.findViewById(R.id.rss_news_item_second_line);
            firstLine.setText(data.getTitle());
            secondLine.setText(data.getDescription());
            if (context.getResources().getBoolean(R.bool.welcome_screen_rss_banner_clickable)) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!getResources().getBoolean(R.bool.open_rss_item_in_browser)) {
                            getDialogManager().showInfo(data.getTitle(), data.getDescription());
                        } else if (data.getSource() != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(data.getSource());
                            startActivity(intent);
                        }

                    }
                });
            }
            return layout;
        }
    }

    /**
     * Empty marker event; receiving it while the view exists starts welcome guide selection.
     */
    public static final class StartWelcomeGuideSelectionEvent {
    }


    /**
     * Receives guide info from QuickFactsFragment. The fact query runs on whichever thread calls
     * consume, and an SQL error falls back to an empty map so locations show without facts. View
     * work is moved to the UI thread and rechecks isViewDestroyed there.
     */
    private class GuideInfoCollectionListener implements Consumer<GuideInfoResponse> {

        @Override
        public void consume(GuideInfoResponse response) {
            if (!isViewDestroyed() && response != null && response.isApiStatusOK()) {
                final List<ServerSideChapter> topLocations = response.getTopLocations();
                SafeMap<Integer, List<Fact>> locationFacts;
                try {
                    // Facts are read from the database of the current guide, filtered to the top
                    // locations and the fact types shown on display items.
                    locationFacts = SafeMap.of(DBHelperFactory.getHelper(mWelcomeGuideSelectionHelper.getCurrentGuide().getGuideId(),
                            DatabaseType.GUIDES).getFactDao().findFacts(topLocations, response.getGuideId(), response.getLanguage(),
                            SscDisplayItem.SSC_DISPLAY_ITEM_FACT_TYPE_IDS));
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Failed to load fact types for top locations!", e);
                    locationFacts = SafeMap.of(Collections.<Integer, List<Fact>>emptyMap());
                }
                final SafeMap<Integer, List<Fact>> finalLocationFacts = locationFacts;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed()) {
                            updateImageCopyrightInfo(response.getCoverMediaAuthor());
                            updateQuickFacts();
                            // Top destinations are added only when highlights are enabled,
                            // matching the grid container visibility set in static mode.
                            if (getResources().getBoolean(R.bool.enable_welcome_guide_highlights)) {
                                showWelcomeGuideTopDestinations(topLocations, finalLocationFacts);
                            }
                        }
                    }

                });
            }
        }
    }
}
