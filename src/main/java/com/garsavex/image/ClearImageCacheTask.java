package com.garsavex.image;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

/**
 * Empties Glide's image caches: the disk cache in the background, the memory cache on the main
 * thread, as Glide requires. Posts an {@link ImageCacheClearedEvent} when done.
 */
public class ClearImageCacheTask extends AsyncTask<Void, Void, Void> {

    private final Context mApplicationContext;
    private final boolean mClearMemoryCache;
    private final boolean mClearDiskCache;

    public ClearImageCacheTask(Context context, boolean clearMemoryCache, boolean clearDiskCache) {
        mApplicationContext = context.getApplicationContext();
        mClearMemoryCache = clearMemoryCache;
        mClearDiskCache = clearDiskCache;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mClearDiskCache) {
            Glide.get(mApplicationContext).clearDiskCache();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mClearMemoryCache) {
            Glide.get(mApplicationContext).clearMemory();
        }
        EventBus.getDefault().post(new ImageCacheClearedEvent());
    }
}
