package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Interstitial ads while the user moves through an unpurchased guide. Every navigation counts as
 * one action; the count is kept across app starts. Each time it reaches a multiple of
 * {@link #getActionCountTrigger()} an ad is due, and a preloaded interstitial is shown if one has
 * loaded. Screens also pace the upgrade dialog by this count.
 */
public class GuideInternalInterstitialAdPresenter implements AdListener {

    private static final long ACTION_COUNT_TRIGGER = 5;

    private final Guide mGuide;
    private final Activity mActivity;
    /**
     * The preloaded interstitial, null until one has loaded.
     */
    private Ad mAd;
    /**
     * Started when the shown interstitial is closed.
     */
    private Intent mPendingIntent;

    public GuideInternalInterstitialAdPresenter(Guide guide, Activity activity) {
        mGuide = guide;
        mActivity = activity;
        if (!isGuidePurchased()) {
            preloadAd();
        }
    }

    public static long getActionCount() {
        return DataController.getInstance().getUserSharedPreferences().getGuideInternalIntersitialActionCount();
    }

    /**
     * An ad is due at every multiple of this many actions.
     */
    public static long getActionCountTrigger() {
        return ACTION_COUNT_TRIGGER;
    }

    public static synchronized long addAndGetActionCount(long actions) {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        long count = preferences.getGuideInternalIntersitialActionCount() + actions;
        preferences.setGuideInternalInterstitialActionCount(count);
        return count;
    }

    /**
     * Counts an action and shows the preloaded interstitial if an ad is due.
     *
     * @return whether an ad was due.
     */
    public boolean showAd() {
        boolean due = countActionAndCheckAdDue();
        if (due && isAdReady()) {
            mAd.show();
        }
        return due;
    }

    /**
     * Counts the opening of a chapter and, if an ad is due and one has loaded, shows it and opens
     * the chapter once the ad is closed.
     *
     * @return true when the ad was shown and this presenter starts the intent; false when the
     * caller starts it.
     */
    public boolean showAd(ServerSideChapter chapter, Intent intent) {
        if (countActionAndCheckAdDue() && isAdReady()) {
            TwLog.i(getClass(), "Showing interstitial before opening chapter " + chapter.getTitle());
            mPendingIntent = intent;
            mAd.show();
            return true;
        }
        return false;
    }

    private boolean countActionAndCheckAdDue() {
        return addAndGetActionCount(1) % ACTION_COUNT_TRIGGER == 0 && !isGuidePurchased();
    }

    private boolean isAdReady() {
        return mAd != null && !mAd.isShown();
    }

    private boolean isGuidePurchased() {
        return GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
    }

    private void preloadAd() {
        new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_INTERNAL_NAVIGATION, mGuide, this, mActivity).execute();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        mAd = ad;
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        mAd = null;
    }

    @Override
    public void onAdOpened() {
    }

    /**
     * Opens the chapter the ad was shown before and loads the next interstitial.
     */
    @Override
    public void onAdClosed() {
        mAd = null;
        if (mPendingIntent != null) {
            mActivity.startActivity(mPendingIntent);
            mPendingIntent = null;
        }
        preloadAd();
    }
}
