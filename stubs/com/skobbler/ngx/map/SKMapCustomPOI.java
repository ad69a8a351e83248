// Stand-in for the Skobbler map SDK (not served): a custom POI the user selected on the map (only a callback parameter type here).
package com.skobbler.ngx.map;

public class SKMapCustomPOI {
}
