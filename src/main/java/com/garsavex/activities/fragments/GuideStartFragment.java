/*
 * Shows the start screen of a guide, or of one of its sub-guide chapters, as a grid of chapter
 * cards under a parallax cover image, a quick-facts panel and an app bar that fades in as the list
 * scrolls. onCreate picks the display mode, builds the parent chapter, checks the stored guide key
 * and prepares the update helper; onCreateView then lays out the views for that mode. The
 * overridden loading hooks filter the loaded chapters and insert extra cards. The completion hook
 * waits for the grid to draw, then attaches the scroll detector that drives onScroll. While a
 * guide download runs, placeholder cards sit under a blurred overlay and a preview dialog, until a
 * GuideTaskEvent for that download switches the screen to the real chapters.
 */
package com.garsavex.activities.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.MastercardAustriaPostDownloadDialogActivity;
import com.garsavex.activities.MastercardAustriaPostDownloadDialogFragment;
import com.garsavex.activities.MiniappContainerUpsellActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.LocationDetailsLoadingHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscGenericCardItem;
import com.garsavex.sscdisplay.SscGenericIntroductionCardItem;
import com.garsavex.sscdisplay.SscGuideCoverParallaxItem;
import com.garsavex.sscdisplay.SscGuideDownloadStatusItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;
import com.garsavex.sscdisplay.SscVisualIdentityManager;
import com.garsavex.view.RecyclerViewScrollDetector;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

