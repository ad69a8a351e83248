/*
 * Loads AdMob banner and interstitial ads and passes AdMob callbacks on to the app's own listener
 * types. For banners the provider is itself the AdListener: loadBannerAd stores the caller's
 * listener and the new AdView in fields, and the load callbacks hand that view over or destroy it,
 * then clear the field. A newer banner request therefore replaces the view and listener that a
 * pending one will report to. Each interstitial request gets its own wrapper listener.
 * SimpleAdListenerWrapper only forwards events. InterstitialGuideDownloadListener shows the ad as
 * soon as it loads and, on close, either starts the target intent or sets a preference so the
 * guide opens after its download.
 */
package com.garsavex.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdProvider;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdProvidedListener;
import com.garsavex.ads.Placement;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;

import java.lang.ref.WeakReference;

public class AdMobAdProvider extends AdListener implements AdProvider {

    private volatile AdView mAdView;
    private OnAdProvidedListener mOnAdProvidedListener;

    /**
     * Initializes the Mobile Ads SDK with the app id from resources, but only when ads are enabled
     * for the application context; otherwise construction does nothing.
     */
    public AdMobAdProvider() {
        Context appContext = AppState.getInstance().getApplicationContext();
        if (AdsHelper.areAdsEnabled(appContext)) {
            MobileAds.initialize(appContext, appContext.getString(R.string.admob_app_id));
        }
    }

