/*
 * Warms the image cache for a guide. It loads the guide's gallery chapters from the guide database
 * and asks the photo manager to fetch each chapter's media asynchronously. fetch only delegates to
 * the overridable prefetchGalleryImages. Any exception, from the database lookup or from a fetch
 * request, is logged and swallowed, so the caller never sees a failure.
 */
package com.garsavex.services.download;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

/**
 * Prefetches images into the cache that belong to a Guide.
 */
public class GalleryImagePrefetcher {

    private final Context mContext;

    public GalleryImagePrefetcher(final Context mContext) {
        this.mContext = mContext;
    }

    public void fetch(final Guide mGuide) {
        prefetchGalleryImages(mGuide);
    }

    protected void prefetchGalleryImages(final Guide mGuide) {
        try {
            final List<ServerSideChapter> galleryItems = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getChaptersByItemType(mGuide, ListItemType.GalleryItem);
            final PhotoManagerInterface imageManager = PhotoManager.getInstance();
            for (final ServerSideChapter galleryItem : galleryItems) {
                // The media id is the chapter's location id minus a fixed offset, so location id
                // 1600000042 gives media id 42.
                final int mediaId = galleryItem.getLocationId() - 1600000000;
                //pre-fetch all images for the location so they are available in cache
                imageManager.fetchMediaAsync(mContext, mediaId, null);
            }
        } catch (final Exception e) {
            TwLog.e(getClass(), "Image prefetch failed", e);
        }
    }
}
