// Stand-in for the Skobbler map SDK (not served): the version of the installed map data, kept in memory.
package com.skobbler.ngx.versioning;

public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    private volatile int localMapVersion;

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
