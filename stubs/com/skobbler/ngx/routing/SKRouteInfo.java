// Stand-in for the Skobbler map SDK (not served): a calculated route's ID, length and duration (none is calculated here).
package com.skobbler.ngx.routing;

public class SKRouteInfo {
    private final int routeId;
    private final int distance;
    private final int estimatedTime;

    SKRouteInfo(int routeId, int distance, int estimatedTime) {
        this.routeId = routeId;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return routeId;
    }

    /** In meters. */
    public int getDistance() {
        return distance;
    }

    /** In seconds. */
    public int getEstimatedTime() {
        return estimatedTime;
    }
}
