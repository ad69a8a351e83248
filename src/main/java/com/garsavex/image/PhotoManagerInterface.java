/*
 * Declares the app's image operations behind one interface. The decorate methods put an image into
 * an ImageView and take a placeholder resource, and the fetch methods bring images to storage.
 * Fetching either blocks and throws IOException or runs asynchronously and takes a Callable to run
 * on finish, while fetchMedia hands back a File. The format getters give the ImageFormat for each
 * use, and a bulk download of a place list is handled through a ListDownload handle.
 */
package com.garsavex.image;

import android.content.Context;
import android.widget.ImageView;

import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads, stores and shows the app's images: the local copy when one is stored, otherwise the
 * image from the server.
 */
public interface PhotoManagerInterface {

    void decorateChapter(Context context, ImageView imageView, Language language, int guideId, int chapterLocalId,
                         ImageFormat format, int placeholderResource);

    void decorateAsync(Context context, ImageView imageView, int locationId, ImageFormat format, int placeHolderResource);

    /**
     * Unlike the other decorate methods this one declares Exception, so every caller needs a catch
     * or a throws clause.
     */
    void decorateAsync(Context context, ImageView imageView, String extImgUrl, ImageFormat imgFormat, int drawableResource) throws Exception;

    /**
     * Keyed by guide id, not by location id like the other fetch methods.
     */
    boolean fetchCoverAsyncIfModified(Context context, int guideId, ImageFormat imageFormat, Callable callable);

    boolean fetchAsync(Context context, int locationId, ImageFormat format, Callable onFinishCallable);

    boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat format, Callable onFinishCallable);

    boolean fetch(Context context, int locationId, ImageFormat format) throws IOException;

    boolean fetchIfModified(Context context, int locationId, ImageFormat format) throws IOException;

    File fetchMedia(Context context, int mediaId, ImageFormat format) throws IOException;

    /**
     * The url variant declares NoSuchAlgorithmException besides IOException, so its callers must
     * handle both.
     */
    File fetchMedia(Context context, String extImgUrl, ImageFormat format) throws IOException, NoSuchAlgorithmException;

    void fetchChapterMediaAsync(Context context, Language language, int guideId, int chapterId, int mediaId, ImageFormat format);

    void fetchMediaAsync(Context context, int mediaId, ImageFormat format);

    ImageFormat getGalleryImageFormat();

    ImageFormat getStandardCardImageFormat();

    ImageFormat getSmallCardImageFormat();

    ImageFormat getCoverFormat();

    void resize(File source, File target, ImageFormat toFormat) throws IOException;

    void clearDownloadQueue(Context context);

    /**
     * Pass the returned handle to stopListDownload to end the download; ListDownload.stop is
     * protected, so callers outside this package cannot call it directly.
     */
    ListDownload startListDownload(Context context, List<? extends Location> locations, ImageFormat format);

    void stopListDownload(ListDownload download);
}
