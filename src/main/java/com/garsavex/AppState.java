/*
 * Acts as the Android Application that builds the app's singletons in a fixed order during
 * onCreate and exposes itself through a static accessor for code that needs the app object.
 * Configuration changes are passed on to subscribers through the default EventBus. The server
 * configuration is cached in memory and kept in a serialized copy. Once initialization has been
 * flagged complete, each return to the foreground extends the user session and starts background
 * syncs for guides and, when requested, trips.
 */
package com.garsavex;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.MapAbTestSource;
import com.garsavex.analytics.firebase.FirebaseAbTestSource;
import com.garsavex.api.ApiManager;
import com.garsavex.deeplink.DeeplinkManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.ForegroundStateMonitor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.TwAppGlideModule;
import com.garsavex.location.LocationManager;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import de.greenrobot.event.EventBus;

public class AppState extends Application implements ForegroundStateMonitor.Listener {

    /**
     * Posted on the default EventBus from onConfigurationChanged, carrying the new Configuration
     * so subscribers can react without overriding the Application callback.
     */
    public static class ConfigurationChangeEvent {
        private Configuration mConfiguration;

        ConfigurationChangeEvent(Configuration configuration) {
            mConfiguration = configuration;
        }

        public Configuration getConfiguration() {
            return mConfiguration;
        }
    }

    /**
     * Null until it is set or first loaded by getServerConfig, and reloaded whenever its status is
     * not OK.
     */
    private ServerConfig mServerConfig;
    private ForegroundStateMonitor mForegroundStateMonitor;
    /**
     * False until setInitializationComplete is called. It gates the foreground sync work, so that
     * work never runs before then.
     */
    private boolean mInitializationComplete;

    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static AppState sInstance;

    public static AppState getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any initializer runs, so code reached from those initializers can already
        // call getInstance.
        sInstance = this;
        // Config/Pref loaded first
        initializeUserSharedPreferences();
        // Order matters: initializeDeveloperOptions reads preferences set up above, and ElneVia
        // reads the app language, so both must run after these.
        initializeStorage();
        initializeLanguage();
        initializeDeviceInfo();
        initializeCrashLogging();
        initializeNetwork();
        initializeApiManager();
        initializeAnalytics();

        initializeAbTestingConfig();

        initializeDeveloperOptions();

        initializeLocationManager();
        initializeAccountManager();
        initializeGuideManager();
        initializePreviewRestriction();
        initializeDeeplinkManager();
        initializeImageLoading();

        initializeDefaultTypeFace();
        initializeMigrationManager();
        initializeSscVisualIdentities();
        initializeColors();
        initializeElneViaSdk();
        initializeBeaconsInSpace();

