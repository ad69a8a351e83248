// Stand-in for the Skobbler map SDK (not served): the offline map packages, listed in memory by name, their files kept in the maps folder in use.
package com.skobbler.ngx.packages;

import com.skobbler.ngx.SKStorageManager;

import java.io.File;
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

    /**
     * Installs the package of the files named packageName.* in the directory: they move to the package folder of
     * the maps folder in use, textures (.txg) to its textures folder.
     */
    public synchronized int addOfflinePackage(String directoryPath, String packageName) {
        File mapsFolder = SKStorageManager.getCurrentMapsFolder();
        File[] files = new File(directoryPath).listFiles();
        if (mapsFolder != null && files != null) {
            for (File file : files) {
                if (file.getName().startsWith(packageName + ".")) {
                    File folder = file.getName().endsWith(".txg") ? SKStorageManager.getTexturesFolder(mapsFolder) : SKStorageManager.getPackageFolder(mapsFolder);
                    folder.mkdirs();
                    file.renameTo(new File(folder, file.getName()));
                }
            }
        }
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
        File mapsFolder = SKStorageManager.getCurrentMapsFolder();
        if (mapsFolder != null) {
            for (File folder : new File[]{SKStorageManager.getPackageFolder(mapsFolder), SKStorageManager.getTexturesFolder(mapsFolder)}) {
                File[] files = folder.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().startsWith(packageName + ".")) {
                        files[i].delete();
                    }
                }
            }
        }

        return true;
    }
}
