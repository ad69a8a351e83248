package com.garsavex.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton class that manages different storage resources.
 */
public class StorageManager {
    private Context mApplicationContext;
    private File mInternalFilesDir;
    private File mInternalDatabaseDir;
    private UserSharedPreferences mPreferences;

    /**
     * Instances come only from getInstance.
     */
    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must run before any checked accessor. Only the application context is kept, so the singleton
     * does not hold on to an Activity.
     */
    public void initialize(Context context) {
        mApplicationContext = context.getApplicationContext();
        mPreferences = UserSharedPreferences.get();

		/*
		 * Determine storage locations.
		 */
        mInternalFilesDir = context.getFilesDir();

        // The hard-coded path is used only when getFilesDir returns null.
        File internalAppDir = (mInternalFilesDir != null ? mInternalFilesDir.getParentFile() : new File("/data/data/com.garsavex.miniapp_298511_free/"));
        if (!(internalAppDir.exists() || internalAppDir.mkdirs())) {
            throw new IllegalStateException("Cannot access internal storage! Tried to access path at: " + internalAppDir.getAbsolutePath());
        }
        // The files dir is rebuilt as "files" under the app directory. Any directory that cannot
        // be found or created throws IllegalStateException.
        mInternalFilesDir = new File(internalAppDir, "files");
        if (!(mInternalFilesDir.exists() || mInternalFilesDir.mkdir())) {
            throw new IllegalStateException("Cannot access internal storage! Tried to access path at: " + mInternalFilesDir.getAbsolutePath());
        }
        File internalDatabasesDir = new File(internalAppDir, "databases");
        if (!(internalDatabasesDir.exists() || internalDatabasesDir.mkdir())) {
            throw new IllegalStateException("Cannot access internal storage! Tried to access path at: " + internalDatabasesDir.getAbsolutePath());
        }
        mInternalDatabaseDir = internalDatabasesDir;
    }

    /**
     * Returns a File object pointing to the internal storage where app content should be saved.
     *
     * @return app storage directory
     */
    public File getInternalFilesDir() {
        checkInitializedAndThrow();
        return mInternalFilesDir;
    }

    /**
     * Returns a File object pointing to the internal storage where databases should be saved.
     *
     * @return database directory
     */
    private File getInternalDatabaseDir() {
        checkInitializedAndThrow();
        return mInternalDatabaseDir;
    }

    /**
     * Returns a list of all available external files dirs. From API 19 on, all non-null dirs
     * reported by <code>ContextCompat.getExternalFilesDirs</code> are returned; below that,
     * only the default external files dir is returned.
     *
     * @return list of external files dirs
     */
    public List<File> getExternalFilesDirs() {
        checkInitializedAndThrow();
        List<File> externalFilesDirs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<File> rawExtFilesDirs = Arrays.asList(ContextCompat.getExternalFilesDirs(mApplicationContext, null));
            // The mapper returns each entry unchanged, so the only effect here is filtering out
            // null entries from unavailable volumes.
            externalFilesDirs.addAll(CollectionUtils.mapNotNull(rawExtFilesDirs, new Mapper<File, File>() {
                @Override
                public File apply(File input) {
                    return input;
                }
            }));
        } else {
            externalFilesDirs.add(getDefaultExternalFilesDir());
        }

