package com.garsavex.ads;

import android.app.Activity;
import android.content.Context;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.util.List;

/**
 * One request for an interstitial ad, made with the first ad network the server configuration
 * lists for the guide. The listener receives the ad once it has loaded; a listener that is also
 * an {@link OnAdChangedStatusListener} is told when the request has finished.
 */
public class AdRequest implements AdListener {

    private final AdType mType;
    private final Placement mPlacement;
    private final Guide mGuide;
    private final AdListener mListener;
    private final Activity mActivity;

    public AdRequest(AdType type, Placement placement, Guide guide, AdListener listener, Activity activity) {
        mType = type;
        mPlacement = placement;
        mGuide = guide;
        mListener = listener;
        mActivity = activity;
    }

    /**
     * Starts loading. Nothing is requested when ads are off, no ad network is configured, or the
     * network has no interstitials for the placement.
     */
    public void execute() {
        AdProvider provider = newProvider(mActivity, mGuide);
        if (mType != AdType.INTERSTITIAL || provider == null || !provider.supportsInterstitial(mPlacement)) {
            TwLog.i(getClass(), "No " + mType + " ad requested for " + mPlacement);
            return;
        }
        provider.loadInterstitialAd(mActivity, mGuide, mPlacement, this);
    }

    /**
     * @return a provider of the first ad network configured for the guide: the list for free
     * guides while the guide is not purchased, the list for paid guides once it is. Null when ads
     * are off or no network is configured.
     */
    static AdProvider newProvider(Context context, Guide guide) {
        if (!AdsHelper.areAdsEnabled(context)) {
            return null;
        }

        boolean purchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId());
        List<AdNetwork> networks = purchased ? AppState.getInstance().getServerConfig().getAdNetworkPrioritiesPaid()
                : AppState.getInstance().getServerConfig().getAdNetworkPrioritiesFree();
        for (AdNetwork network : networks) {
            if (network != AdNetwork.NONE) {
                return network.newProviderInstance();
            }
        }
        return null;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        mListener.onAdLoaded(ad);
        onRequestFinished(ad instanceof AbstractAd ? (AbstractAd) ad : null);
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        TwLog.w(getClass(), mType + " ad for " + mPlacement + " failed to load: " + reason);
        mListener.onAdFailedToLoad(reason);
        onRequestFinished(null);
    }

    @Override
    public void onAdOpened() {
        mListener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        mListener.onAdClosed();
    }

    private void onRequestFinished(AbstractAd ad) {
        if (mListener instanceof OnAdChangedStatusListener) {
            ((OnAdChangedStatusListener) mListener).onAdRequestFinished(ad);
        }
    }
}
