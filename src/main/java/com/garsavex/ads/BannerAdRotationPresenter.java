package com.garsavex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

/**
 * Shows banner ads in a container and replaces the banner with a new one at a fixed interval
 * while the rotation runs. Subclasses animate the container in and out and make room for it in
 * the host's layout. A banner is only shown once one has loaded; until then the container stays
 * as it is.
 */
public abstract class BannerAdRotationPresenter implements OnAdProvidedListener {

    private static final int DEFAULT_ANIMATION_DURATION_MILLIS = 300;

    private final Activity mActivity;
    private final Guide mGuide;
    private final ViewGroup mBannerAdContainer;
    private final boolean mShowAds;
    /**
     * Whether {@link #onStart()} starts the rotation. Hosts that start it themselves pass false.
     */
    private final boolean mRotateWhileStarted;
    private final long mRotationIntervalMillis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AdProvider mProvider;
    private boolean mRotating;
    /**
     * The banner being loaded, and the one on screen.
     */
    private View mLoadingAdView;
    private View mShownAdView;

    private final Runnable mRotation = new Runnable() {
        @Override
        public void run() {
            loadNextAd();
            mHandler.postDelayed(this, mRotationIntervalMillis);
        }
    };

    /**
     * @param showAds            false shows no ads at all.
     * @param rotateWhileStarted whether onStart and onStop start and stop the rotation.
     */
    public BannerAdRotationPresenter(Activity activity, Guide guide, ViewGroup bannerAdContainer, boolean showAds, boolean rotateWhileStarted,
            long rotationIntervalMillis) {
        mActivity = activity;
        mGuide = guide;
        mBannerAdContainer = bannerAdContainer;
        mShowAds = showAds;
        mRotateWhileStarted = rotateWhileStarted;
        mRotationIntervalMillis = rotationIntervalMillis;
    }

    public void onStart() {
        if (mRotateWhileStarted) {
            startAdRotation();
        }
    }

    public void onStop() {
        stopAdRotation();
        resetViewChanges();
    }

    /**
     * Loads a banner now and a new one after every interval. Does nothing when ads are not shown
     * for this guide or the rotation already runs.
     */
    public void startAdRotation() {
        if (!mShowAds || mRotating) {
            return;
        }
        if (mProvider == null) {
            mProvider = AdRequest.newProvider(mActivity, mGuide);
            if (mProvider == null) {
                return;
            }
        }
        mRotating = true;
        mHandler.post(mRotation);
    }

    /**
     * Stops loading banners, hides the one on screen and releases the banners.
     */
    public void stopAdRotation() {
        mHandler.removeCallbacks(mRotation);
        mRotating = false;

        if (mShownAdView != null) {
            animateAdHidden(mBannerAdContainer);
            mProvider.clearBannerView(mShownAdView);
            mShownAdView = null;
        }
        if (mLoadingAdView != null) {
            mProvider.clearBannerView(mLoadingAdView);
            mLoadingAdView = null;
        }
    }

    private void loadNextAd() {
        // A banner still loading from the previous step is given up.
        if (mLoadingAdView != null) {
            mProvider.clearBannerView(mLoadingAdView);
        }
        TwLog.i(getClass(), "Requesting banner ad");
        mLoadingAdView = mProvider.loadBannerAd(mActivity, mGuide, this);
    }

    @Override
    public void onAdProvidedSuccessfully(View adView) {
        mLoadingAdView = null;
        if (!mRotating) {
            mProvider.clearBannerView(adView);
            return;
        }

        if (mShownAdView != null) {
            mProvider.clearBannerView(mShownAdView);
        }
        mShownAdView = adView;
        mBannerAdContainer.removeAllViews();
        mBannerAdContainer.addView(adView);
        mBannerAdContainer.setVisibility(View.VISIBLE);
        // Measured now, so subclasses can read the banner's height in animateAdShown.
        mBannerAdContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateAdShown(mBannerAdContainer);
    }

    @Override
    public void onAdProviderFailed() {
        // The next rotation step tries again.
        mLoadingAdView = null;
        TwLog.i(getClass(), "No banner ad provided");
    }

    protected int getShowAdAnimationDuration() {
        return DEFAULT_ANIMATION_DURATION_MILLIS;
    }

    protected int getHideAdAnimationDuration() {
        return DEFAULT_ANIMATION_DURATION_MILLIS;
    }

    /**
     * Brings the banner container into view and makes room for it.
     *
     * @return whether an animation was started.
     */
    protected abstract boolean animateAdShown(ViewGroup bannerAdContainer);

    /**
     * Moves the banner container out of view.
     *
     * @return whether an animation was started.
     */
    protected abstract boolean animateAdHidden(ViewGroup bannerAdContainer);

    /**
     * Undoes the changes made to the host's views for the banner.
     */
    protected abstract void resetViewChanges();
}
