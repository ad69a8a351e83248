/*
 * Configures Glide so that image downloads go through an OkHttp client whose interceptor sets the
 * User-Agent header from NetworkManager on every request. It also sets up an LRU memory cache
 * sized from the heap limit, default decode options, and a size-capped disk cache. applyOptions
 * uses the image storage path as the cache location and switches to the internal cache directory
 * when that path is unusable. Glide calls registerComponents and applyOptions itself while it
 * builds its singleton.
 */
package com.garsavex.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.helpers.StorageManager;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * custom app glide module that configures the OkHttpClient that is used for image requests
 */
public class TwAppGlideModule extends AppGlideModule {
    private static final String CACHE_DIR_NAME = ".imgcache";
    /**
     * The cast applies to maxMemory() before the division. For example, a 256 MB heap limit gives
     * a 32 MB memory cache.
     */
    private static final int GLIDE_MEMORY_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8; // an eighth of the max heap
    private static final int GLIDE_DISK_CACHE_SIZE = 300 * 1024 * 1024; // 300 MB

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        //create custom loader for image requests that uses the garsavex user agent
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // header() replaces any User-Agent value already on the request rather
                        // than adding a second one.
                        Request originalRequest = chain.request();
                        //append user agent header to image request
                        Request.Builder newRequestBuilder = originalRequest
                                .newBuilder()
                                .header("User-Agent", NetworkManager.getInstance().getUserAgentString());

                        Request newRequest = newRequestBuilder.build();
                        return chain.proceed(newRequest);
                    }
                }).build();

        // This replaces Glide's default GlideUrl-to-InputStream loader, so every URL image load
        // uses the client built above.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(httpClient));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // With manifest parsing off, Glide ignores GlideModule entries declared in the manifest
        // and uses only this annotated module.
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        StorageManager storageManager = StorageManager.getInstance();
        File imageStorageDirectory = storageManager.getCacheDir(PhotoManager.getImageStoragePath());

        // RGB_565 stores 2 bytes per pixel instead of 4, which halves bitmap memory for images
        // without transparency. Disallowing hardware bitmaps keeps pixels readable from software.
        builder.setMemoryCache(new LruResourceCache(TwAppGlideModule.GLIDE_MEMORY_CACHE_SIZE))
                .setDefaultRequestOptions(new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .disallowHardwareConfig());

        // The preferred directory must exist and be both readable and writable. Otherwise the
        // cache moves to the app's internal cache directory.
        if (imageStorageDirectory == null || !imageStorageDirectory.exists() || !imageStorageDirectory.canRead() || !imageStorageDirectory.canWrite()) {
            imageStorageDirectory = storageManager.getInternalCacheDir();
        }
        builder.setDiskCache(new TwImageDiskCacheFactory(new File(imageStorageDirectory, CACHE_DIR_NAME)));
    }

    private static class TwImageDiskCacheFactory implements DiskCache.Factory {
        File mDiskCacheDir;

        TwImageDiskCacheFactory(File cacheDirectory) {
            mDiskCacheDir = cacheDirectory;
        }

        @Override
        public DiskCache build() {
            // DiskLruCacheWrapper evicts least recently used entries once the cache passes
            // GLIDE_DISK_CACHE_SIZE.
            return mDiskCacheDir == null ? null : DiskLruCacheWrapper.get(mDiskCacheDir, GLIDE_DISK_CACHE_SIZE);
        }
    }
}
