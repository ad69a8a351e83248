// Stand-in for Play services' fused location listener (gms location, not served): implemented by the app.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
