package com.garsavex.database;

import android.database.sqlite.SQLiteException;

import com.garsavex.AppState;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purpose of this class is to get or create the database helper classes
 * for each of the separate databases that we open up.
 */
public class DBHelperFactory {

    // Map from database names to the helper class associated with the database
    private static Map<String, DatabaseHelper> dbNameToHelperMap = Collections.synchronizedMap(new HashMap<String, DatabaseHelper>());

    /**
     * Returns a database helper object for the given GuideId and DatabaseType. Will create
     * a new DatabaseHelper if necessary.
     */
    public static synchronized DatabaseHelper getHelper(int guideId, DatabaseType dbType) {

        // Add the _ prior to guideID.
        String dbName = String.format(dbType.getFileNamePattern(), "_" + guideId);
        // Keys are the formatted file names, so guide-specific and global helpers share this one
        // cache. For guideId 42 the pattern's placeholder is filled with "_42".
        DatabaseHelper helper = dbNameToHelperMap.get(dbName);

        if (helper == null) {
            helper = new DatabaseHelper(AppState.getInstance().getApplicationContext(), dbType, dbName);
            try {
                // Opening a writable database here creates or upgrades the file early. A failure
                // is only logged: the helper is still cached and returned, and later calls reuse
                // it without retrying.
                helper.getWritableDatabase();
            } catch (SQLiteException e) {
                TwLog.e(DBHelperFactory.class, "Could not initialize helper " + helper.toString() + " for database: " + dbName);
            }
            dbNameToHelperMap.put(dbName, helper);
        }

        TwLog.i(DBHelperFactory.class, "Returning helper " + helper.toString() + " for database " + dbName);

        return helper;
    }

    public static synchronized DatabaseHelper getHelper(DatabaseType dbType) {

        // An empty suffix gives the file name with no guide part.
        String dbName = String.format(dbType.getFileNamePattern(), "");
        DatabaseHelper helper = dbNameToHelperMap.get(dbName);

        if (helper == null) {
            helper = new DatabaseHelper(AppState.getInstance().getApplicationContext(), dbType, dbName);
            try {
                helper.getWritableDatabase();
            } catch (SQLiteException e) {
                TwLog.e(DBHelperFactory.class, "Could not initialize helper for database: " + dbName);
            }
            dbNameToHelperMap.put(dbName, helper);
        }

        TwLog.i(DBHelperFactory.class, "Returning helper " + helper.toString() + " for database " + dbName);

        return helper;
    }

    /**
     * Removes the helper from our map.
     */
    public static void removeHelper(DatabaseHelper helper) {
        // Removal is by the helper's database name. If no entry has that name, nothing changes.
        dbNameToHelperMap.remove(helper.getDatabaseName());
    }

    /**
     * Removes all database helpers.
     */
    public static void removeHelpers() {
        // Only drops the cached references; the helpers are not closed here.
        dbNameToHelperMap.clear();
    }

    public static List<DatabaseHelper> getHelpers() {
        // Returns a copy, so callers can iterate without holding the map's lock or changing the
        // cache.
        return new ArrayList<DatabaseHelper>(dbNameToHelperMap.values());
    }
}
