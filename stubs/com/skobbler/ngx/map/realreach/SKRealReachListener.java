// Stand-in for the Skobbler map SDK (not served): told the box of a real reach area once it is computed.
package com.skobbler.ngx.map.realreach;

import com.skobbler.ngx.map.SKBoundingBox;

public interface SKRealReachListener {
    void onRealReachCalculationCompleted(SKBoundingBox boundingBox);
}
