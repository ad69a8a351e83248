/*
 * Shows a swipeable pager of place detail pages for one guide, with a toolbar title, an optional
 * title-edit dialog, ads and preview-restriction handling. Callers build the launch Intent through
 * the static factories, which put the page items in the static sItems handoff, while the guide,
 * parent container, index, color and limited flag go in the extras. During creation parseExtras
 * moves those items into mItems, validates the extras and loads guide restrictions, and then the
 * pager adapter is built. After that, onPageSelected and the fragment callbacks onTitleLoaded and
 * onColorLoaded keep the toolbar title, color, edit menu item and ad presenter in step with the
 * visible page. EventBus purchase and restriction events update the restriction overlays while the
 * activity is resumed.
 */
package com.garsavex.activities.placedetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.developer.DeveloperOptionsFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.ScrollViewFragmentPagerAdPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pages are driven by the index stored in mSelectedIndex, which every page-related callback checks
 * against before touching the toolbar.
 */
public class PlaceDetailActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener, PlaceDetailListener, TextView.OnEditorActionListener {

    public static final String KEY_FRAGMENT_PLACE_DETAIL_ITEM = "FRAGMENT_PLACE_DETAIL_ITEM";
    public static final String KEY_GUIDE = "GUIDE";
    public static final String KEY_PARENT_CHAPTER = "PARENT_CHAPTER";
    public static final String KEY_PARENT_PLACE_LIST = "PARENT_PLACE_LIST";
    public static final String KEY_PRIMARY_COLOR = "PARENT_COLOR";
    public static final String KEY_LIMITED_MODE = "KEY_LIMITED_MODE";
    private static final String TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN = "ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN";
    private static final String KEY_CALLER = "CALLER";
    private static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";

    /**
     * Passed to the banner ad presenter as its rotation interval: 1000 * 15 = 15000 ms.
     */
    private static final int POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS = 1000 * 15;

