/*
 * Decides at each start of this screen whether to show a splash screen or a pager of introduction
 * slides. It then runs a background startup job that opens the core and per-guide databases,
 * applies migrations and starts server refreshes before handing off through the deep-link handler.
 * Control goes from onCreate either straight into beginStartupTask or through the slides, whose
 * close buttons and the location permission result also lead there. The background job reports
 * back only through EventBus events handled in onEventMainThread, which either launches the next
 * activity or shows a storage error. The selected slide and whether the slides are up survive
 * recreation through the saved instance state.
 */
package com.garsavex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.map.provider.skobbler.SkobblerMapProvider;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.Publisher;
import com.garsavex.network.ServerConfig;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.view.DefaultSplashScreenPresenter;
import com.garsavex.view.ParallaxPageTransformer;
import com.garsavex.view.SplashScreenPresenter;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 *
 * The entry activity of the app; shows the splash screen or the introduction slides,
 * runs the startup task and then launches the next activity.
 *
 */
public class Main extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Request code for the location permission request made when the introduction is closed.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 0;
    /**
     * Bundle keys under which onSaveInstanceState stores the selected slide and whether the slides
     * are up; onCreate reads them back.
     */
    private static final String KEY_CURRENT_INTRODUCTION_PAGE = "CURRENT_INTRODUCTION_PAGE";
    private static final String KEY_INTRODUCTION_SHOWING = "INTRODUCTION_SHOWING";

    private ViewPager mIntroSlidePager;
    private SlidePagerAdapter mIntroPagerAdapter;
    private CirclePageIndicator mIntroPageIndicator;
    private View mIntroPageControlsDivider;
    private Button mIntroSkipButton;
    private View mIntroNextButton;
    private Button mIntroStartAppButton;
    private View mSplashScreen;
    private PermissionHelper mPermissionHelper;
    private ProgressDialog mProgressDialog;
    private StartupTask mStartupTask;
    private SplashScreenPresenter mSplashScreenPresenter;
    /**
     * Index of the selected slide. onPageSelected keeps it current, and it is restored after
     * recreation so the pager reopens on the same page.
     */
    private int mCurrentIntroductionPage;
    /**
     * Read from the splash presenter; the startup job pads its run time up to this value. It stays
     * 0 when the activity is recreated with the slides showing, because no presenter is created
     * then.
     */
    private long mMinimumSplashScreenDurationMilliseconds;
    /**
     * Set whenever the slides are or will be shown, so that onResume logs the introduction screen
     * view.
     */
    private boolean mTrackAsIntroduction;
    /**
     * False for the single-slide variant, which hides the skip, next and start buttons, the page
     * indicator and the control container.
     */
    private boolean mShowSlideControls;
    /**
     * Also read on the startup job's background thread, both to decide on the splash padding sleep
     * and to place the progress dialog.
     */
    private boolean mIntroductionShowing;
    /**
     * When false, closing the introduction skips the location permission request and starts the
     * job directly.
     */
    private boolean mAskForLocationPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mPermissionHelper = new PermissionHelper();

        // The same preferences hold the introduction-shown flag that onClick sets and that the
        // splash branch below reads.
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        // A saved state means the activity is being recreated, for example after a rotation. Only
        // the slide state is restored, so the session counters and version bookkeeping below run
        // once per real start.
        if (savedInstanceState != null) {
            mCurrentIntroductionPage = savedInstanceState.getInt(KEY_CURRENT_INTRODUCTION_PAGE, 0);
            mIntroductionShowing = savedInstanceState.getBoolean(KEY_INTRODUCTION_SHOWING, false);
        } else {
            // Increments the count that is used to determine how many times the user has started the app.
            preferences.incrementAppSessionCount();
            preferences.updateLastStartAppVersion();
            preferences.incrementAppSessionCountCurrentVersion();

            // Stores the active map provider version as the last-start map version, then compares
            // the stored value with the bundled resource version. When they are equal, the map
            // resources are flagged as reloaded. The stored value is then replaced by the resource
            // version.
            preferences.setLastStartMapVersion(SkobblerMapProvider.getActiveMapVersion());

            final String activeSkobblerMapResourceVersion = getString(R.string.skobbler_max_version);
            if (preferences.getLastStartMapVersion().equals(activeSkobblerMapResourceVersion)) {
                preferences.setSkobblerMapResourcesReloaded(true);
            }

            preferences.setLastStartMapVersion(activeSkobblerMapResourceVersion);

            // On the very first start, the current map version is seeded with the bundled resource
            // version.
            if (preferences.isFirstStartup()) {
                preferences.setSkobblerCurrentVersion(activeSkobblerMapResourceVersion);
            }

            // refresh invalid client ids in the background
            DeviceInfo.getInstance().refreshInvalidClientIdsAsync();
        }

        // Number of standard introduction slides from resources; 0 disables the introduction path
        // in the splash branch.
        final int introductionSlideCount = getResources().getInteger(R.integer.intro_slide_count);

        mSplashScreen = findViewById(R.id.splash_screen);
        mIntroSlidePager = (ViewPager) findViewById(R.id.Main_IntroductionSlidePager);
        mIntroPagerAdapter = new SlidePagerAdapter();
        mIntroPageIndicator = (CirclePageIndicator) findViewById(R.id.Main_SlidePageIndicator);
        mIntroSkipButton = (Button) findViewById(R.id.Main_IntroductionSkipButton);
        mIntroStartAppButton = (Button) findViewById(R.id.Main_IntroductionStartAppButton);
        mIntroNextButton = findViewById(R.id.Main_IntroductionNextButton);
        mIntroPageControlsDivider = findViewById(R.id.Main_IntroductionPageControlsDivider);

        // After recreation with the slides up, they are rebuilt directly, with no splash screen
        // and no fade-in.
        if (mIntroductionShowing) {
            mTrackAsIntroduction = true;
            showIntroductionSlides(introductionSlideCount);
        } else {
            mSplashScreenPresenter = new DefaultSplashScreenPresenter();
            mMinimumSplashScreenDurationMilliseconds = mSplashScreenPresenter.getMinimumSplashScreenDurationMilliseconds();
            mSplashScreenPresenter.showSplashScreen(mSplashScreen, getLanguage());

            // Slides appear 1500 ms after the splash screen only when slides exist and have not
            // been shown yet; closing them later starts the job. Otherwise the job starts at once
            // while the splash is visible.
            if ((introductionSlideCount > 0) && !preferences.isAppIntroductionShown()) {
                mTrackAsIntroduction = true;
                mSplashScreen.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showIntroductionSlides(introductionSlideCount);
                    }
                }, 1500);
            } else {
                beginStartupTask();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // do not report the introduction page view if the activity is recreated after a configuration change
        if (!isRecreatedAfterConfigChange() && mTrackAsIntroduction) {
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.INTRODUCTION, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so launchMainActivityAndFinish forwards the latest one rather than
        // the intent the activity was created with.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CURRENT_INTRODUCTION_PAGE, mCurrentIntroductionPage);
        outState.putBoolean(KEY_INTRODUCTION_SHOWING, mIntroductionShowing);
    }

    private void showIntroductionSlides(final int introSlideCount) {
        // Guards the delayed call from onCreate, which can run after onDestroy has cleared this
        // view.
        if (mSplashScreen == null) {
            return;
        }

        // The splash view stays under the fading-in pager for 3000 ms, losing its background and
        // then being hidden.
        ViewHelper.removeViewBackgroundWithDelay(mSplashScreen, 3000);
        // Low-profile mode dims the system bars while the slides are on screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Fade in only on a fresh display. This is read before mIntroductionShowing is set true
        // below, because afterwards it would always be true.
        final boolean animate = !mIntroductionShowing;
        mSplashScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSplashScreen != null) {
                    mSplashScreen.setVisibility(View.GONE);
                }
            }
        }, 3000);

        ParallaxPageTransformer transformer = new ParallaxPageTransformer();
        mIntroductionShowing = true;

        final String applicationIdContainerApp = getString(R.string.application_id_container_app);
        // One container app id gets a single custom slide with a destination button and a guide
        // count instead of the numbered slides. That variant has no slide controls and no location
        // request.
        if ("com.garsavex.miniapp_298511_free".equals(applicationIdContainerApp)) {
            // Special handling for FTS
            mShowSlideControls = false;
            mAskForLocationPermission = false;

            Language language = getLanguage();

            View pageView = getLayoutInflater().inflate(R.layout.fts_intro_slide, mIntroSlidePager, false);
            pageView.findViewById(R.id.action_choose_a_destination).setOnClickListener(this);
            ImageView publisherLogo = (ImageView) pageView.findViewById(R.id.PublisherBrandLogo);

            // Shows the default publisher logo for the current language, or hides the logo when
            // the language has none.
            Publisher defaultPublisher = Publisher.getDefaultForLanguage(language);
            if (defaultPublisher != Publisher.NONE) {
                publisherLogo.setImageResource(DecorationHelper.getPublisherDefaultLogoResId(defaultPublisher));
            } else {
                publisherLogo.setVisibility(View.GONE);
            }

            // The first bullet embeds the number of cached server-listed guides for the language,
            // formatted by ViewHelper.
            TextView bullet1 = (TextView) pageView.findViewById(R.id.fts_introduction_slide_bullet_1);
            bullet1.setText(getString(
                    R.string.fts_introduction_slide_bullet_1,
                    ViewHelper.getCommunicatedLocationNumberFormat(
                            GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size()
                    )
            ));

            mIntroPagerAdapter.addSlide(pageView);
        } else {
            mShowSlideControls = true;
            mAskForLocationPermission = true;

            // Slides are numbered from 1. Slide i looks up drawables and strings whose names end
            // in i, so the second slide uses intro_slide_title_2. Resources are needed for every
            // index up to the count.
            for (int i = 1; i <= introSlideCount; i++) {
                View pageView = getLayoutInflater().inflate(R.layout.introduction_slide_page, mIntroSlidePager, false);
                ImageView coverImage = (ImageView) pageView.findViewById(R.id.IntroductionSlidePage_CoverImage);
                coverImage.setImageResource(getResources().getIdentifier("bg_intro_slide_" + i, "drawable", "com.garsavex.miniapp_298511_free"));
                ImageView icon = (ImageView) pageView.findViewById(R.id.IntroductionSlidePage_Icon);
                icon.setImageResource(getResources().getIdentifier("ic_intro_slide_" + i, "drawable", "com.garsavex.miniapp_298511_free"));
                TextView title = (TextView) pageView.findViewById(R.id.IntroductionSlidePage_Title);
                title.setText(getResources().getIdentifier("intro_slide_title_" + i, "string", "com.garsavex.miniapp_298511_free"));
                TextView text = (TextView) pageView.findViewById(R.id.IntroductionSlidePage_Text);
                text.setText(getResources().getIdentifier("intro_slide_text_" + i, "string", "com.garsavex.miniapp_298511_free"));

                // Only the last slide's full-page tap detector is active; tapping it closes the
                // introduction the same way the start button does.
                if (i == introSlideCount) {
                    pageView.findViewById(R.id.IntroductionSlidePage_TapDetector).setOnClickListener(this);
                } else {
                    pageView.findViewById(R.id.IntroductionSlidePage_TapDetector).setVisibility(View.GONE);
                }

                mIntroPagerAdapter.addSlide(pageView);
            }

            // The cover image moves with a factor of 2.0, while the icon, title and text share one
            // different factor, so they shift against each other between pages.
            transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.IntroductionSlidePage_CoverImage, 2.0f, 2.0f));
            transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.IntroductionSlidePage_Icon, -101.1986f, -101.1986f));
            transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.IntroductionSlidePage_Title, -101.1986f, -101.1986f));
            transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.IntroductionSlidePage_Text, -101.1986f, -101.1986f));
        }

        mIntroSlidePager.setAdapter(mIntroPagerAdapter);
        mIntroSlidePager.setPageTransformer(true, transformer);
        // Restores the page saved before recreation, or page 0 on a fresh start.
        mIntroSlidePager.setCurrentItem(mCurrentIntroductionPage);
        mIntroSkipButton.setOnClickListener(this);
        mIntroNextButton.setOnClickListener(this);
        mIntroStartAppButton.setOnClickListener(this);
        mIntroSlidePager.addOnPageChangeListener(this);

        if (mShowSlideControls) {
            mIntroPageControlsDivider.setVisibility(View.VISIBLE);
        }

        // With a single slide the indicator is not attached. Otherwise it follows the pager but is
        // made visible only when slide controls are on.
        if (introSlideCount != 1) {
            mIntroSlidePager.addOnPageChangeListener(mIntroPageIndicator);
            mIntroPageIndicator.setViewPager(mIntroSlidePager);

            if (mShowSlideControls) {
                mIntroPageIndicator.setVisibility(View.VISIBLE);
            }
        }

        // The page listener was added after setCurrentItem, so onPageSelected is called directly
        // to set the button visibility for the restored page.
        onPageSelected(mCurrentIntroductionPage);
        mIntroSlidePager.setVisibility(View.VISIBLE);

        View controlContainer = findViewById(R.id.Main_IntroductionControlContainer);
        // On a fresh display the pager and controls fade in over 500 ms; a restored display
        // appears at once.
        if (animate) {
            mIntroSlidePager.setAlpha(0.0f);

            Interpolator interpolator = new AccelerateDecelerateInterpolator();
            mIntroSlidePager.animate()
                    .alpha(1.0f)
                    .setInterpolator(interpolator)
                    .setDuration(500)
                    .start();

            if (controlContainer != null) {
                if (mShowSlideControls) {
                    controlContainer.setAlpha(0.0f);
                    controlContainer.animate()
                            .alpha(1.0f)
                            .setInterpolator(interpolator)
                            .setDuration(500)
                            .start();
                } else {
                    controlContainer.setVisibility(View.GONE);
                }
            }
        }

        // Also covers the restored case, where the animation branch above is skipped.
        if (!mShowSlideControls && (controlContainer != null)) {
            controlContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIntroductionPage = position;
        // For example, with 4 slides, positions 0 to 2 show skip and next, and position 3 shows
        // only the start button.
        final boolean isLastPage = (position == (mIntroPagerAdapter.getCount() - 1));

        if (mShowSlideControls) {
            mIntroStartAppButton.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
            mIntroSkipButton.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
            mIntroNextButton.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // The destination button posts a sticky event selecting the guides page, which keeps it
        // available to subscribers that register later. It then falls through to close the
        // introduction like the other buttons.
        switch (v.getId()) {
            case R.id.action_choose_a_destination:
                EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(
                        MainActivity.StartScreenPage.GUIDES
                ));
                // no break
            case R.id.IntroductionSlidePage_TapDetector:
            case R.id.Main_IntroductionSkipButton:
            case R.id.Main_IntroductionStartAppButton:
                // Locks the orientation so a rotation cannot recreate the activity while the
                // permission prompt or the startup job runs.
                ActivityHelper.lockOrientation(this);

                // Marks the introduction as seen so later starts take the splash-only path in
                // onCreate.
                DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);

                AnalyticsManager.getInstance().logIntroductionClosed(mIntroSlidePager.getCurrentItem());

                // When a request is made, startup waits for its result, and
                // onRequestPermissionsResult then begins the job.
                if (!hasLocationPermission() && mAskForLocationPermission) {
                    mPermissionHelper.checkAndRequest(
                            PERMISSION_REQUEST_CODE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            getString(R.string.permission_rationale_location),
                            null,
                            this
                    );
                } else {
                    beginStartupTask();
                }

                break;

            case R.id.Main_IntroductionNextButton:
                // Advances one page with a smooth scroll. The next button is hidden on the last
                // page, so it cannot move past the end.
                mIntroSlidePager.setCurrentItem(mIntroSlidePager.getCurrentItem() + 1, true);
                break;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results the helper reports as valid start the job, and startup proceeds whether or
        // not the permission was granted.
        final PermissionHelper.PermissionCheckResult result =
                mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (result.isValid()) {
            final boolean isGranted = result.isGranted();
            // The request is logged unless it was denied with do-not-ask-again checked and no
            // rationale shown.
            if (isGranted || result.isPermissionRationaleShown() || !result.isDontAskAgainChecked()) {
                AnalyticsManager.getInstance().logPermissionRequested(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        "INTRODUCTION",
                        "FIRST_START",
                        isGranted
                );
            }

            beginStartupTask();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if beginStartupTask registered this activity.
        final EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }

        if (mSplashScreenPresenter != null) {
            mSplashScreenPresenter.removeCallbacks();
            mSplashScreenPresenter = null;
        }

        // cancel(true) interrupts the background thread, which can cut the splash padding sleep
        // short. The isCancelled checks in doInBackground keep events from being posted for this
        // destroyed activity.
        if (mStartupTask != null) {
            mStartupTask.cancel(true);
            mStartupTask = null;
        }

        // Dismissing here keeps the dialog window from outliving its activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        if (mSplashScreen != null) {
            mSplashScreen.removeCallbacks(null);
        }
        mSplashScreen = null;
        mIntroSlidePager = null;
        mIntroPagerAdapter = null;
        mIntroPageIndicator = null;
        mIntroPageControlsDivider = null;
        mIntroSkipButton = null;
        mIntroNextButton = null;
        mIntroStartAppButton = null;
        mIntroSlidePager = null;

        super.onDestroy();
    }

    /**
     * Reads the free bytes of the internal files directory. At 8,000,000 bytes the blocking error
     * is shown and false is returned, so startup does not begin. At 30,000,000 bytes only a
     * warning is shown and true is returned. At 60,000,000 bytes nothing is shown.
     */
    private boolean hasEnoughSpaceToStart() {

        // Check if there is enough space for the application to start.
        final long freeSpace = StorageHelper.freeBytesInPath(StorageManager.getInstance().getInternalFilesDir());
        final IDialogManager dialogManager = getDialogManager();
        // Below 10,000,000 free bytes the app does not start. The error dialog finishes the
        // activity when it is clicked.
        if (freeSpace < 10000000L) {
            // Display a message (modal dialog) that informs the user that there is not enough space available.
            ActivityHelper.lockOrientation(this);
            dialogManager.showError(
                    getString(R.string.service_download_no_space_left)
            ).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Skips finish when the activity's fragment manager is already destroyed.
                    if (!getSupportFragmentManager().isDestroyed()) {
                        finish();
                    }
                }
            });

            return false;
        } else if (freeSpace < 50000000L) {
            // Display a warning (non-modal dialog) that informs the user that there is not a lot of space left.
            dialogManager.showInfo(getString(R.string.warning_running_low_on_space));
        }

        return true;
    }

    /**
     * Wraps the current intent through DeeplinkHandlerActivity.newIntent and closes this screen so
     * that back does not return to it.
     */
    public void launchMainActivityAndFinish() {
        startActivity(DeeplinkHandlerActivity.newIntent(getIntent(), this));
        finish();
    }

    @Override
    public void onBackPressed() {
        // no op; the back button is ignored on this screen
    }

    /**
     * EventBus calls this on the main thread for events the startup job posts from its background
     * thread. Only the complete and inaccessible events act; the other values are ignored.
     */
    public void onEventMainThread(StartupEvent event) {
        TwLog.d(getClass(), "Main class onEventMainThread: " + event);

        switch (event) {
            case MESSAGE_STARTUP_COMPLETE:
                TwLog.i(getClass(), "Received startup complete event");
                launchMainActivityAndFinish();
                break;

            case MESSAGE_DATABASE_FILE_INACCESSIBLE:
                // The help button opens an external help page. However the dialog closes, its
                // dismiss listener finishes the activity.
                ActivityHelper.lockOrientation(getActivity());
                getDialogManager().showPromptUser(
                                        getString(R.string.common_error),
                                        getString(R.string.inaccessible_storage_error),
                                        null,
                                        getString(R.string.common_help),
                                        null,
                                        null
                                ).setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(ActivityHelper.createExternalUrlIntent(
                                        getString(R.string.zendesk_inaccessible_storage_help_link)));
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();   // Quit app.
                            }
                        });
                break;

            default:
                break;
        }
    }

    /**
     * Starts at most one job per activity instance, and only if storage suffices. Registering
     * before executing ensures the job's events have a subscriber. It is called from onCreate, the
     * close buttons and the permission result.
     */
    private void beginStartupTask() {
        if (hasEnoughSpaceToStart() && (mStartupTask == null)) {
            EventBus.getDefault().register(this);
            mStartupTask = new StartupTask();
            mStartupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Runs the startup work off the main thread and reports results through EventBus rather than
     * through onPostExecute.
     */
    private class StartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Stays locked for the whole run and is unlocked in onPostExecute, which AsyncTask
            // does not call after cancellation.
            ActivityHelper.lockOrientation(Main.this);

            // set up the initial progress dialog, providing some generic text
            UserSharedPreferences preferences = UserSharedPreferences.get();
            // The dialog appears only on the first startup or the first start of this app version.
            // Its message reads as a database upgrade only when this is not the first startup and
            // migrations are pending, for example on the first start after an update with pending
            // migrations.
            if (preferences.isFirstStartup() || preferences.getAppStartCountCurrentVersion() == 1) {
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = new ProgressDialog(Main.this);
                    mProgressDialog.setMessage(getString(
                            preferences.isFirstStartup() || !MigrationManager.hasPendingMigrations() ? R.string.dialog_wait_text : R.string.database_upgrade_progress
                    ));
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    // Without the slides, the dialog sits at the bottom of the window over the
                    // splash screen.
                    if (!mIntroductionShowing) {
                        Window window = mProgressDialog.getWindow();
                        if (window != null) {
                            window.setGravity(Gravity.BOTTOM);
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            TwLog.i(getClass(), "Startup task first line");

            final long taskStartMillis = System.currentTimeMillis();

            // Removes the factory's helpers before the databases are opened again below.
            DBHelperFactory.removeHelpers();

            try {
                // initialize the core database
                DBHelperFactory.getHelper(DatabaseType.CORE).getWritableDatabase();

                // open all guide databases
                List<Integer> guideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao().getDistinctGuideIds();
                // Opens one guides database for each distinct guide id listed in the core
                // database.
                for (Integer guideId : guideIds) {
                    DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getWritableDatabase();
                }
            } catch (Exception e) {
                // Notify the system that a database file has failed to open.
                // The event displays an error message to the user and the
                // activity finishes when the dialog is dismissed.
                TwLog.e(getClass(), "Guide initialization failed", e);

                if (!isCancelled()) {
                    EventBus.getDefault().post(StartupEvent.MESSAGE_DATABASE_FILE_INACCESSIBLE);
                }

                // The early return skips migrations, the network work and the
                // initialization-complete flag, so no startup-complete event follows.
                return null;
            }

            //
            // At this point, we have access to the databases.
            //

            // perform data migrations after the databases are initialized
            MigrationManager.getInstance().migrate();

            // The calls below use the language and signed-in user read here for registration, the
            // guide and package lists, session extension, sync and pending sale retries.
            Language language = getLanguage();
            ApiManager.getInstance().registerDeviceAsync(
                    null,
                    getApplicationContext(),
                    language
            );
            UserAccountManager userAccountManager = UserAccountManager.getInstance();
            long currentUserId = userAccountManager.getSignedInUserId();
            GuideManager guideManager = GuideManager.getInstance();
            guideManager.updateGuideList(currentUserId, language);
            guideManager.updatePackageList(currentUserId, language);
            ServerConfig.refresh();
            SingleGuideAppUtils.updateSingleGuideIfNeeded(getApplicationContext(), language);
            userAccountManager.extendSessionAsync(
                    true,
                    true,
                    getNetworkManager().isActiveNetworkConnected(),
                    language
            );
            guideManager.syncDownAsync(userAccountManager.getSignedInUserId(), true, language);
            guideManager.retryPendingMobileSalesAsync(currentUserId, language);
            AnalyticsManager.getInstance().onAppOpen(getApplicationContext());

            // Sleep additional time so total time is at least the minimum splash screen duration

            final long taskCompleteMillis = System.currentTimeMillis();
            final long taskDurationMillis = taskCompleteMillis - taskStartMillis;
            // For example, with a 2000 ms minimum and 1200 ms of work, the thread sleeps 800 ms.
            // Work longer than 2000 ms gives a negative remainder and no sleep.
            final long remainingSplashScreenMillis = mMinimumSplashScreenDurationMilliseconds - taskDurationMillis;
            // No padding once initialization has already completed in this process, or while the
            // slides are showing.
            if (!AppState.getInstance().isInitializationComplete() && !mIntroductionShowing && (remainingSplashScreenMillis > 0)) {
                try {
                    Thread.sleep(remainingSplashScreenMillis);
                } catch (InterruptedException e) {
                    TwLog.i(getClass(), "Sleep interrupted: ", e);
                }
            }

            AppState.getInstance().setInitializationComplete();

            // Not posted after cancellation, since the activity has unregistered by then.
            if (!isCancelled()) {
                TwLog.i(getClass(), "Sending startup complete event");
                EventBus.getDefault().post(StartupEvent.MESSAGE_STARTUP_COMPLETE);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ActivityHelper.unlockOrientation(Main.this);
        }
    }

    /**
     * Events the startup job posts to this activity. onEventMainThread acts on
     * MESSAGE_DATABASE_FILE_INACCESSIBLE and MESSAGE_STARTUP_COMPLETE; the other two values reach
     * its default branch.
     */
    public enum StartupEvent {
        MESSAGE_STARTUP_DATABASE_INITIALIZATION_START,
        MESSAGE_STARTUP_DATABASE_INITIALIZATION_FINISHED,
        MESSAGE_DATABASE_FILE_INACCESSIBLE,
        MESSAGE_STARTUP_COMPLETE
    }
}
