/*
 * Runs the purchase screen's coupon checks, freemium preview and download start for a host
 * activity that it holds only weakly. A coupon check builds a HAS_VALID CouponRequest from a guide
 * or a package deal, sends it asynchronously with a retry on error, and reports the outcome
 * through HasValidListener. Starting a freemium download opens GuideStartActivity, may show an
 * interstitial ad and starts two DownloadManagerService tasks. As an AdListener it stores the
 * interstitial delivered to onAdLoaded, which safeShowInterstitial then uses up once.
 */
package com.garsavex.activities.purchase;

import android.content.Intent;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdType;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.services.download.Mode;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class PurchasePresenter implements Serializable, AdListener {
    /**
     * With a limit of 1, a failing request is resent at most once before the listener is told
     * there is no valid coupon.
     */
    private final static int HAS_VALID_MAX_RETRY_COUNT = 1;
    private final WeakReference<AbstractFragmentActivity> mActivityReference;
    private Ad mInterstitial;
    private boolean mLoadingInterstitial;
    /**
     * Counts errors for every check made through this presenter and is not reset here, so once the
     * single retry has been used, a later failing check reports straight to the listener.
     */
    private final AtomicInteger mHasValidRetryCount;


    public PurchasePresenter(AbstractFragmentActivity purchaseHostActivity) {
        mActivityReference = new WeakReference<>(purchaseHostActivity);
        mHasValidRetryCount = new AtomicInteger(0);
    }

    public void checkHasValid(Guide guide, HasValidListener listener) {
        AbstractFragmentActivity purchaseHostActivity = mActivityReference.get();
        CouponRequest request = new CouponRequest(purchaseHostActivity.getApplicationContext(), guide.getLanguage(),
                CouponRequest.CouponRequestType.HAS_VALID, guide.getGuideId(), guide.getInAppProductId(), null);
        checkHasValid(request, listener);
    }

    public void checkHasValid(PackageDeal packageDeal, HasValidListener listener) {
        AbstractFragmentActivity purchaseHostActivity = mActivityReference.get();
        CouponRequest request = new CouponRequest(purchaseHostActivity.getApplicationContext(), packageDeal.getLanguage(),
                CouponRequest.CouponRequestType.HAS_VALID, 0, packageDeal.getInAppProductId(), null);
        checkHasValid(request, listener);
    }

    private void checkHasValid(CouponRequest request, final HasValidListener listener) {
        final NetworkManager nm = NetworkManager.getInstance();
        nm.executeAsyncWithFuture(request, new ConnectionListener<CouponResponse>() {

            @Override
            public void onError(Request<CouponResponse> request, Exception ex) {
                // First error: the counter goes from 0 to 1, which is not above 1, so the same
                // request is resent with this same listener. Second error: 1 to 2 exceeds the
                // limit, and the listener is notified with a null response.
                if (mHasValidRetryCount.incrementAndGet() > HAS_VALID_MAX_RETRY_COUNT) {
                    notifyHasValidListener(null, listener);
                } else {
                    nm.executeAsyncWithFuture(request, this);//hasValid failed retry
                }
            }

            @Override
            public void onFinish(Request<CouponResponse> request, CouponResponse response) {
                notifyHasValidListener(response, listener);
            }

            @Override
            public void onStart(Request<CouponResponse> request) {
            }

            @Override
            public void onCancel(Request<CouponResponse> couponResponseRequest) {
            }
        });
    }

    /**
     * A null response means the retries ran out and is reported as not valid with an empty
     * message. A response that fails either the HTTP or the API status check is also not valid but
     * carries the server's user message.
     */
    private void notifyHasValidListener(CouponResponse response, HasValidListener listener) {
        if (response != null) {
            if (!response.isHttpStatusOk() || !response.isApiStatusOK()) {
                listener.onDoesntHaveValid(response.getUserMessage());
            } else {
                listener.onHasValid(response.getCouponId(), response.getDiscountProductId(), response.isNeverRedeem(), response.getUserMessage());
            }
        } else {
            listener.onDoesntHaveValid("");
        }
    }

    public void acquireRealFreemiumPreview(GuideDataModel dataModel) {
        TransientGuide guide = dataModel.getTransientGuide();
        GuideManager gm = GuideManager.getInstance();
        UserAccountManager userManager = UserAccountManager.getInstance();
        LocationManager lm = LocationManager.getInstance();
        // Starts acquiring the transient guide in the background for the signed-in user and the
        // last known location.
        gm.acquireGuideAsync(guide, userManager.getSignedInUser(), false, lm
                .getLastKnownLocation(), null, 0, 0);
    }

    public void startRealFreemiumDownload(Guide guide) {
        AbstractFragmentActivity activity = mActivityReference.get();
        if (activity == null) {
            return;
        }

        activity.startActivity(GuideStartActivity.newIntent(guide, true, activity));

        // A count of 0 marks the first entry: the count is raised to 5 and no ad is shown.
        // Otherwise the ad is shown now if one has loaded, and if not, one more attempt runs 1000
        // ms later on the decor view.
        if (GuideInternalInterstitialAdPresenter.getActionCount() == 0) {
            // add count to avoid the interstitial to show on the first load entry
            GuideInternalInterstitialAdPresenter.addAndGetActionCount(5);
        } else {
            if(!safeShowInterstitial()) {
                // try again after a short delay
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        safeShowInterstitial();
                    }
                }, 1000);
            }
        }

        // The guide and its facilities are started as separate install tasks; only the guide task
        // gets the download mode extra.
        Intent downloadGuideIntent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        downloadGuideIntent.putExtra("download_mode", Mode.download);
        activity.startService(downloadGuideIntent);

        Intent downloadFacilityIntent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
        activity.startService(downloadFacilityIntent);
    }

    public boolean isInternetConnectionAvailable() {
        NetworkManager nm = NetworkManager.getInstance();
        return nm.isActiveNetworkConnected();
    }

    public interface HasValidListener {
        void onHasValid(int couponId, String discountProductId, boolean neverRedeem, String userMessage);

        void onDoesntHaveValid(String userMessage);
    }

    public void loadInterstitial() {
    }

    @Override
    public void onAdClosed() {
        mInterstitial = null;
        loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        mLoadingInterstitial = false;
    }

    @Override
    public void onAdOpened() {
        //do nothing
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only interstitial ads are kept; other ad types leave the stored state unchanged.
        if(ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
            mLoadingInterstitial = false;
        }
    }

    /**
     * Shows the stored ad only while the host activity still exists, its fragment manager is not
     * destroyed and an ad has loaded. Clearing the field afterwards keeps the same ad from being
     * shown twice.
     */
    public boolean safeShowInterstitial() {
        boolean isShown = false;
        AbstractFragmentActivity activity = mActivityReference.get();
        if (activity != null &&
                !activity.getSupportFragmentManager().isDestroyed() &&
                mInterstitial != null) {
            mInterstitial.show();
            mInterstitial = null;
            isShown = true;
        }
        return isShown;
    }
}
