// Stand-in for the Skobbler map SDK (not served): route calculation; without the map data engine every calculation fails, which the listener hears.
package com.skobbler.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile SKRouteListener routeListener;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void calculateRoute(SKRouteSettings settings) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SKRouteListener listener = routeListener;

                if (listener != null) {
                    listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.ROUTE_CANNOT_BE_CALCULATED);
                }
            }
        });
    }

    /** No route is ever calculated, so there are no coordinates for any ID. */
    public List<SKCoordinate> getCoordinatesForRouteByUniqueId(int routeId) {
        return null;
    }

    public void clearCurrentRoute() {
    }

    public void clearAllRoutesFromCache() {
    }
}
