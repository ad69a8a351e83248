// Stand-in for the Skobbler map SDK (not served): the version of the installed map data, kept in memory.
package com.skobbler.ngx.versioning;

public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    /** Starts at the map data version this release of the library comes with. */
    private volatile int localMapVersion = 20180301;

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public int getLocalMapVersion() {
        return localMapVersion;
    }

    public boolean updateMapsVersion(int version) {
        localMapVersion = version;

        return true;
    }
}
