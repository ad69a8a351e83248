// Stand-in for the AdMob interstitial ad (Play services ads, not served): no ad is ever filled, so its listener hears a failed load and there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        NoFill.report(mAdListener);
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