        return externalFilesDirs;
    }

    /**
     * Tries to get a cache dir located within the same parent directory as the given
     * filesDir parameter. If no such cache dir exists, returns <code>null</code>.
     *
     * @param filesDir filesDir
     * @return Cache dir
     */
    public File getCacheDir(File filesDir) {
        checkInitializedAndThrow();
        if (filesDir == null) {
            return null;
        }

        File filesDirParent = filesDir.getParentFile();

        // Get all relevant cache dirs
        List<File> cacheDirs = new ArrayList<>();
        // A cache dir matches when it shares a parent with filesDir, for example ".../files" with
        // ".../cache". External dirs are checked before the internal one. Below KITKAT only the
        // default external cache dir is checked before the internal one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cacheDirs.addAll(CollectionUtils.mapNotNull(Arrays.asList(mApplicationContext.getExternalCacheDirs()), new Mapper<File, File>() {
                @Override
                public File apply(File input) {
                    return input;
                }
            }));
        } else {
            File defaultExternalCacheDir = getDefaultExternalCacheDir();
            if (defaultExternalCacheDir != null) {
                cacheDirs.add(defaultExternalCacheDir);
            }
        }
        cacheDirs.add(getInternalCacheDir());

        for (File cacheDir : cacheDirs) {
            if (filesDirParent.equals(cacheDir.getParentFile())) {
                return cacheDir;
            }
        }

        // No matching cache dir found
        return null;
    }

    /**
     * Returns a File object pointing to the external storage where app content should be saved.
     * It will only return a file path, if the storage is currently mounted and ready to use, or if
     * it is not removable, i.e. it is the internal storage.
     *
     * @return external app storage directory or {@code null} if no external storage is available
     * @see Environment#getExternalStorageState()
     */
    public File getDefaultExternalFilesDir() {
        checkInitializedAndThrow();
        // Non-removable external storage is returned even when it is not reported as mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            return mApplicationContext.getExternalFilesDir(null);
        } else {
            return null;
        }
    }

    private File getDefaultExternalCacheDir() {
        checkInitializedAndThrow();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            return mApplicationContext.getExternalCacheDir();
        } else {
            return null;
        }
    }

    /**
     * This does not run the initialization check, so calling it before initialize fails on the
     * null context.
     */
    public File getInternalCacheDir() {
        return mApplicationContext.getCacheDir();
    }

    /**
     * Returns a File object pointing to the external storage where databases should be saved.
     * This is the default external files dir.
     *
     * @return external app storage directory or {@code null} if no external storage is available
     * @see Environment#getExternalStorageState()
     */
    private File getExternalDatabaseDir() {
        checkInitializedAndThrow();
        return getDefaultExternalFilesDir();
    }

    /**
     * Returns the file storage that is preferred by the user. If the user does not have a preference
     * already, it will return the internal files dir.
     *
     * @return User's preferred storage dir
     */
    public File getUserPreferredFilesDir() {
        // This reads mPreferences without the initialization check, so initialize must have run
        // first. With no stored path it uses the internal files dir.
        String userPreferredDir = mPreferences.getUserPreferredStoragePath();
        if (!userPreferredDir.isEmpty()) {
            return new File(userPreferredDir);
        } else {
            return getInternalFilesDir();
        }
    }

    /**
     * Returns a list of all available files dirs. This includes both the internal files dir as well
     * as all the external files dirs.
     *
     * @return List of files dirs
     */
    public List<File> getAllFilesDirs() {
        checkInitializedAndThrow();
        List<File> allFilesDirsList = new ArrayList<>();
        allFilesDirsList.add(getInternalFilesDir());
        allFilesDirsList.addAll(getExternalFilesDirs());
        return allFilesDirsList;
    }

    /**
     * Synchronized on the instance, so reads and writes of the fallback flag do not interleave.
     */
    private synchronized boolean fellBackToInternalStorage() {
        return mPreferences.fellBackToInternalStorage();
    }

    private synchronized void setFellBackToInternalStorage(boolean fellBack) {
        mPreferences.setFellBackToInternalStorage(fellBack);
    }

    private void checkInitializedAndThrow() {
        if (mApplicationContext == null) {
            throw new IllegalStateException("Not initialized! Call initialize(Context) before calling any other methods");
        }
    }

    /**
     * Private static class that ensures thread-safe lazy loading of the default instance of this class.
     */
    private static final class LazyHolder {

        private static final StorageManager INSTANCE = new StorageManager();
    }
}
