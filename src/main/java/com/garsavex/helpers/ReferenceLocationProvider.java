package com.garsavex.helpers;

import android.location.Location;

/**
 * Supplies the location that searches rank their results by distance from. Never null.
 */
public interface ReferenceLocationProvider {

    Location getReferenceLocation();

}