@SuppressWarnings("ConstantConditions")
public class GuideStartFragment extends SscFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener,
    Consumer<GuideInfoResponse> {
    /**
     * Bundle key for whether the guide download is still running; parseArguments reads it and
     * onSaveInstanceState writes it, so the download state survives recreation.
     */
    public static final String KEY_DOWNLOAD_IN_PROGRESS = "DOWNLOAD_IN_PROGRESS";
    /**
     * Argument key set when the screen is opened for a download. parseArguments reads it from the
     * arguments only, never from saved state.
     */
    public static final String KEY_OPENED_FOR_DOWNLOAD = "OPENED_FOR_DOWNLOAD";
    /**
     * Saved-state key for whether the preview restriction dialog should count as dismissed, so it
     * is not shown again after recreation.
     */
    public static final String STATE_PREVIEW_RESTRICTION_DISMISSED = "STATE_PREVIEW_RESTRICTION_DISMISSED";
    /**
     * Saved-state key that keeps the blurred overlay from being built a second time after
     * recreation.
     */
    private static final String KEY_BLURRED_IMAGE_SHOWN = "KEY_BLURRED_IMAGE_SHOWN";
    /**
     * Saved-state key for the page the preview dialog's slide pager was on, so the recreated
     * dialog can open on the same page.
     */
    public static final String STATE_SLIDE_PAGER_CURRENT_ITEM = "STATE_SLIDE_PAGER_CURRENT_ITEM";
    /**
     * Saved-state key for the street index download flag; when absent it defaults to true for a
     * city guide that is being downloaded.
     */
    private static final String KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS = "KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS";
    /**
     * Argument and saved-state key for the sub-guide chapter; when it is present the fragment runs
     * in SUB_GUIDE mode.
     */
    public static final String KEY_SUB_GUIDE = "KEY_SUB_GUIDE";
    /**
     * Argument key that, when true, stops showPreviewRestriction from showing the dialog.
     */
    public static final String KEY_FIRST_OPEN = "KEY_FIRST_OPEN";

    /**
     * Tag passed to the location details loader so its requests for this chapter list can be told
     * apart.
     */
    private static final String LOCATION_DETAILS_TAG_CHAPTER_LIST = "chapter_list";

    /**
     * GUIDE shows a whole guide with the parallax cover and quick facts; SUB_GUIDE shows one
     * chapter's children over a dimmed background without the parallax area.
     */
    public enum DisplayMode {
        GUIDE, SUB_GUIDE
    }

    private ImageView mGuideCover;

    /**
     * Height in pixels of the parallax cover area. It is 0 in SUB_GUIDE mode, and a value of 0
     * turns off all parallax handling in onScroll.
     */
    private int mParallaxHeight;

    private View mGuideCoverContainer;
    private View mGuideCoverScrim;

    private View mCopyrightInfo;

    /**
     * Content view of the second visible grid child. onGridDrawn sets it once the grid is ready,
     * and onScroll updates it. setPrimaryColor recolours headers only once it is non-null.
     */
    private View mTopView;
    /**
     * Screen rectangle of mTopView from the last scroll. Its previous top is compared with the new
     * one to find when the list has settled.
     */
    private Rect mParallaxTopViewRect;
    private Rect mContentViewRect;

    private View mQuickFactsContainer;
    private Rect mQuickFactsRect;

    private View mAppBarColor;
    private View mAppBarShadow;

    private GuideUpdateHelper mUpdateHelper;

    private DisplayMode mMode;

    private ServerSideChapter mSubGuide;

    /**
     * Dialog returned by showPreviewRestrictionInfoDialog; it stays null if the dialog was never
     * shown.
     */
    private ContainerDialogFragment mPreviewRestrictionInfoDialog;
    /**
     * Slide pager page restored from saved state and passed to the preview dialog when it is shown
     * again.
     */
    private int mSlidePagerCurrentItem;
    /**
     * Set once the preview dialog has been shown, so it is shown at most once per fragment
     * instance.
     */
    private boolean mPreviewRestrictionShown;
    /**
     * Set when the user dismisses the preview dialog, or restored from saved state. Either way it
     * stops the dialog from being shown again.
     */
    private boolean mPreviewRestrictionDismissed;

    /**
     * Height of the drop shadow. It is added to or subtracted from the parallax height so the
     * cover and the first card overlap the shadow exactly.
     */
    private int mShadowHeight;

    /**
     * Status card inserted at the top of a full guide's grid; it is refreshed on resume and after
     * each loading pass.
     */
    private SscGuideDownloadStatusItem mGuideDownloadStatusItem;
    /**
     * True when the screen was opened to follow a download. In that case the blurred placeholder
     * is shown and the normal preview prompt after loading is skipped.
     */
    private boolean mOpenedForDownload;
    /**
     * True while the guide download is running; onPostProcessDisplayItems then shows placeholder
     * cards instead of real chapters.
     */
    private boolean mGuideDownloadInProgress;
    private boolean mStreetIndexDownloadInProgress;
    private boolean mIsFirstOpened;

    /**
     * Update time of the last GuideUpdatedEvent this screen has handled; onResume reloads chapters
     * only when a sticky event carries a different time.
     */
    private Date mLastCheckedUpdate;

    /**
     * Guards showFakeGuideStartBlurredImage so the screenshot and blur are done only once; it is
     * kept in saved state.
     */
    private boolean mBlurredImageShown;

    /**
     * Photographer credit of the cover, received through consume; it is empty until a response
     * with an author arrives.
     */
    private String mCoverAuthor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the orientation fixed while a download this screen follows is running; the
        // GUIDE_DOWNLOAD_INSTALL finish handler releases the lock.
        if (mOpenedForDownload && mGuideDownloadInProgress) {
            ActivityHelper.lockOrientation(getActivity());
        }

        mMode = mSubGuide != null ? DisplayMode.SUB_GUIDE : DisplayMode.GUIDE;

        mParallaxTopViewRect = new Rect();
        mContentViewRect = new Rect();
        mQuickFactsRect = new Rect();

        final ServerSideChapter parentChapter;
        final Guide guide;

        // For a full guide, a new parent chapter is filled from the guide's ids, language and
        // title. A sub-guide is its own parent, and the guide comes from the shared DataController
        // instead.
        if (mSubGuide == null) {
            guide = getGuide();
            parentChapter = new ServerSideChapter();
            parentChapter.setLocationId(guide.getLocationId());
            parentChapter.setGuideId(guide.getGuideId());
            parentChapter.setTripId(guide.getTripId());
            parentChapter.setLanguage(guide.getLanguage());
            parentChapter.setTitle(guide.getTitle());

            TwLog.i(getClass(), "Opened " + guide.getTitle() + " guide from main publisher " +
                guide.getMainPublisher().name());

        } else {
            parentChapter = mSubGuide;
            guide = DataController.getInstance().getCurrentGuide();
        }

        // Puts the parent chapter into the same bundle that parseArguments reads, before
        // parseArguments is called.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        bundle.putSerializable("KEY_PARENT_CHAPTER", parentChapter);

        parseArguments(savedInstanceState);

        GuideDao.GuideUpdatedEvent updatedEvent = EventBus.getDefault().getStickyEvent(GuideDao.GuideUpdatedEvent.class);
        // Records the time of any pending update event for this guide, so that onResume does not
        // reload chapters for an update that was already present when the screen opened.
        mLastCheckedUpdate = (updatedEvent != null && updatedEvent.isForGuide(guide)) ? updatedEvent.getUpdateTime() : null;


        // A null saved state means a fresh open rather than a recreation, so the logging, the key
        // check and the syncs below run once per open.
        if (savedInstanceState == null) {
            GuideManager manager = GuideManager.getInstance();
            GuideDataModel dataModel = manager.getCurrentGuideList().getGuideDataModel(guide.getGuideId());
            // A guide with no data model counts as 0 months outdated, so nothing is logged for it.
            final int monthsOutdated = dataModel != null ? dataModel.getMonthsOutdated() : 0;

            if (monthsOutdated > 0) {
                AnalyticsManager.getInstance().logOutdatedGuideOpened(monthsOutdated);
            }

            // Only full guides whose data model has the value flag set are checked. If the key
            // does not match, an error toast is shown and the screen finishes; the return also
            // skips the trip sync and the update helper.
            if (mMode == DisplayMode.GUIDE && dataModel != null && dataModel.isValue()
                    && !manager.calculateGuideKey(dataModel).equals(dataModel.getKey())) {
                TwLog.w(getClass(), "Guide key does not match, guide most likely tampered with." +
                        "Closing it now!");
                showGenericErrorToast();
                finish();
                return;
            }

            final UserAccountManager userAccountManager = UserAccountManager.getInstance();
            long userId = userAccountManager.getSignedInUserId();
            final Language language = getLanguage();

            // A signed-in user id of 0 means nobody is signed in, so trip sync is skipped. The
            // session is extended in either case.
            if (userId != 0L) {
                TripPlannerDataHelper.syncTripsAsync(userId, false,
                    getApplicationContext(), language, false);
            }

            userAccountManager.extendSessionAsync(false, true,
                isInternetConnectionAvailable(null), language);
        }

        // The update helper is asked to offer an update in onChildChaptersLoadingCompleted. Its
        // callable returns true when the guide database has no location path records for this
        // guide. The helper also gets the warning, update and decline strings.
        mUpdateHelper = new GuideUpdateHelper(guide, (AbstractFragmentActivity) getActivity(),
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return !DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                                .getLocationPathDao().hasRecords(getGuide().getGuideId());
                    }
                },
                getString(R.string.outdated_guide_search_filter_warning),
                getString(R.string.data_mgmt_download_btn_update),
                getString(R.string.dialog_no_thanks),
                null,
                null,
                true,
                true);
    }

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);

        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        mSubGuide = (ServerSideChapter) bundle.getSerializable(KEY_SUB_GUIDE);
        mPreviewRestrictionDismissed = bundle.getBoolean(STATE_PREVIEW_RESTRICTION_DISMISSED, false);
        mSlidePagerCurrentItem = bundle.getInt(STATE_SLIDE_PAGER_CURRENT_ITEM);
        mOpenedForDownload = getArguments().getBoolean(KEY_OPENED_FOR_DOWNLOAD, false);
        // Without saved state the download counts as running exactly when the screen was opened
        // for a download. The street index flag defaults to true only for a city guide that is
        // downloading.
        mGuideDownloadInProgress = bundle.getBoolean(KEY_DOWNLOAD_IN_PROGRESS, mOpenedForDownload);
        mStreetIndexDownloadInProgress = bundle.getBoolean(KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS,
                getGuide().isCity() && mGuideDownloadInProgress);
        mBlurredImageShown = bundle.getBoolean(KEY_BLURRED_IMAGE_SHOWN, false);
        mIsFirstOpened = bundle.getBoolean(KEY_FIRST_OPEN, false);

        final int locationId = getGuide().getGuideId();
        // In sub-guide mode, a path that is only the guide's own id, for example "/42/" for guide
        // 42, is cleared so that onLoadChildChapters rebuilds the full path from the database.
        if (mMode == DisplayMode.SUB_GUIDE && getSscPath().equals("/" + locationId + "/")) {
            setSscPath("");
        }
        TwLog.i("REALFREEMIUM", "parseArguments Setting downloadInProgress to " + mOpenedForDownload);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mShadowHeight = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow);

        final int contentAreaHeight = ViewHelper.getContentAreaHeight(getResources());

        // Full guides get a parallax area that is a fraction of the content height; for example, a
        // height of 1000 px and a multiplier of 0.6 gives 600 px. Sub-guides get 0.
        mParallaxHeight = mMode == DisplayMode.GUIDE ? (int) (contentAreaHeight *
            ActivityHelper.getFloatResource(R.dimen.full_screen_parallax_content_area_multiplier,
                getActivity())) : 0;

        setTitle(mMode == DisplayMode.GUIDE ? getGuide().getTitle() : mSubGuide.getTitle());

        ((GuideStartActivity) getActivity()).overlayAppBar(mMode == DisplayMode.GUIDE);
        mAppBarColor = ((GuideStartActivity) getActivity()).getAppBarColorView();
        mAppBarShadow = ((GuideStartActivity) getActivity()).getAppBarShadowView();

        mCopyrightInfo = findViewById(R.id.copyright_info);
        mCopyrightInfo.setVisibility(View.GONE);
        mCopyrightInfo.setOnClickListener(this);

        mQuickFactsContainer = findViewById(R.id.GuideStartFragment_QuickFactsContainer);

        mGuideCoverScrim = findViewById(R.id.GuideStartFragment_GuideCoverScrim);
        mGuideCover = (ImageView) findViewById(R.id.guide_cover);

        mAppBarColor.setBackgroundColor(getPrimaryColor());
        // The grid is transparent, so the cover behind it shows through the parallax spacer item.
        getRecyclerView().setBackgroundColor(Color.TRANSPARENT);
        // The scrim and quick facts stay hidden until onChildChaptersLoadingCompleted shows them,
        // so they do not appear over an empty grid.
        mGuideCoverScrim.setVisibility(View.INVISIBLE);

        mGuideCoverContainer = findViewById(R.id.GuideStartFragment_GuideCoverContainer);
        mQuickFactsContainer.setVisibility(View.INVISIBLE);

        prepareModeSpecificViews();

        return mContentView;
    }

    private void prepareModeSpecificViews() {
        switch (mMode) {
            case GUIDE:
                prepareViewsForGuide();
                break;

            case SUB_GUIDE:
                prepareViewsForSubGuide();
                break;
        }
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }

    /**
     * Adds the quick-facts panel, may open the upsell screen, and sets the column count. When the
     * parallax height is 0 it pins an opaque app bar with padding under it; otherwise it positions
     * the cover, quick facts and scrim for the unscrolled parallax state.
     */
    private void prepareViewsForGuide() {
        loadQuickFacts();

        showMiniappContainerUpsellIfRequired();

        setSpanCount(getResources().getInteger(R.integer.guide_start_grid_column_count));

        if (mParallaxHeight == 0) {
            mAppBarColor.setAlpha(1f);
            mAppBarShadow.setVisibility(View.VISIBLE);
            // Top padding is the app bar height minus the shadow, so the first card starts where
            // the shadow begins rather than below it.
            getRecyclerView().setPadding(0,
                getResources().getDimensionPixelSize(R.dimen.app_bar_height) - mShadowHeight,
                0, 0);

        } else {
            // Posted because the container's height is only known after layout. With a parallax
            // height of 600, a shadow of 8 and a container of 200 the translation is 408, so the
            // panel's bottom lines up with the cover's lower edge.
            mQuickFactsContainer.post(new Runnable() {
                @Override
                public void run() {
                    // The view may be destroyed before the posted runnable runs, and the fields it
                    // uses are null by then.
                    if (!isViewDestroyed()) {
                        mQuickFactsContainer.setTranslationY(mParallaxHeight - mQuickFactsContainer
                                .getHeight() + mShadowHeight);
                    }
                }
            });

            ViewHelper.positionImageForParallaxAfterLayout(mGuideCover, mParallaxHeight + mShadowHeight);
            mQuickFactsContainer.invalidate();

            // Scaling from the top edge stretches the scrim downward to four times its height, so
            // it still covers the area below the cover as it moves up during scrolling.
            mGuideCoverScrim.setPivotY(0);
            mGuideCoverScrim.setScaleY(4);
            mGuideCoverScrim.setBackgroundColor(ColorManager.GUIDE_COVER_SCRIM_COLOR);

            // The app bar starts fully transparent over the cover; onScroll raises its alpha as
            // the list moves up.
            mAppBarColor.setAlpha(0f);
        }
    }

    private void showMiniappContainerUpsellIfRequired() {
        Activity activity = getActivity();
        if (MiniappContainerUpsellActivity.shouldShowUpsellOnGuideOpen(activity)) {
            startActivity(MiniappContainerUpsellActivity.newIntent(activity));
        }
    }

    /**
     * Sub-guides have no parallax area, so the cover container is hidden. The grid gets a black
     * background at half alpha over the window behind it, and the app bar is opaque with its
     * shadow.
     */
    private void prepareViewsForSubGuide() {
        final RecyclerView recyclerView = getRecyclerView();

        if (mParallaxHeight == 0 && mGuideCoverContainer != null) {
            mGuideCoverContainer.setVisibility(View.GONE);
        }

        recyclerView.setBackgroundColor(ColorManager.getWithAlpha(Color.BLACK,
                mParallaxHeight != 0 ? 0.8f : 0.5f));

        mAppBarColor.setAlpha(1f);
        mAppBarShadow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMode == DisplayMode.GUIDE) {
            if (mGuideDownloadStatusItem != null) {
                mGuideDownloadStatusItem.refresh();
            }

            GuideDao.GuideUpdatedEvent updatedEvent = EventBus.getDefault()
                    .getStickyEvent(GuideDao.GuideUpdatedEvent.class);

            if (updatedEvent != null && updatedEvent.isForGuide(getGuide()) &&
                    updatedEvent.getUpdateTime() != mLastCheckedUpdate) {
                mLastCheckedUpdate = updatedEvent.getUpdateTime();

                if (!isChildChapterLoadingInProgress()) {
                    TwLog.i(getClass(), "Reloading top level chapters after guide update.");
                    startChapterLoading(true);
                }
            }
        }
    }

    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean initialLoading, long limit, long offset) {
        try {
            String path = getSscPath();
            final int locationId = getGuide().getGuideId();
            final int parentLocationId = getParentChapter().getLocationId();

            // The path is rebuilt when it is empty, or when a sub-location's path holds only its
            // own id. The new path is the database's shortest path from the parent to the guide,
            // followed by the parent id and a slash.
            if (path.isEmpty() || (parentLocationId != locationId && path.equals("/" + parentLocationId + "/"))) {
                setSscPath(DBHelperFactory.getHelper(locationId, DatabaseType.GUIDES).getLocationPathDao()
                        .getShortestPath(parentLocationId, locationId).pathString + parentLocationId + "/");
            }

            // A full guide ignores limit and returns all its server-side chapters in the first batch.
            return mMode == DisplayMode.GUIDE ? (offset > 0 ? new ArrayList<ServerSideChapter>() : getGuide().getServerSideChapters()) : mSubGuide.getChildChapters(limit,
                    offset);

        } catch (SQLException e) {
            // If the path lookup fails, the superclass loading is used as a fallback instead of
            // this fragment's chapter source.
            TwLog.e(getClass(), "Could not load location path from database!", e);
            return super.onLoadChildChapters(initialLoading, limit, offset);
        }
    }

    /**
     * Builds placeholder cards to show behind the blurred overlay while the guide downloads. The
     * list has the cover spacer, an introduction, the trip planner, and category cards in one
     * order for city guides and another for other guides; the sample texts are fixed placeholders.
     */
    private List<SscDisplayItem> newFakeChapterList() {
        SscVisualIdentityManager manager = SscVisualIdentityManager.getInstance();
        Guide guide = getGuide();
        int guideId = guide.getGuideId();
        LocationTypeLabel locationType = guide.getLocationTypeLabel();
        List<SscDisplayItem> fakeChapters = new ArrayList<>();

        //Headers
        SscGenericIntroductionCardItem introductionItem = new SscGenericIntroductionCardItem("Introduction",
                "Some fake text that will span more then one line and will make the introduction bigger.", getPrimaryColor());

        // Same spacer height as the real list in onPostProcessDisplayItems, so the placeholder
        // cards line up with the cover.
        SscGuideCoverParallaxItem coverParallaxItem = new SscGuideCoverParallaxItem(mParallaxHeight - mShadowHeight,
                false);

        fakeChapters.add(coverParallaxItem);
        fakeChapters.add(introductionItem);

        SscGenericCardItem nearMeNowCard = new SscGenericCardItem(manager.getIdentity(1000000127, -1, guideId), "");
        SscGenericCardItem garsavexRecomendedCard = new SscGenericCardItem(manager.getIdentity(1000000106, -1,
                guideId), "");
        SscTripPlannerItem tripPlannerCard = new SscTripPlannerItem();
        fakeChapters.add(tripPlannerCard);

        SscGenericCardItem neighborhoodsCard = new SscGenericCardItem(manager.getIdentity(1000000015, -1, guideId),
                "100 locations");
        SscGenericCardItem attractionsCard = new SscGenericCardItem(manager.getIdentity(1000000004, -1, guideId),
                "100 locations");
        SscGenericCardItem toursActivitiesCard = new SscGenericCardItem(manager.getIdentity(1000000122, -1, guideId),
                "");
        SscGenericCardItem travelDealsCard = new SscGenericCardItem(manager.getIdentity(1000000609, -1, guideId), "");
        SscGenericCardItem accommodationsCard = new SscGenericCardItem(manager.getIdentity(1000000007, -1, guideId),
                "100 locations");
        SscGenericCardItem gastronomyCard = new SscGenericCardItem(manager.getIdentity(1000000008, -1, guideId),
                "100 locations");
        SscGenericCardItem nightlifeCard = new SscGenericCardItem(manager.getIdentity(1000000011, -1, guideId),
                "100 locations");
        SscGenericCardItem shoppingCard = new SscGenericCardItem(manager.getIdentity(1000000009, -1, guideId),
                "100 locations");

        SscGenericCardItem countryEssentialsCard = new SscGenericCardItem(manager.getIdentity(1000000104, -1,
                guideId), "");

        SscGenericCardItem citiesCard = new SscGenericCardItem(manager.getIdentity(1000000001, -1, guideId), "");
        SscGenericCardItem regionsCard = new SscGenericCardItem(manager.getIdentity(1000000000, -1, guideId), "");


        SscGenericCardItem mustKnowCard = new SscGenericCardItem(manager.getIdentity(1000000113, -1, guideId), "");

        if (locationType == LocationTypeLabel.CITY) {
            fakeChapters.add(nearMeNowCard);
            fakeChapters.add(garsavexRecomendedCard);
            fakeChapters.add(neighborhoodsCard);
            fakeChapters.add(attractionsCard);
            fakeChapters.add(toursActivitiesCard);
            fakeChapters.add(travelDealsCard);
            fakeChapters.add(accommodationsCard);
            fakeChapters.add(gastronomyCard);
            fakeChapters.add(nightlifeCard);
            fakeChapters.add(shoppingCard);
            fakeChapters.add(countryEssentialsCard);
            fakeChapters.add(mustKnowCard);

        } else {
            fakeChapters.add(mustKnowCard);
            fakeChapters.add(garsavexRecomendedCard);
            fakeChapters.add(citiesCard);
            fakeChapters.add(regionsCard);
            fakeChapters.add(toursActivitiesCard);

            // Among non-city guides, a country gets the travel deals card and any other type gets
            // the country essentials card.
            if (locationType == LocationTypeLabel.COUNTRY) {
                fakeChapters.add(travelDealsCard);
            } else {
                fakeChapters.add(countryEssentialsCard);
            }
        }

        return fakeChapters;
    }

    /**
     * Runs at most once. After the grid has laid out, it takes a bitmap of the whole activity
     * content, blurs it and shows it in an overlay that blocks touches. It then tries to show the
     * preview dialog and, if there is one, makes it non-cancelable and removes the overlay when it
     * is dismissed.
     */
    private void showFakeGuideStartBlurredImage() {
        if (!mBlurredImageShown) {
            mBlurredImageShown = true;

            // Posted so that the snapshot is taken after the pending layout pass, when the
            // placeholder cards have been drawn.
            getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    GuideStartActivity activity = (GuideStartActivity) getActivity();
                    final ImageView fakeGuideStartBlurredImage = activity
                        .getFakeGuideStartBlurredImageView();
                    fakeGuideStartBlurredImage.setOnTouchListener(ViewHelper.newBlockingTouchListener());
                    Bitmap content = ViewHelper.loadBitmapFromView(activity.getActivityContentView());
                    Bitmap blurredContent = ViewHelper.getBlurredImage(content);
                    fakeGuideStartBlurredImage.setImageBitmap(blurredContent);
                    TwLog.i("REALFREEMIUM", "Trying to show preview restriction dialog!");
                    showPreviewRestriction();

                    // The dialog field is null when showPreviewRestriction showed nothing, for
                    // example for a purchased guide. In that case the overlay stays until
                    // onChildChaptersLoadingCompleted hides it.
                    if (mPreviewRestrictionInfoDialog != null) {
                        TwLog.i("REALFREEMIUM", "Showed preview restriction dialog!");
                        mPreviewRestrictionInfoDialog.setCancelable(false);
                        mPreviewRestrictionInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Marks the dialog as dismissed before the overlay fades, so later
                                // loading passes neither show the dialog again nor keep the
                                // overlay.
                                mPreviewRestrictionDismissed = true;
                                hideFakeGuideStartBlurredImage();
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Fades the blurred overlay out over 300 ms and then sets it to GONE, which also stops its
     * touch-blocking listener from catching input. It does nothing once the fragment is detached
     * from its activity.
     */
    private void hideFakeGuideStartBlurredImage() {
        final Activity activity = getActivity();
        if (activity != null) {
            final ImageView fakeGuideStartBlurredImage = ((GuideStartActivity) getActivity())
                .getFakeGuideStartBlurredImageView();
            fakeGuideStartBlurredImage.animate()
                .alpha(0f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fakeGuideStartBlurredImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        }
    }

    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parent, List<ServerSideChapter> children) {
        super.onPostProcessChildChapters(parent, children);

        ListIterator<ServerSideChapter> iterator = children.listIterator();
        while (iterator.hasNext()) {
            ServerSideChapter chapter = iterator.next();

            if (chapter.isMyGuideChapter()) {
                // Removing through the iterator is the way to delete from the list during this
                // loop without a ConcurrentModificationException.
                iterator.remove();

            } else if (chapter.isAccommodationsChapter() && getLocationDetails() == null &&
                (!isLocationDetailsLoading())) {
                loadLocationDetails();
            }
        }

    }

    @Override
    protected void onLocationDetailsLoaded(LocationDetails locationDetails) {
        if (!isChildChapterLoadingInProgress() && !isViewDestroyed()) {
            updateCardContents(getGridDisplayItems());
            updateViews();
        }
    }

    @Override
    protected LocationDetailsLoadingHelper newLocationDetailsLoadingHelper() {
        return new LocationDetailsLoadingHelper(getApplicationContext(), getNetworkManager(),
                mSubGuide != null ? mSubGuide.getLocationId() : getGuide().getLocationId(),
                LOCATION_DETAILS_TAG_CHAPTER_LIST, null, null);
    }

    @Override
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
        TwLog.i("REALFREEMIUM", "onPostProcessDisplayItems.");
        if (!mGuideDownloadInProgress) {
            int itemPosition = 0;

            // Finds where the trip planner goes: right after the item whose chapter has location
            // id 1000000611, or else after the last header. For example, with items [header,
            // header, A, B] and no match it goes at index 2; with a match at index 3 it goes at
            // index 4.
            for (int i = 0; i < displayItems.size(); i++) {
                SscDisplayItem item = displayItems.get(i);
                ServerSideChapter chapter = item.getChapter();
                if (chapter.getLocationId() == 1000000611) {
                    itemPosition = i + 1;
                    break;
                }
                if (item.isHeader()) {
                    itemPosition = i + 1;
                }
            }

            if (getResources().getBoolean(R.bool.enable_trip_planner)) {
                displayItems.add(itemPosition, new SscTripPlannerItem());
            }

            updateCardContents(displayItems);

            if (mMode == DisplayMode.GUIDE) {
                mGuideDownloadStatusItem = new SscGuideDownloadStatusItem(getGuide(), getPrimaryColor());
                // Both inserts go at index 0, so the final order starts with the cover spacer,
                // then the status card.
                displayItems.add(0, mGuideDownloadStatusItem);

                if (mParallaxHeight > 0) {
                    // The spacer is the parallax height minus the shadow, so the first real card
                    // overlaps the shadow at the bottom of the cover.
                    displayItems.add(0, new SscGuideCoverParallaxItem(mParallaxHeight - mShadowHeight,
                            false));
                }
            }

            super.onPostProcessDisplayItems(displayItems);

        } else {
            displayItems.addAll(newFakeChapterList());
        }
    }

    @Override
    protected void startChapterLoading(boolean forceReload) {
        if (forceReload && !isViewDestroyed()) {
            getRecyclerView().setOnScrollListener(null);

            mGuideCoverScrim.setVisibility(View.INVISIBLE);
            mQuickFactsContainer.setVisibility(View.INVISIBLE);

            mGuideCover.setAlpha(1f);
            mGuideCover.setTranslationY(0);
            // The scrim's resting position is just under the cover, at the parallax height plus
            // the shadow; onScroll moves it up from there by totalDy.
            mGuideCoverScrim.setTranslationY(mParallaxHeight + mShadowHeight);
            mGuideCoverScrim.setAlpha(1f);

            if (mMode == DisplayMode.GUIDE && mParallaxHeight != 0) {
                mAppBarShadow.setVisibility(View.INVISIBLE);
                mAppBarColor.setAlpha(0f);

                mQuickFactsContainer.setTranslationY(mParallaxHeight - mQuickFactsContainer
                        .getHeight() + mShadowHeight);
            }
        }

        super.startChapterLoading(forceReload);
    }

    @Override
    protected void onChildChaptersLoadingCompleted(boolean initialLoading) {
        super.onChildChaptersLoadingCompleted(initialLoading);

        if (!isViewDestroyed()) {
            mGuideCoverScrim.setVisibility(View.VISIBLE);
            mQuickFactsContainer.setVisibility(View.VISIBLE);

            // The preview prompt follows only a first load that was not opened for a download, and
            // only if no update was offered and the app prompter handled nothing. After a
            // configuration change, tryUpdate is not called at all, because the || stops at the
            // first true value.
            if (!mOpenedForDownload && initialLoading && (isRecreatedAfterConfigChange() || !
                mUpdateHelper.tryUpdate())
                && !new AppPrompter((AbstractFragmentActivity) getActivity()).handleGuideOpen()) {
                showPreviewRestriction();
            } else if (mBlurredImageShown && (mPreviewRestrictionInfoDialog == null ||
                mPreviewRestrictionDismissed)) {
                hideFakeGuideStartBlurredImage();
            }

            final RecyclerView gridView = getRecyclerView();
            if (gridView != null) {
                gridView.scrollToPosition(0);

                // Returning true lets every frame draw. onGridDrawn removes this listener once it
                // finds the top view, so until then it runs again on each frame.
                gridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                    .OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        onGridDrawn(gridView, this);
                        return true;
                    }
                });

                if (initialLoading && MastercardAustriaPostDownloadDialogFragment.shouldShow(
                    getGuide(), getChildChapters())) {
                    ActivityHelper.transitionSlideUp(getActivity());
                    startActivity(MastercardAustriaPostDownloadDialogActivity.newIntent
                        (getActivity()));
                }

                if (mGuideDownloadStatusItem != null) {
                    mGuideDownloadStatusItem.refresh();
                }
            }
        }
    }


    @SuppressWarnings("ConstantConditions")
    private void onGridDrawn(final RecyclerView recyclerView, final ViewTreeObserver.OnPreDrawListener obs) {

        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setOnScrollListener(new RecyclerViewScrollDetector(GuideStartFragment.this));
                TwLog.i(getClass(), "SSC RecyclerView onPreDraw handling...");

                // At least two children are needed because the child at index 1 is the reference
                // view; with fewer, the listener stays in place and the check runs again on the
                // next frame.
                if (isAdded() && !isViewDestroyed() && recyclerView.getChildCount() >= 2) {
                    mTopView = recyclerView.getChildAt(1);

                    if (mTopView != null) {
                        if (!getResources().getBoolean(R.bool.force_single_color_primary_headers)) {
                            SscGridAdapter adapter = getAdapter();
                            final List<SscDisplayItem> dataSource = adapter.getDataSource();
                            final int dataSourceSize = dataSource.size();

                            for (int i = 0; i < dataSourceSize; i++) {
                                SscDisplayItem item = dataSource.get(i);

                                if (item.isHeader()) {
                                    item.setPrimaryColor(getPrimaryColor());
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        // Rebuilding the menu lets onCreateOptionsMenu add the search item now
                        // that chapter loading has finished.
                        getActivity().supportInvalidateOptionsMenu();

                        final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                        if (vto.isAlive()) {
                            TwLog.i(getClass(), "SSC RecyclerView removing onPreDraw listener...");
                            vto.removeOnPreDrawListener(obs);
                        }

                        if (mMode == DisplayMode.GUIDE && mOpenedForDownload) {
                            showFakeGuideStartBlurredImage();
                        }
                    }
                }
            }
        }, 300);

    }

    /**
     * Shows the preview dialog only for a full guide that the signed-in user has not bought. It is
     * skipped while the activity is finishing or another dialog is showing, and when the dialog
     * was already shown or dismissed or the screen is a first open.
     */
    private void showPreviewRestriction() {
        if (!getActivity().isFinishing()) {
            if (!getDialogManager().isShowingDialog()) {
                if (mMode == DisplayMode.GUIDE &&
                    !GuideManager.getInstance().getCurrentGuideList().isPurchased(getGuide().getGuideId(),
                        UserAccountManager.getInstance().getSignedInUserId())) {
                    if (!mPreviewRestrictionShown && !mPreviewRestrictionDismissed && !mIsFirstOpened) {
                        mPreviewRestrictionInfoDialog = showPreviewRestrictionInfoDialog(getGuide(), !mIsFirstOpened,
                            false, mGuideDownloadInProgress, mSlidePagerCurrentItem);
                        mPreviewRestrictionShown = true;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isChildChapterLoadingInProgress() && isAdded()) {
            inflater.inflate(R.menu.menu_action_search, menu);

            if (mMode != DisplayMode.SUB_GUIDE) {
                final boolean forceShowIcons = (DeviceInfo.getFormFactor() != FormFactor.PHONE || getResources()
                    .getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE);

                final int itemCount = menu.size();

                for (int i = 0; i < itemCount; ++i) {
                    MenuItem menuItem = menu.getItem(i);

                    if (forceShowIcons) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }
        }
    }

    @Override
    protected boolean showMapAction() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final boolean consumed;

        switch (menuItem.getItemId()) {
            case R.id.action_map:
                consumed = true;

                Intent intent = new Intent(getApplicationContext(), MapActivity.class);

                if (mMode == DisplayMode.GUIDE) {
                    intent.putExtra("current_guide", (Serializable) getGuide());

                } else {
                    intent.putExtra("server_side_chapter", mSubGuide);
                }

                startActivity(intent);
                break;

            default:
                consumed = super.onOptionsItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * Reuses the quick-facts fragment found by its tag, so recreation does not add a second copy.
     * It then sets the scrim direction, this fragment as the guide info listener, and the guide.
     */
    private void loadQuickFacts() {
        final FragmentManager fm = getChildFragmentManager();
        QuickFactsFragment quickFactsFragment = (QuickFactsFragment) fm.findFragmentByTag(
            QuickFactsFragment.class.getSimpleName());

        if (quickFactsFragment == null) {
            quickFactsFragment = new QuickFactsFragment();
            fm.beginTransaction()
                .add(R.id.GuideStartFragment_QuickFactsContainer,
                    quickFactsFragment, QuickFactsFragment.class.getSimpleName())
                .commit();
            // Runs the add right away, so the new fragment is already in the container when its
            // setters are called.
            fm.executePendingTransactions();
        }

        quickFactsFragment.setScrimOrientation(QuickFactsFragment.ScrimOrientation.BOTTOM_TO_TOP);
        quickFactsFragment.setGuideInfoListener(this);
        quickFactsFragment.setGuide(getGuide());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void loadGuideCover() {
        String imagePath = PhotoManager.getGuideCoverImagePath(getApplicationContext(), getGuide().getGuideId());
        RequestOptions opts = new RequestOptions();
        opts.diskCacheStrategy(PhotoManager.getDiskCacheStrategy(imagePath));
        if (mMode == DisplayMode.SUB_GUIDE) {
            opts.transform(new BlurTransformation(getApplicationContext()));
        }
        RequestBuilder<Bitmap> builder = Glide.with(getApplicationContext()).asBitmap().load(imagePath)
            .apply(opts)
            .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                    boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide's default behaviour.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                    DataSource dataSource, boolean isFirstResource) {
                    if (ColorManager.getInstance().areDynamicColorsEnabled()) {
                        final int color = FocusColorExtractor.getFocusColor(resource);

                        // A focus colour of 0 counts as no result, so the existing primary colour
                        // is kept. The app bar is still repainted with it.
                        if (color != 0) {
                            setPrimaryColor(color);
                        }
                        mAppBarColor.setBackgroundColor(getPrimaryColor());
                    }
                    // Returning false lets Glide still put the bitmap into the image view with the
                    // cross-fade.
                    return false;
                }
            });
        builder.transition(BitmapTransitionOptions.withCrossFade(300))
            .into((ImageView) findViewById(R.id.guide_cover));
    }

    @Override
    public void setPrimaryColor(int primaryColor) {
        super.setPrimaryColor(primaryColor);

        if (mTopView != null) {
            final View introductionContentView = findViewById(R.id.SscIntroductionItem_ContentContainer);
            final View fakeIntroductionContentView =
                    findViewById(R.id.ssc_generic_introduction_card_content_container);

            if (!getResources().getBoolean(R.bool.force_single_color_primary_headers)) {
                if (introductionContentView != null) {
                    introductionContentView.setBackgroundColor(primaryColor);
                }

                if (fakeIntroductionContentView != null) {
                    fakeIntroductionContentView.setBackgroundColor(primaryColor);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        mGuideCoverScrim = null;
        mAppBarColor = null;
        mAppBarShadow = null;

        Glide.with(getApplicationContext()).clear(mGuideCover);
        mGuideCover = null;

        mTopView = null;

        mQuickFactsContainer = null;

        mParallaxTopViewRect.setEmpty();
        mContentViewRect.setEmpty();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getActivity().getChangingConfigurations() == 0) {
            UserAccountManager.getInstance().extendSessionAsync(false, true, isInternetConnectionAvailable
                (null), getLanguage());
        }

        mGuideDownloadStatusItem = null;

        mMode = null;
        mSubGuide = null;

        mParallaxTopViewRect = null;
        mContentViewRect = null;
        mPreviewRestrictionInfoDialog = null;
        mPreviewRestrictionShown = false;

        super.onDestroy();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_guide_start;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copyright_info:
                getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
                break;
        }
    }

    @Override
    public void onScroll(RecyclerView recyclerView, float dy, float totalDy) {
        super.onScroll(recyclerView, dy, totalDy);

        if (mParallaxHeight == 0) {
            return;
        }

        mContentView.getGlobalVisibleRect(mContentViewRect);

        final int oldVisibleTop = mParallaxTopViewRect.top;

        if (recyclerView.getChildCount() >= 2) {
            final View topView = recyclerView.getChildAt(1);
            // Prefers the card's content view and falls back to the introduction card's container,
            // so both real and placeholder grids give a reference view.
            mTopView = topView != null ? topView.findViewById(R.id.content) : null;

            if (mTopView == null) {
                mTopView = topView != null ? topView.findViewById(R.id.SscIntroductionItem_ContentContainer) : null;
            }
            if (mTopView != null) {
                mTopView.getGlobalVisibleRect(mParallaxTopViewRect);

                // Final position reached, no need to continue
                if (mParallaxTopViewRect.top < mContentViewRect.top ||
                    (oldVisibleTop == mContentViewRect.top + mParallaxHeight &&
                        oldVisibleTop == mParallaxTopViewRect.top)) {
                    return;
                }

                // With a parallax height of 600, totalDy -300 gives alpha (600-300)/600 = 0.5; the
                // clamp keeps totalDy -900 at -600, which gives alpha 0 instead of a negative
                // value.
                final float totalDelta = Math.max(totalDy, -mParallaxHeight);
                final float alpha = (mParallaxHeight + totalDelta) / mParallaxHeight;

                mQuickFactsContainer.getGlobalVisibleRect(mQuickFactsRect);

                mGuideCover.setTranslationY(totalDy / 2);

                mQuickFactsContainer.setTranslationY(mParallaxHeight + mShadowHeight -
                        mQuickFactsRect.height() + totalDy / 2);

                // The app bar reaches full alpha when the scroll covers the parallax height plus
                // the shadow view minus the app bar height; for example, 300 / (600 + 8 - 56) ≈
                // 0.54.
                final float appBarAlpha = -totalDy / (mParallaxHeight + mAppBarShadow.getHeight() -
                    mAppBarColor.getHeight());

                mGuideCover.setAlpha(1f - appBarAlpha);
                // The quick facts are hidden once the reference view's top reaches theirs, so they
                // do not show through the rising cards.
                mQuickFactsContainer.setVisibility(mParallaxTopViewRect.top <= mQuickFactsRect.top ? View.INVISIBLE :
                    View.VISIBLE);

                if (!TextUtils.isEmpty(mCoverAuthor)) {
                    mCopyrightInfo.setVisibility(mParallaxTopViewRect.top < 0 || mParallaxTopViewRect.top > mCopyrightInfo
                            .getBottom() ? View.VISIBLE : View.INVISIBLE);
                }

                mAppBarColor.setAlpha(appBarAlpha);

                // The grid background goes up to 50% black, scaled by the app bar alpha and capped
                // once that alpha reaches 1.
                recyclerView.setBackgroundColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f *
                    (appBarAlpha < 1f ? appBarAlpha : 1f)));

                // This alpha is set after the value from appBarAlpha above, so the cover's final
                // alpha is the one derived from the clamped delta.
                mGuideCover.setAlpha(alpha);
                mGuideCoverScrim.setTranslationY(mParallaxHeight + mShadowHeight + totalDy);
                mGuideCoverScrim.setAlpha(alpha);
                mGuideCoverScrim.setVisibility(mGuideCoverScrim.getAlpha() > 0f ? View.VISIBLE : View.INVISIBLE);

                // The shadow appears only once the app bar is fully opaque, where it marks the
                // edge over the scrolled cards.
                mAppBarShadow.setVisibility(appBarAlpha < 1f ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Empty overrides, so the superclass handling of restricted-guide and purchase events does not
     * run for this screen.
     */
    @Override
    public void onEventMainThread(GuideRestrictedEvent event) {

    }

    @Override
    public void onEventMainThread(ItemPurchasedEvent event) {
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
        // While this screen follows a download, start and progress events are removed from the
        // sticky store, so they are not delivered again to later subscribers.
        if (mGuideDownloadInProgress) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
        if (mGuideDownloadInProgress) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        // A finished facilities install reloads the chapters. A finished guide download reloads
        // them only when it is for this guide and this screen still counts the download as
        // running.
        switch (event.getTask().getTaskType()) {
            case FACILITIES_DOWNLOAD_INSTALL:
                startChapterLoading(true);
                break;
            // The guide download this screen was opened for has ended: leave the download state
            // and show the real chapters.
            case GUIDE_DOWNLOAD_INSTALL:
                if (mGuideDownloadInProgress && event.getTask().getGuideId() == getGuide().getGuideId()) {
                    // Clearing the flag before reloading makes onPostProcessDisplayItems build the
                    // real chapter list instead of the placeholders; the open preview dialog is
                    // also told the download has ended.
                    mGuideDownloadInProgress = false;
                    ActivityHelper.unlockOrientation(getActivity());
                    if (mPreviewRestrictionInfoDialog != null && mPreviewRestrictionInfoDialog.getNestedFragment() != null) {
                        ((PreviewRestrictionInfoFragment) mPreviewRestrictionInfoDialog.getNestedFragment()).setDownloadInProgress(false);
                    }
                    startChapterLoading(true);
                }
                break;
        }
    }

    @Override
    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_SUB_GUIDE, mSubGuide);
        if (mPreviewRestrictionInfoDialog != null && mPreviewRestrictionInfoDialog
            .getNestedFragment() != null) {
            int currentSlidePageIndicatorItem = ((PreviewRestrictionInfoFragment)
                mPreviewRestrictionInfoDialog.getNestedFragment()).getSlidePager().getCurrentItem();
            outState.putInt(STATE_SLIDE_PAGER_CURRENT_ITEM, currentSlidePageIndicatorItem);
        }
        outState.putBoolean(STATE_PREVIEW_RESTRICTION_DISMISSED,
            mPreviewRestrictionInfoDialog == null || !mPreviewRestrictionInfoDialog.isVisible());
        outState.putBoolean(KEY_DOWNLOAD_IN_PROGRESS, mGuideDownloadInProgress);
        outState.putBoolean(KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS, mStreetIndexDownloadInProgress);
        outState.putBoolean(KEY_BLURRED_IMAGE_SHOWN, mBlurredImageShown);
    }

    @Override
    public void consume(final GuideInfoResponse response) {
        if (response != null && response.isApiStatusOK()) {
            final String author = response.getCoverMediaAuthor();

            if (!TextUtils.isEmpty(author)) {
                mCoverAuthor = author;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCopyrightInfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.GUIDE_START;
    }
}
