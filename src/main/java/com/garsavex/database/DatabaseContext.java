/*
 * Wraps a Context so that database files are placed in chosen directories and opened with fixed
 * SQLite settings. getDatabasePath sends the legacy file to the default external files directory.
 * Other files go to the user's preferred storage path when the database type allows external
 * storage, and to the internal files directory otherwise. If the chosen directory does not exist
 * or cannot be read and written, they fall back to internal storage. Both openOrCreateDatabase
 * overloads end in the four-argument one, which resolves the path through getDatabasePath.
 */
package com.garsavex.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;

import java.io.File;

public class DatabaseContext extends ContextWrapper {
    private static final String LEGACY_DB_NAME = "guidedata.sqlite";

    private final DatabaseType type;

    /**
     * The type decides whether non-legacy databases may use the user's preferred, possibly
     * external, storage path.
     */
    public DatabaseContext(Context base, DatabaseType type) {
        super(base);

        this.type = type;
    }

    /**
     * Override function to place the db on the SDCard or in internal storage.
     */
    @Override
    public File getDatabasePath(String name) {

        File result;

        StorageManager sdCardAndroidFilesDirs = StorageManager.getInstance();

        // The legacy file skips the type and preference checks and is always placed in the default
        // external files directory.
        if (LEGACY_DB_NAME.equals(name)) {
            result = new File(sdCardAndroidFilesDirs.getDefaultExternalFilesDir(), LEGACY_DB_NAME);
        } else {
            // See if we want to place in SDCard or Internal storage
            File dbDataDir = new File(type.allowExternalStorage ?
                    DataController.getInstance().getUserSharedPreferences().getUserPreferredStoragePath()
                    : sdCardAndroidFilesDirs.getInternalFilesDir().getAbsolutePath());

            // Fall back to internal storage if the chosen directory is not usable
            File fileDir = dbDataDir.exists() && dbDataDir.canWrite() && dbDataDir.canRead() ? new File(dbDataDir.getPath())
                    : new File(sdCardAndroidFilesDirs.getInternalFilesDir().getPath());

            result = new File(fileDir, name);

            TwLog.i(getClass(), "Located path for database file " + name + ": " + result.getAbsolutePath());
        }

        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(name, mode, factory, null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {

        // The mode argument and errorHandler are not used. The open always creates the file if
        // missing, turns on write-ahead logging and skips localized collator setup.
        int openFlags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        SQLiteDatabase result = SQLiteDatabase.openDatabase(getDatabasePath(name).getAbsolutePath(), factory, openFlags);
        result.execSQL(getString(R.string.pragma_enable_foreign_keys));

        // Allows up to 100 compiled statements to be cached on this connection.
        result.setMaxSqlCacheSize(100);

        TwLog.i(getClass(), "openOrCreateDatabase(" + name + ") = " + result.getPath());

        return result;
    }
}