    /**
     * Returns null without storing the listener when ads are disabled. Otherwise it builds a
     * standard-size banner for the banner ad unit, makes this provider its listener, starts the
     * request and returns the view at once, before it has loaded. The outcome arrives later
     * through onAdLoaded or onAdFailedToLoad.
     */
    @Override
    public View loadBannerAd(Activity activity, final Guide guide, final OnAdProvidedListener onAdProvidedListener) {
        if (!AdsHelper.areAdsEnabled(activity)) {
            return null;
        }

        mOnAdProvidedListener = onAdProvidedListener;

        TwLog.i(getClass(), "setupBannerAD");
        AdView bannerAd = new AdView(activity);
        bannerAd.setAdSize(AdSize.BANNER);
        String adUnit = AdsHelper.getAdUnit(activity, AdType.BANNER);
        bannerAd.setAdUnitId(adUnit);
        bannerAd.setAdListener(this);

        // Start loading the ad.
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Debug aid: when the preference is on, a toast shows the ad unit and whether test ads are
        // requested.
        if (preferences.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(), getClass().getSimpleName() + " requesting ad:\n" + adUnit + ", test ad = "
                    + preferences.shouldShowTestAds(), Toast.LENGTH_LONG).show();
        }
        bannerAd.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));
        TwLog.i(getClass(), "Ad unit: " + adUnit);
        // onAdLoaded hands over whatever view is recorded here and ignores the callback when none
        // is.
        setCurrentAdView(bannerAd);

        return bannerAd;
    }

    /**
     * Shared worker for the overload that takes a target intent; the listener passed in decides
     * what each event does. When ads are disabled it returns at once, so the caller's listener
     * then gets no callback at all.
     */
    private void loadInterstitialAd(Activity activity, Intent targetIntent, Guide guide, Placement placement, AdListener adListener) {
        if (!AdsHelper.areAdsEnabled(activity)) {
            return;
        }

        GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());

        String adUnit = AdsHelper.getAdUnit(activity, AdType.INTERSTITIAL);

        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnit);

        // The ad is given to the guide-download listener before loading starts, so its reference
        // is already set when onAdLoaded runs; without it that callback does nothing.
        if (adListener instanceof InterstitialGuideDownloadListener) {
            // the listener needs the ad in order to show it once loaded
            ((InterstitialGuideDownloadListener) adListener).setInterstitialAd(interstitialAd);
        }

        interstitialAd.setAdListener(adListener);

        // Start loading the ad.
        interstitialAd.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        if (preferences.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(), getClass().getSimpleName() + " requesting ad:\n" + adUnit + ", test ad = "
                    + preferences.shouldShowTestAds(), Toast.LENGTH_LONG).show();
        }
        TwLog.i(getClass(), "Ad unit: " + adUnit);
    }

    /**
     * A listener for interstitial ads displayed between guide downloads.
     */
    private class InterstitialGuideDownloadListener extends AdListener {

        /**
         * Activity, guide and ad are held weakly so a pending ad does not keep them reachable; the
         * callbacks log and skip their work when the activity or guide has been collected.
         */
        private WeakReference<Activity> mActivityWeakReference;
        private WeakReference<Guide> weakReferenceGuide;
        private WeakReference<InterstitialAd> mAdWeakReference;
        private Intent mTargetIntent;
        private com.garsavex.ads.AdListener mListener;

        public InterstitialGuideDownloadListener(Activity activity, Guide guide, Intent targetIntent, com.garsavex.ads.AdListener listener) {
            mActivityWeakReference = new WeakReference<>(activity);
            weakReferenceGuide = new WeakReference<>(guide);
            mTargetIntent = targetIntent;
            mListener = listener;
        }

        /**
         * If the ad reference was never set or has been collected, nothing happens, and the
         * caller's listener gets no callback. Otherwise the listener receives an ad whose show()
         * would now only log a warning.
         */
        @Override
        public void onAdLoaded() {
            if (mAdWeakReference != null && mAdWeakReference.get() != null) {
                TwLog.i(getClass(), "Guide download interstitial received: " + mAdWeakReference.get());
                // shown through the wrapper handed on, so the listener sees it as shown
                AdMobInterstitial ad = new AdMobInterstitial(mAdWeakReference.get());
                ad.show();
                mListener.onAdLoaded(ad);
            }
        }

        /**
         * Forwards the failure as text; for example error code 3 becomes "ADMOB error code: 3".
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            final InterstitialAd adView = mAdWeakReference == null ? null : mAdWeakReference.get();
            TwLog.w(getClass(), "Guide download interstitial failed: " + (adView == null ? "" : adView) + ". Error code: " + errorCode);
            mListener.onAdFailedToLoad("ADMOB error code: " + errorCode);
        }

        /**
         * Notifies the caller first, then, while the activity is still alive, resets the
         * open-after-download preference to false; onAdClosed sets it again when the download is
         * still running.
         */
        @Override
        public void onAdOpened() {
            mListener.onAdOpened();
            if (mActivityWeakReference == null) {
                TwLog.w(getClass(), "Guide download interstitial: activity reference is null!");
                return;
            } else {
                TwLog.i(getClass(), "Guide download interstitial shown: " + mAdWeakReference.get());
            }

            Activity activity = mActivityWeakReference.get();
            if (activity != null) {
                DataController.getInstance().getUserSharedPreferences().setOpenGuideAfterDownload(false);
            } else {
                TwLog.w(getClass(), "Guide download interstitial: lost activity reference!");
            }
        }

        /**
         * Notifies the caller first. Opening the guide needs both the activity and the guide; if
         * either has been collected it only logs an error and neither starts the intent nor sets
         * the preference.
         */
        @Override
        public void onAdClosed() {
            mListener.onAdClosed();
            if (mActivityWeakReference == null) {
                TwLog.e(getClass(), "Guide download interstitial: activity reference is null!");
                return;
            }

            TwLog.e(getClass(), "onDismissScreen" + mAdWeakReference.get());

            Activity activity = mActivityWeakReference.get();
            Guide guide = weakReferenceGuide.get();

            if (activity == null) {
                TwLog.e(getClass(), "interstitial dismissScreen(); activity is null. " + mAdWeakReference.get());
            } else if (guide == null) {
                TwLog.e(getClass(), "interstitial dismissScreen(); guide is null. " + mAdWeakReference.get());
            } else {
                UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences();

                // open the guide if its download has finished, otherwise let the download listener open it
                // once the download is done
                if (usp.isGuideDownloadFinished()) {
                    activity.startActivity(mTargetIntent);
                } else {
                    usp.setOpenGuideAfterDownload(true);
                }
            }
        }

        /**
         * Sets the interstitial ad.
         */
        public void setInterstitialAd(InterstitialAd adView) {
            mAdWeakReference = new WeakReference<>(adView);
        }
    }

    /**
     * Wraps the caller's listener in the guide-download listener, so the ad is shown automatically
     * on load and the target intent is handled when it closes.
     */
    @Override
    public void loadInterstitialAd(Activity activity, Intent targetIntent, Guide guide, Placement placement, final com.garsavex.ads.AdListener adListener) {
        loadInterstitialAd(activity, targetIntent, guide, placement, new InterstitialGuideDownloadListener(activity, guide, targetIntent, adListener));
    }

    /**
     * Every placement is accepted.
     */
    @Override
    public boolean supportsInterstitial(Placement p) {
        return true;
    }

    /**
     * Unlike the overload with a target intent, this one does not check whether ads are enabled
     * and does not show the ad. The caller receives an unshown AdMobInterstitial through
     * onAdLoaded and decides when to call show().
     */
    @Override
    public void loadInterstitialAd(Activity activity, Guide guide, Placement placement, final com.garsavex.ads.AdListener adListener) {

        String adUnit = AdsHelper.getAdUnit(activity, AdType.INTERSTITIAL);

        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnit);
        interstitialAd.setAdListener(new SimpleAdListenerWrapper(adListener, interstitialAd));

        interstitialAd.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        if (preferences.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(), getClass().getSimpleName() + " requesting ad:\n" + adUnit + ", test ad = "
                    + preferences.shouldShowTestAds(), Toast.LENGTH_LONG).show();
        }
        TwLog.i(getClass(), "Ad unit: " + adUnit);
    }

    /**
     * Simple listener wrapper to move from AdMob ads listeners to common {@link com.garsavex.ads.AdListener}.
     */
    private class SimpleAdListenerWrapper extends AdListener {

        private com.garsavex.ads.AdListener mListener;
        private InterstitialAd mInterstitialAd;

        SimpleAdListenerWrapper(com.garsavex.ads.AdListener listener, InterstitialAd interstitialAd) {
            mListener = listener;
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            mListener.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            mListener.onAdFailedToLoad("ADMOB error code: " + errorCode);
        }

        @Override
        public void onAdOpened() {
            mListener.onAdOpened();
        }

        /**
         * Each load callback creates a new wrapper around the same InterstitialAd, whose shown
         * flag starts false.
         */
        @Override
        public void onAdLoaded() {
            mListener.onAdLoaded(new AdMobInterstitial(mInterstitialAd));
        }
    }

    /**
     * Banner callback: hands the pending view to the listener, then clears the field so that any
     * later load callback is ignored.
     */
    @Override
    public void onAdLoaded() {
        if (mAdView == null) {
            return;
        }
        mOnAdProvidedListener.onAdProvidedSuccessfully(mAdView);
        mAdView = null;
    }

    /**
     * Reports the failure, then destroys the pending view through clearBannerView, which returns
     * false for null, and forgets it. There is no null check first, so the listener is told of the
     * failure even when no view is pending.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        mOnAdProvidedListener.onAdProviderFailed();
        clearBannerView(mAdView);
        mAdView = null;
    }

    /**
     * Opening, closing and leaving the app need no handling for banners.
     */
    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    /**
     * Synchronized on the provider like clearBannerView; the field is also volatile because the
     * load callbacks read and clear it without the lock.
     */
    private synchronized void setCurrentAdView(AdView adView) {
        mAdView = adView;
    }

    /**
     * Pauses and destroys an AdView and returns true; null or any other view type returns false
     * and is left untouched.
     */
    @Override
    public synchronized boolean clearBannerView(View view) {
        if (view != null && view instanceof AdView) {
            AdView adView = (AdView) view;
            adView.pause();
            adView.destroy();
            return true;
        }
        return false;
    }
}
