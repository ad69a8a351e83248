// Stand-in for the Skobbler map SDK (not served): a map POI the user selected (only a callback parameter type here).
package com.skobbler.ngx.map;

public class SKMapPOI {
}
