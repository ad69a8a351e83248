// Stand-in for the Skobbler map SDK (not served): what route to calculate.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

/**
 * The values are only stored: the stub SKRouteManager ignores them and fails every route, unlike
 * the SDK.
 */
public class SKRouteSettings {
    private SKCoordinate startCoordinate;
    private SKCoordinate destinationCoordinate;
    private List<SKViaPoint> viaPoints;
    private SKRouteMode routeMode;
    private int maximumReturnedRoutes = 1;

    public void setStartCoordinate(SKCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    public void setViaPoints(List<SKViaPoint> viaPoints) {
        this.viaPoints = viaPoints;
    }

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public void setMaximumReturnedRoutes(int maximumReturnedRoutes) {
        this.maximumReturnedRoutes = maximumReturnedRoutes;
    }

    public enum SKRouteMode {
        CAR_SHORTEST,
        CAR_FASTEST,
        EFFICIENT,
        PEDESTRIAN,
        BICYCLE_FASTEST,
        BICYCLE_SHORTEST,
        BICYCLE_QUIETEST
    }
}
