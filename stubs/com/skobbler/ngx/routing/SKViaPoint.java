// Stand-in for the Skobbler map SDK (not served): a numbered point a route passes through.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

public class SKViaPoint {
    private final int id;
    private final SKCoordinate position;

    public SKViaPoint(int id, SKCoordinate position) {
        this.id = id;
        this.position = position;
    }
}
