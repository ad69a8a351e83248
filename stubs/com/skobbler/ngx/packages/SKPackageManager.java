// Stand-in for the Skobbler map SDK (not served): the offline map packages, kept in memory by name.
package com.skobbler.ngx.packages;

import java.util.LinkedHashMap;
import java.util.Map;

public class SKPackageManager {
    /** Status addOfflinePackage returns when the package was added. */
    private static final int ADD_PACKAGE_SUCCESS = 0;
    private static final SKPackageManager INSTANCE = new SKPackageManager();

    private final Map<String, SKPackage> installedPackages = new LinkedHashMap<>();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        return installedPackages.values().toArray(new SKPackage[0]);
    }

    /** Installs the package of the files named packageName.* in the directory. */
    public synchronized int addOfflinePackage(String directoryPath, String packageName) {
        installedPackages.put(packageName, new SKPackage(packageName));

        return ADD_PACKAGE_SUCCESS;
    }

    /**
     * Afterwards the package is not installed. That holds too for a package this process never
     * added (the list lives in memory only, while the app's map entries outlive a restart), so
     * the answer is true.
     */
    public synchronized boolean deleteOfflinePackage(String packageName) {
        installedPackages.remove(packageName);

        return true;
    }
}
