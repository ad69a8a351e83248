// Stand-in for the Skobbler map SDK (not served): the routing callbacks, as the app implements them.
package com.skobbler.ngx.routing;

public interface SKRouteListener {
    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int status);

    enum SKRoutingErrorCode {
        ROUTE_CANNOT_BE_CALCULATED
    }
}
