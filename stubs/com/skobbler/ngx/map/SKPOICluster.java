// Stand-in for the Skobbler map SDK (not served): a cluster of POIs the user selected (only a callback parameter type here).
package com.skobbler.ngx.map;

public class SKPOICluster {
}
