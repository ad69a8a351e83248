// Stand-in for AdMob's request extras (Play services ads, not served): there is no ad server to send them to.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdMobExtras implements NetworkExtras {

    public AdMobExtras(Bundle extras) {
    }
}
