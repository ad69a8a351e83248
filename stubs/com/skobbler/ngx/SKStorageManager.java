// Stand-in for the Skobbler map SDK (not served): the map storage paths, registered by ID and kept in memory.
package com.skobbler.ngx;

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

            return true;
        }
    }
}
