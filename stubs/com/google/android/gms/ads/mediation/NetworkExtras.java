// Stand-in for AdMob's network extras marker (Play services ads, not served).
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