    /**
     * Inflated once on the first title edit and reused for later dialogs; its parent view is what
     * the dialog shows.
     */
    private EditText mTitleEditView;
    private TextView mTitleView;
    /**
     * Taken from sItems during creation; every page index, including mSelectedIndex, refers to a
     * position in this list.
     */
    private ArrayList<PlaceDetailItem> mItems;
    private ServerSideChapter mParentChapter;
    private PlaceList mParentPlaceList;
    private Guide mGuide;
    /**
     * Position of the page on screen, updated in onPageSelected and saved across recreation;
     * setupEditActionItem rejects a negative value.
     */
    private int mSelectedIndex;
    private ViewPager mViewPager;
    private PlaceDetailPagerAdapter mAdapter;
    private Toolbar mAppBar;
    private MenuItem mTitleEditMenuItem;
    private boolean mLimitedMode;
    private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;
    private String mCaller;
    /**
     * Created only when mNativeAdsEnabled is false, so each use is guarded by that same flag.
     */
    private ScrollViewFragmentPagerAdPresenter mAdPresenter;
    private boolean mShowChapterIdOnTap;
    private boolean mNativeAdsEnabled;
    private boolean mSyncGuideNavigation;
    /**
     * Static handoff for the page items, because the list is not written to the Intent or Bundle.
     * getIntent and saveItems fill it, restoreItems empties it into mItems, and clearItems drops
     * it. Building a second Intent before this activity reads the list replaces the earlier one.
     */
    private static ArrayList<PlaceDetailItem> sItems;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poi_detail);

        // Native ads need both the "B" variant of the bannerVsNativeAds2 test and the current
        // language key in the configured array; otherwise the banner presenter is used.
        mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant("bannerVsNativeAds2")) && Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        mShowChapterIdOnTap = preferences.shouldShowChapterIdOnTap();
        mSyncGuideNavigation = preferences.shouldSyncGuideNavigation();

        // Has to run before the items check and the adapter, since it fills mItems, mGuide, the
        // parent and mSelectedIndex, and it may throw on bad extras.
        parseExtras(savedInstanceState);

        // When sItems was not filled before this instance was created, for example when no factory
        // Intent led here, there is nothing to page through, so the activity ends at once.
        if (mItems == null || mItems.isEmpty()) {
            TwLog.e(getClass(), "You must pass a list of PlaceDetail items to this activity!");
            finish();
            return;
        }

        // parseExtras stored the color before mAppBar existed, so the toolbar background is set
        // here by hand.
        int parentColor = getPrimaryColor();

        mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        mAppBar.setBackgroundColor(parentColor);

        setSupportActionBar(mAppBar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final View navigationContainer = findViewById(R.id.PoiDetailActivity_NavigationContainer);
        mTitleView = (TextView) findViewById(R.id.PoiDetailActivity_Title);
        mTitleView.setText(getString(R.string.common_loading_data));

        // The adapter gets exactly one of mParentChapter and mParentPlaceList as non-null, because
        // parseExtras throws otherwise.
        mAdapter = new PlaceDetailPagerAdapter(getSupportFragmentManager(), mItems, mGuide, mParentChapter, mParentPlaceList, parentColor, mLimitedMode);
        mViewPager = (ViewPager) findViewById(R.id.PoiDetailActivity_FragmentPager);
        mViewPager.setPageMarginDrawable(android.R.color.transparent);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);
        // A non-zero index moves the pager and so reaches onPageSelected through the listener set
        // above. Index 0 leaves the pager where it already is, which the delayed runnable below
        // covers.
        mViewPager.setCurrentItem(mSelectedIndex);

        registerHeaderView(navigationContainer, true);

        // After recreation the selected page is restored without replaying this first-page setup.
        if (savedInstanceState == null) {
            // On first creation, trigger onPageSelected for the initial page after a short delay
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the call if the activity was torn down during the one-second delay or
                    // the user has already swiped away from page 0.
                    if (!getSupportFragmentManager().isDestroyed() && mViewPager.getCurrentItem() == 0) {
                        onPageSelected(0);
                    }
                }
            }, 1000);
        }

        enableInitialAutoHideForFragmentViewPager(mViewPager);

        // The banner presenter is wired to the pager and the banner container so it can follow the
        // visible page's scroll view.
        if (!mNativeAdsEnabled) {
            mAdPresenter = new ScrollViewFragmentPagerAdPresenter(this, mGuide, mParentChapter, (ViewGroup) findViewById(R.id.TwBannerAdContainer), mViewPager,
                    true, POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS);
        }

        mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_place_detail_activity, menu);

        // Menu creation can come after the first onPageSelected, so the edit item's visibility is
        // set again here once the item exists.
        mTitleEditMenuItem = menu.findItem(R.id.action_edit);
        setupEditActionItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // The static item list is dropped before the default up handling so it is not kept
            // after leaving.
            case android.R.id.home:
                clearItems();
                handled = super.onOptionsItemSelected(item);
                break;

            case R.id.action_edit:
                showTitleEditUi();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @SuppressLint("InflateParams")
    private void showTitleEditUi() {

        // The EditText keeps its inflated parent, so later calls reuse the same view and its
        // layout.
        if (mTitleEditView == null) {
            final View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_place_detail_title_edit, null, false);
            mTitleEditView = (EditText) dialogContentView.findViewById(R.id.DialogTitleEdit_EditText);
        }

        // Starts from the current header text, for example the loaded place name, which the posted
        // selection then highlights in full so typing replaces it.
        mTitleEditView.setText(mTitleView.getText());
        mTitleEditView.setOnEditorActionListener(this);
        // Posted so the selection is applied after the text change has been handled by the view.
        mTitleEditView.post(new Runnable() {
            @Override
            public void run() {
                mTitleEditView.setSelection(0, mTitleEditView.getText().length());
            }
        });

        final String title = getString(R.string.common_add_name);
        final String positiveButtonText = getString(R.string.action_save);
        final String negativeButtonText = getString(R.string.dialog_cancel);

        // The EditText's parent layout is the dialog's content, so the keyboard and editor
        // callbacks run on the same EditText that saveChanges reads.
        final CustomViewDialogFragment dialog = getDialogManager().showPromptUser(title, null, (ViewGroup) mTitleEditView.getParent(),
                positiveButtonText, negativeButtonText, null);
        dialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Only the save button applies the edit; cancel or dismiss leave the title
                // unchanged.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    saveChanges();
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Fires on the keyboard Done action, or on any key event that is a key-up or carries the
        // Enter key code. Returning false leaves the event to the default handling as well.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && (event.getAction() == KeyEvent.ACTION_UP || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            getDialogManager().dismissDialog();
            saveChanges();
        }

        return false;
    }

    /**
     * Text is trimmed before the emptiness check, so "  Cafe  " saves as "Cafe" and "   " saves
     * nothing.
     */
    private void saveChanges() {
        hideSoftTouchKeyboard(mTitleEditView);
        final String newTitle = mTitleEditView.getText().toString().trim();

        if (!TextUtils.isEmpty(newTitle)) {

            applyTitleEdit(newTitle);
        }
    }

    /**
     * Updates the header through onTitleLoaded with the selected item, so isCurrentPage passes,
     * and then hands the new title to the visible fragment to keep.
     */
    private void applyTitleEdit(final String newTitle) {

        if (mTitleView != null) {
            onTitleLoaded(mItems.get(mSelectedIndex), newTitle);

            final AbstractFragment focusedFragment = mAdapter.getFragment(mSelectedIndex);

            // A fragment that does not implement PlaceDetailTitleEditListener cannot keep the
            // edit, so only the header changes and the problem is logged.
            try {
                PlaceDetailTitleEditListener fragmentPlaceDetailTitleEditListener = (PlaceDetailTitleEditListener) focusedFragment;
                fragmentPlaceDetailTitleEditListener.onTitleEditCompleted(newTitle);
            } catch (ClassCastException e) {
                TwLog.e(PlaceDetailActivity.class,
                        "Fragment doesn't implement PlaceDetailTitleEditListener interface, so can't save edited title!", e);
            }
        }
    }

    @Override
    protected void onResume() {
        // The onEventMainThread handlers below receive events only between this registration and
        // onPause.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onStart() {

        // mAdPresenter exists only when native ads are off, so the same flag guards every call to
        // it.
        if (!mNativeAdsEnabled) {
            mAdPresenter.onStart();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {

        if (!mNativeAdsEnabled) {
            mAdPresenter.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The delayed first-page runnable checks that the fragment manager is destroyed before
        // touching these views.
        mInterstitialAdPresenter = null;
        mAdPresenter = null;
        mAppBar = null;
        mTitleView = null;
        mViewPager = null;
        mTitleEditView = null;

        super.onDestroy();
    }

    private void parseExtras(final Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();

        // Saved state wins over launch extras for the flag, color and index. The caller, guide and
        // parent are always read from the launch extras.
        Bundle b = savedInstanceState != null ? savedInstanceState : extras;

        // Must come first so mItems is set before onCreate checks it.
        restoreItems();
        mCaller = extras.getString(KEY_CALLER);
        mGuide = (Guide) extras.getSerializable(KEY_GUIDE);
        mParentChapter = (ServerSideChapter) extras.getSerializable(KEY_PARENT_CHAPTER);
        mParentPlaceList = (PlaceList) extras.getSerializable(KEY_PARENT_PLACE_LIST);
        mLimitedMode = b.getBoolean(KEY_LIMITED_MODE, false);
        // Goes through the override, which skips the toolbar because mAppBar is still null at this
        // point.
        setPrimaryColor(b.getInt(KEY_PRIMARY_COLOR, 0));
        mSelectedIndex = b.getInt(KEY_SELECTED_INDEX, 0);

        // The guide is checked before the restriction load below, which needs it.
        if (mGuide == null) {
            throw new IllegalArgumentException("You must pass a guide as an intent extra to this activity!");
        }

        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
        // Restrictions are loaded again when none are loaded yet or they belong to another guide.
        // The guide is made current first.
        if (!previewRestrictionManager.areGuideRestrictionsLoaded() || !previewRestrictionManager.isCurrentGuide(mGuide)) {
            DataController.getInstance().setCurrentGuide(mGuide);
            loadGuideRestrictionsOrThrow();
        }

        // Exactly one parent source is allowed: neither one, or both together, throw.
        if (mParentChapter == null && mParentPlaceList == null) {
            throw new IllegalArgumentException(
                    "You must pass the parent chapter or place list as an intent extra to this activity!");
        }

        if (mParentChapter != null && mParentPlaceList != null) {
            throw new IllegalArgumentException(
                    "You must pass the parent chapter or place list (NOT THE BOTH OF THEM) as an intent extra to this activity!");
        }
    }

    /**
     * Any failure is rethrown as a RuntimeException whose message carries the caller, language,
     * guide and parent chapter, with the original exception as its cause.
     */
    private void loadGuideRestrictionsOrThrow() {

        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(mGuide);
        } catch (Exception e) {

            StringBuilder sb = new StringBuilder();
            sb.append("Failed loading guide restrictions!");
            sb.append("\nPOI Detail called from: ").append(TextUtils.isEmpty(mCaller) ? "N/A" : mCaller);
            sb.append("\nLanguage: ").append(getLanguage());
            sb.append("\nGuide: ");
            // In the parseExtras flow mGuide is already checked for null before this runs, so the
            // else branch is the one used there.
            if (mGuide == null) {
                sb.append(mParentChapter != null ? mParentChapter.getGuideId() : "N/A");
            } else {
                sb.append(mGuide.getName()).append("|").append(mGuide.getGuideId()).append("|").append(mGuide.getLanguage());
            }
            sb.append("\nParent chapter: ");
            if (mParentChapter == null) {
                sb.append("N/A");
            } else {
                sb.append(mParentChapter.getTitle()).append("|").append(mParentChapter.getLocationId()).append("|").append(
                        mParentChapter.getLanguage());
            }
            sb.append("\n");

            throw new RuntimeException(sb.toString(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item list cannot be put in the Bundle, so it goes back into the static handoff and
        // restoreItems takes it again on recreation.
        saveItems();
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
        outState.putSerializable(KEY_PARENT_PLACE_LIST, mParentPlaceList);
        outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);
        outState.putInt(KEY_PRIMARY_COLOR, getPrimaryColor());
        outState.putBoolean(KEY_LIMITED_MODE, mLimitedMode);
    }

    /**
     * Keeps the toolbar in step with the stored color whenever a page or callback changes it, once
     * the toolbar exists.
     */
    @Override
    public void setPrimaryColor(final int color) {

        super.setPrimaryColor(color);

        if (mAppBar != null) {
            mAppBar.setBackgroundColor(color);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Not used.
    }

    /**
     * Called by the pager on swipes and non-zero setCurrentItem, and by the delayed runnable for
     * page 0. The fragment may not be created yet, in which case only the header and index change.
     */
    @Override
    public void onPageSelected(final int position) {

        this.showHeaders(true);

        mSelectedIndex = position;

        final AbstractFragment focusedFragment = mAdapter.getFragment(position);

        if (focusedFragment != null && mItems != null && !mItems.isEmpty()) {
            PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();

            // Every check must hold. For example, with an action-count trigger of 5, a count of 15
            // passes (15 % 5 = 0 and 15 / 5 = 3, 3 % 3 = 0), while 5 and 10 fail the second test.
            // A count of 0 passes both tests.
            if ((mInterstitialAdPresenter != null && mInterstitialAdPresenter.showAd())
                    && !isRecreatedAfterConfigChange()
                    && previewRestrictionManager.areGuideRestrictionsLoaded()
                    && previewRestrictionManager.isCurrentGuide(mGuide)
                    && !GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(),
                    UserAccountManager.getInstance().getSignedInUserId())
                    && previewRestrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED
                    && (GuideInternalInterstitialAdPresenter.getActionCount() % GuideInternalInterstitialAdPresenter.getActionCountTrigger()) == 0
                    && (GuideInternalInterstitialAdPresenter.getActionCount() / GuideInternalInterstitialAdPresenter.getActionCountTrigger()) % 3 == 0) {
                /* Shared conditions to show guide restriction info dialog:
                 * 1. Interstitial ad presenter allows showing an ad
                 * 2. No configuration change
                 * 3. Guide restrictions are loaded for the current guide
                 * 4. Guide is not purchased
                 * 5. Restricted POIs are not displayed as locked
                 * 6. Action count reaches every third multiple of the action count trigger
                 */
                focusedFragment.showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
            }

            // Each page decides for itself whether its title can be edited.
            setupEditActionItem();

            // Each item's data value is used as its ID. On PoiDetailFragment pages it is cast to
            // Integer for the navigation sync, so those items must carry an Integer.
            final PlaceDetailItem item = mItems.get(mSelectedIndex);
            final Serializable itemId = item.getData();

            if (mShowChapterIdOnTap) {
                Toast.makeText(getActivity(), "Opened place with ID: " + itemId, Toast.LENGTH_LONG).show();
            }

            if (mSyncGuideNavigation && item.getPageClass().equals(PoiDetailFragment.class)) {
                DeveloperOptionsFragment.syncGuideNavigation(getActivity(), (Integer) itemId);
            }

            // The title is set right away from the fragment; pages that load it later report
            // through onTitleLoaded.
            onTitleLoaded(item, focusedFragment.getTitle(getResources()));

            setPrimaryColor(focusedFragment.getPrimaryColor());

            // The cast assumes the page's main scrollable view is a ScrollView; a null view skips
            // the ad, auto-hide and keyboard steps.
            final ScrollView detailFragmentScrollView = (ScrollView) focusedFragment.getMainScrollableView();
            focusedFragment.setUserVisibleHint(true);

            if (detailFragmentScrollView != null) {

                // update ad presenter
                if (!mNativeAdsEnabled) {
                    mAdPresenter.onPageSelected(detailFragmentScrollView);
                }

                // Pages that do not auto-hide keep the headers pinned on screen.
                if (focusedFragment.shouldAutoHideNavigationBar()) {
                    this.enableNavigationAutoHide(detailFragmentScrollView);
                } else {
                    this.showHeaders(true);
                }

                hideSoftTouchKeyboard(null);
            }
        }
    }

    /**
     * Does nothing until the menu is created and the adapter exists, so early calls from
     * onPageSelected or onTitleLoaded are harmless.
     */
    private void setupEditActionItem() {

        if (mTitleEditMenuItem != null && mAdapter != null) {

            // A negative index means a bad selection, so the exception text carries the launch
            // context to trace it.
            if (mSelectedIndex < 0) {

                throw new IllegalStateException("Selected page index is " + mSelectedIndex + ". Opened from "
                        + getLaunchedFromActivityName() + ", paren chapter = " + mParentChapter + ", parent placelist = "
                        + mParentPlaceList + ", guide = " + mGuide + ", limited mode = " + mLimitedMode + ", items = " + mItems);
            }

            final AbstractFragment focusedFragment = mAdapter.getFragment(mSelectedIndex);

            boolean canEditTitle = false;

            // A page that is not a PlaceDetailTitleEditListener leaves canEditTitle false, so the
            // edit item is hidden instead of failing.
            try {
                PlaceDetailTitleEditListener fragmentPlaceDetailTitleEditListener = (PlaceDetailTitleEditListener) focusedFragment;
                canEditTitle = fragmentPlaceDetailTitleEditListener.canEditTitle();
            } catch (ClassCastException e) {
                TwLog.w(PlaceDetailActivity.class,
                        "Fragment " + focusedFragment
                                + " doesn't implement PlaceDetailTitleEditListener interface, hiding title edit UI");
            }

            mTitleEditMenuItem.setVisible(canEditTitle);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // Not used.
    }

    /**
     * Fragment callback; colors from pages other than the visible one are ignored.
     */
    @Override
    public void onColorLoaded(final PlaceDetailItem item, final int color) {
        if (isCurrentPage(item)) {
            setPrimaryColor(color);
        }
    }

    /**
     * Fragment callback, also used by applyTitleEdit; the header and the window title change only
     * for the visible page.
     */
    @Override
    public void onTitleLoaded(final PlaceDetailItem item, final String title) {
        if (isCurrentPage(item)) {
            setupEditActionItem();

            mTitleView.setText(title);
            this.setTitle(title);
        }
    }

    /**
     * Matches by list position via indexOf, so with equal items [A, B, A] and index 2 selected, a
     * callback for A resolves to index 0 and is ignored.
     */
    private boolean isCurrentPage(final PlaceDetailItem item) {
        return mItems != null
                && mSelectedIndex == mItems.indexOf(item);
    }

    /**
     * Intent to open a {@link PlaceDetailActivity} that displays details about a {@link ServerSideChapter}.
     *
     * @param context             Context.
     * @param guide               Parent {@link Guide}.
     * @param parentParentChapter Parent {@link ServerSideChapter} of the items.
     * @param currentPlaceList    Parent {@link PlaceList} of the items.
     * @param items               {@link PlaceDetailItem}s to show at PoI detail screen.
     * @param poiIndex            Index of the initial {@link PlaceDetailItem} to focus the view on.
     * @param limitedMode         True to start activity in limited mode, false otherwise.
     * @return Intent to launch the {@link PlaceDetailActivity} with provided arguments.
     */
    public static Intent newPlaceDetailIntent(final Context context, final Guide guide, final ServerSideChapter parentParentChapter,
                                              final PlaceList currentPlaceList, final List<PlaceDetailItem> items, final int poiIndex, final boolean limitedMode) {

        // Passes the place list first and the chapter second to match getIntent's parameter order,
        // and uses color 0.
        return getIntent(context, guide, currentPlaceList, parentParentChapter, items, poiIndex, 0, limitedMode);
    }

    /**
     * Intent to open a {@link PlaceDetailActivity} that displays details about a {@link PlaceList}.
     *
     * @param context         Context.
     * @param guide           Parent {@link Guide}.
     * @param parentPlaceList Parent {@link PlaceList} encapsulating list of {@link Place}s.
     * @param items           List of {@link PlaceDetailItem}s to show at detail screen.
     * @param poiIndex        Index of the initial {@link PlaceDetailItem} to focus the view on.
     * @param primaryColor    Primary color to use to decorate app bar background.
     * @param limitedMode     True to start activity in limited mode, false otherwise.
     * @return Intent to launch the {@link PlaceDetailActivity} with provided arguments.
     */
    public static Intent newPlaceDetailIntent(final Context context, final Guide guide, final PlaceList parentPlaceList,
                                              final List<PlaceDetailItem> items, final int poiIndex, final int primaryColor, final boolean limitedMode) {

        return getIntent(context, guide, parentPlaceList, null, items, poiIndex, primaryColor, limitedMode);
    }

    /**
     * Intent to open a {@link PlaceDetailActivity} that displays information about a given {@link Place}.
     *
     * @param context         Context.
     * @param guide           Parent {@link Guide}.
     * @param parentChapter   Parent {@link PlaceList} to which given list of items belongs to.
     * @param items           List of {@link PlaceDetailItem}s to show in detail screen.
     * @param position        Index of the initial {@link PlaceDetailItem} to focus the view on.
     * @param primaryColor    Primary color to use to decorate app bar background.
     * @return Intent to launch the {@link PlaceDetailActivity} with provided arguments.
     */
    public static Intent newPlaceDetailIntent(final Context context, final Guide guide, final PlaceList parentChapter,
                                              final List<PlaceDetailItem> items, final int position, final int primaryColor) {

        // Same as the place-list factory but always starts outside limited mode.
        return getIntent(context, guide, parentChapter, null, items, position, primaryColor, false);
    }

    /**
     * Both parents may be passed, but parseExtras then throws, so callers must supply exactly one.
     */
    private static Intent getIntent(final Context context, final Guide guide, final PlaceList parentPlaceList, final ServerSideChapter parentChapter,
                                    final List<PlaceDetailItem> items, final int poiIndex, final int primaryColor, final boolean limitedMode) {

        Intent intent = new Intent(context, PlaceDetailActivity.class);
        // Recorded only for the diagnostic message when restriction loading fails.
        intent.putExtra(KEY_CALLER, context.getClass().getSimpleName());
        intent.putExtra(KEY_GUIDE, guide);

        if (parentPlaceList != null) {
            intent.putExtra(KEY_PARENT_PLACE_LIST, parentPlaceList);
        }

        if (parentChapter != null) {
            intent.putExtra(KEY_PARENT_CHAPTER, parentChapter);
        }

        // Copies the list into the static handoff, not the Intent; a later call replaces it before
        // this activity reads it.
        sItems = new ArrayList<>(items);
        intent.putExtra(KEY_SELECTED_INDEX, poiIndex);
        intent.putExtra(KEY_PRIMARY_COLOR, primaryColor);
        intent.putExtra(KEY_LIMITED_MODE, limitedMode);

        return intent;
    }

    /**
     * Builds the add-to-trip tutorial shown at most twice, with a display condition tied to the
     * guide's ID.
     */
    public static Tutorial newAddToTripOnPlaceDetailOpenTutorial(final Guide guide) {

        return TutorialBuilder.with(TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN)
                .setMessageResId(R.string.tutorial_message_add_to_trip)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true)
                .setTotalMaxDisplayCount(2)
                .addDisplayCondition(new GuideIdTutorialDisplayCondition(guide.getGuideId(), 1))
                .build();
    }

    /**
     * Refreshes the selected page and its two neighbours, the ones the pager is likely to keep
     * alive. With index 0 of 3 items, i runs -1, 0, 1 and -1 is skipped. With index 2, i runs 1,
     * 2, 3 and 3 is skipped.
     */
    private void updatePageRestrictionOverlay(boolean isRestricted) {

        if (mItems == null || mItems.isEmpty()) {
            return;
        }

        // Update the restriction overlays of the selected page and its neighbouring pages.
        for (int i = mSelectedIndex - 1, max = mSelectedIndex + 1, maxIndex = mItems.size(); i <= max; i++) {
            if (i < maxIndex && i >= 0) {
                AbstractFragment fragment = mAdapter.getFragment(i);
                if (fragment != null) {
                    fragment.updatePreviewRestrictionOverlayVisibility(isRestricted);
                }
            }
        }

        AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
        // Only a newly restricted page gets the info dialog, and only if its fragment is attached.
        if (isRestricted && fragment != null && fragment.isAdded()) {
            fragment.showPreviewRestrictionInfoDialog(mGuide, true, false);
        }
    }

    /**
     * A purchase lifts the overlays on the nearby pages without showing any dialog.
     */
    public void onEventMainThread(ItemPurchasedEvent event) {
        updatePageRestrictionOverlay(false);
    }

    public void onEventMainThread(GuideRestrictedEvent event) {
        // Restriction events for other guides are ignored.
        if (event.getGuideId() == mGuide.getGuideId()) {
            updatePageRestrictionOverlay(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super may only close a dialog or pop a fragment; the shared list is dropped only when
        // the activity is really closing.
        if (isFinishing()) {
            clearItems();
        }
    }

    /**
     * Takes ownership of the handed-off list and clears the static field, so a later launch cannot
     * see this list.
     */
    private void restoreItems() {
        mItems = sItems;
        sItems = null;
    }

    /**
     * Shares the same list object with the static field until restoreItems or clearItems runs.
     */
    private void saveItems() {
        sItems = mItems;
    }

    private void clearItems() {
        sItems = null;
        mItems = null;
    }
}
