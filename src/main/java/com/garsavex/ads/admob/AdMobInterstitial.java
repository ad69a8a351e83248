/*
 * Wraps an AdMob interstitial as the app's generic Ad of type INTERSTITIAL. It remembers whether
 * the ad was shown, so only the first call to show() reaches AdMob and later calls just log a
 * warning.
 */
package com.garsavex.ads.admob;

import com.google.android.gms.ads.InterstitialAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdType;
import com.garsavex.helpers.TwLog;

public final class AdMobInterstitial implements Ad {

    private boolean mIsShown;
    private InterstitialAd mInterstitialAd;

    AdMobInterstitial(InterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }

    @Override
    public void show() {
        if (mIsShown) {
            TwLog.w(getClass(), "Ad already shown!");
            return;
        }
        mIsShown = true;
        mInterstitialAd.show();
    }

    @Override
    public AdType getType() {
        return AdType.INTERSTITIAL;
    }
}