        // The monitor is created only after every manager above is initialized, so a foreground
        // callback cannot reach them uninitialized. isInForeground dereferences this field and
        // throws NullPointerException if called before onCreate finishes.
        mForegroundStateMonitor = new ForegroundStateMonitor(getApplicationContext());
        mForegroundStateMonitor.addListener(this);
    }

    private void initializeBeaconsInSpace() {
    }

    private void initializeElneViaSdk() {
        // Passes the language that LanguageManager resolved during this startup.
        ElneViaSdkManager.getInstance().initialize(this.getApplicationContext(), LanguageManager.getInstance().getAppLanguage());
    }

    private void initializeDeeplinkManager() {
        DeeplinkManager.get().initialize(this.getApplicationContext());
    }

    private void initializeGuideManager() {
        GuideManager.getInstance().initialize(this.getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time the initializers run.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards every configuration change, such as rotation or a locale change, to EventBus
        // subscribers.
        EventBus.getDefault().post(new ConfigurationChangeEvent(newConfig));
    }

    private void initializeDeviceInfo() {
        DeviceInfo.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeStorage() {
        StorageManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeNetwork() {
        NetworkManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeUserSharedPreferences() {
        UserSharedPreferences.get().initialize(this.getApplicationContext());
    }

    private void initializePreviewRestriction() {
        PreviewRestrictionManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeLocationManager() {
        LocationManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeApiManager() {
        ApiManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeImageLoading() {
        // Builds the Glide singleton now rather than on first image load, configured by the
        // app's Glide module (no annotation processor generates its registration).
        TwAppGlideModule glideModule = new TwAppGlideModule();
        GlideBuilder glideBuilder = new GlideBuilder();
        glideModule.applyOptions(getApplicationContext(), glideBuilder);
        Glide.init(getApplicationContext(), glideBuilder);
        // Runs after Glide.init so that Glide.get returns the instance built from the configured
        // builder, and the module's components are registered in that instance's registry.
        glideModule.registerComponents(getApplicationContext(), Glide.get(getApplicationContext()), Glide.get(getApplicationContext()).getRegistry());
    }

    private void initializeDefaultTypeFace() {
    }


    private void initializeDeveloperOptions() {
        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        boolean developerOptionsEnabledStatus = userSharedPreferences.areDeveloperOptionsEnabled();

        // The stored flag is read, written back as false when not set, then read again. The
        // background task starts only when that second read returns true.
        if (!developerOptionsEnabledStatus) {
            userSharedPreferences.setDeveloperOptionsEnabled(false);
        }

        if (userSharedPreferences.areDeveloperOptionsEnabled()) {
            // Uses the shared thread pool executor rather than the default serial one, so the task
            // is not queued behind other AsyncTasks.
            new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initializeAccountManager() {
        UserAccountManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeAnalytics() {
        AnalyticsManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeAbTestingConfig() {
        // The resource flag picks the source: true uses the Firebase-backed source, false uses the
        // map-backed source.
        boolean enableFirebaseRemoteConfig = getResources().getBoolean(R.bool.ab_testing_enabled);
        AbTestConfig.get().initialize(enableFirebaseRemoteConfig ? new FirebaseAbTestSource() : new MapAbTestSource());
    }

    // Migration
    public void initializeMigrationManager() {
        MigrationManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeSscVisualIdentities() {
        SscVisualIdentityManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeColors() {
        ColorManager.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeCrashLogging() {
        CrashLogger.getInstance().initialize(this.getApplicationContext());
    }

    private void initializeLanguage() {
        LanguageManager.getInstance().initialize(this.getApplicationContext());
    }

    public ServerConfig getServerConfig() {
        // Reloads the serialized copy when nothing is cached or the cached config's status is not
        // OK, for example after setServerConfig(null) cleared it.
        if (mServerConfig == null || !mServerConfig.isStatusOK()) {
            mServerConfig = ServerConfig.getSerialized();
        }
        // Never returns null. If no serialized copy exists, the shared EMPTY instance is returned
        // and the next call tries loading again.
        return mServerConfig != null ? mServerConfig : ServerConfig.EMPTY;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        mServerConfig = serverConfig;
        // A null argument only clears the in-memory cache without serializing anything, so the
        // next getServerConfig reloads whatever copy was stored before.
        if (mServerConfig != null) {
            mServerConfig.serialize(getApplicationContext());
        }
    }

    /*
     * Callback when current activity transitions to foreground for this app.
     */
    @Override
    public void onTransitionedToForeground() {
        // Nothing runs until setInitializationComplete has been called, so a transition to the
        // foreground during startup is ignored.
        if (mInitializationComplete) {
            UserSharedPreferences sharedPrefs = UserSharedPreferences.get();
            boolean pendingTripPlansSync = sharedPrefs.isPendingPushToSyncTrips();
            boolean pendingDeletedGuides = sharedPrefs.isPendingPushToSyncGuides();
            // Both pending flags are cleared right after being read and before any sync starts, so
            // each pending request drives only one foreground pass.
            sharedPrefs.setPendingPushToSyncGuides(false);
            sharedPrefs.setPendingPushToSyncTrips(false);
            Language language = LanguageManager.getInstance().getAppLanguage();
            UserAccountManager accountManager = UserAccountManager.getInstance();
            // Requested on every foreground transition, passing whether a network is connected at
            // this moment along with the app language.
            accountManager.extendSessionAsync(
                    false,
                    true,
                    NetworkManager.getInstance().isActiveNetworkConnected(),
                    language);
            // Guides sync on every foreground transition, and the guides flag is only passed
            // along. Trips, below, sync only when their flag was set.
            GuideManager.getInstance().syncDownAsync(accountManager.getSignedInUserId(), pendingDeletedGuides, language);
            if (pendingTripPlansSync) {
                TripPlannerDataHelper.syncTrips(
                        accountManager.getSignedInUserId(),
                        false,
                        getApplicationContext(),
                        language,
                        true);
            }
        }
    }

    @Override
    public void onTransitionedToBackground() {
    }

    public boolean isInForeground() {
        return mForegroundStateMonitor.isInForeground();
    }

    /**
     * Called when app initialization is complete.
     */
    public void setInitializationComplete() {
        // One-way: nothing in this class sets the flag back to false.
        mInitializationComplete = true;
    }

    public boolean isInitializationComplete() {
        return mInitializationComplete;
    }
}
