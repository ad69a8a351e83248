// Stand-in for the Skobbler map SDK (not served): the map storage paths, registered by ID and kept in memory, and the folders the library keeps in the one in use.
package com.skobbler.ngx;

import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SKStorageManager {
    // Shared by all instances: the app creates a new manager for each call.
    private static final List<String> PATHS = new ArrayList<>();
    private static int currentStorageId = -1;

    /** Returns the ID of the path; a path added before keeps its ID. */
    public int addStoragePath(String path) {
        synchronized (PATHS) {
            int id = PATHS.indexOf(path);

            if (id == -1) {
                PATHS.add(path);
                id = PATHS.size() - 1;
            }

            return id;
        }
    }

    /** Switches to a path added before; false for an unknown ID. */
    public boolean changeStoragePath(int storageId) {
        synchronized (PATHS) {
            if (storageId < 0 || storageId >= PATHS.size()) {
                return false;
            }

            currentStorageId = storageId;
            createFolders(PATHS.get(storageId));

            return true;
        }
    }

    /** The maps folder in use, or null before a path was switched to. */
    public static File getCurrentMapsFolder() {
        synchronized (PATHS) {
            return currentStorageId == -1 ? null : new File(PATHS.get(currentStorageId));
        }
    }

    /** The package folder of the map data version, where installed packages are kept. */
    public static File getPackageFolder(File mapsFolder) {
        return new File(mapsFolder, "v1" + File.separator + SKVersioningManager.getInstance().getLocalMapVersion() + File.separator + "package");
    }

    /** The folder installed packages keep their textures in. */
    public static File getTexturesFolder(File mapsFolder) {
        return new File(mapsFolder, "v1" + File.separator + "textures" + File.separator + "v1");
    }

    /** The folders the library keeps in a maps folder, made when it starts using the folder. */
    static void createFolders(String mapsFolder) {
        getPackageFolder(new File(mapsFolder)).mkdirs();
        getTexturesFolder(new File(mapsFolder)).mkdirs();
    }
}
