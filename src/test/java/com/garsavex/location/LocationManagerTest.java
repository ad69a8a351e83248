/*
 * Checks the fallback path when Play services are unavailable. A listener on the app's
 * LocationManager receives a GPS fix injected into the platform location service, once the failed
 * Play services connection has settled.
 */
package com.garsavex.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.garsavex.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The device position reaches the app's listeners where Play services are missing. */
public class LocationManagerTest extends AppTestCase {

    @Test
    public void withoutPlayServicesTheDevicesFixReachesAListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine-location permission is granted before the listener is added.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Location> heard = new ArrayList<>();
        LocationManager.getInstance().addListener(heard::add);
        // the connection to Play services fails
        idle();

        Location vienna = new Location(android.location.LocationManager.GPS_PROVIDER);
        vienna.setLatitude(48.2);
        vienna.setLongitude(16.37);
        // The fix carries the current time, as a live fix would.
        vienna.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(vienna);
        idle();

        assertFalse(heard.isEmpty());
        // The last fix heard is checked, since earlier ones may also have arrived.
        assertEquals(48.2, heard.get(heard.size() - 1).getLatitude(), 0.0001);
    }
}
