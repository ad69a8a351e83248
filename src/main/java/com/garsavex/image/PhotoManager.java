package com.garsavex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.APIRequest;
import com.garsavex.network.api.ExtImageRequest;
import com.garsavex.network.api.GuideCoverImageRequest;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageRequest;
import com.garsavex.network.api.ImageResponse;
import com.garsavex.network.api.LocationImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PhotoManager implements PhotoManagerInterface {

    /**
     * Keyed by the absolute path of the target file. It is accessed under this manager's monitor,
     * by the synchronized methods and by FetchImageConnectionListener.
     */
    private Map<String, APIRequest> mRunningRequestsMap = new HashMap<>();

    private PhotoManager() {

    }

    public static PhotoManagerInterface getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void decorateChapter(Context context, ImageView imageView, Language language, int guideId, int chapterLocalId,
                                ImageFormat format, final int placeholderResource) {
        // Glide is bound to the application context, so the load is not tied to the lifecycle of
        // the calling screen.
        Context appContext = context.getApplicationContext();

        File photoFile = StorageHelper.prepareChapterMediaPath(appContext, language, guideId, chapterLocalId, format);
        // A zero-length file counts as missing, so the placeholder is shown instead of decoding an
        // empty file. There is no network fallback for chapter media.
        if (photoFile.exists() && photoFile.length() > 0)
        {
            Glide.with(appContext)
                    .load(photoFile)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(placeholderResource))
                    .into(imageView);
        }
        else
        {
            imageView.setImageResource(placeholderResource);
        }

    }

    /**
     * Return the local path for the image with the given location ID from cache.
     *
     * @param context     The Application context.
     * @param locationId The ID of the location.
     * @param format      The format for the image.
     * @return The local path of the image or the URL if the local path could not be created.
     */
    public static String getLocationImagePath(Context context, int locationId, ImageFormat format) {
        String path = "";
        File photo = StorageHelper.preparePhotoPath(context, locationId, format);
        // Unlike decorateAsync, a zero-length file still counts as present here.
        if (photo != null && photo.exists()) {
            path = photo.getAbsolutePath();
        } else {
            try {
                LocationImageRequest request = new LocationImageRequest(context.getApplicationContext(),
                        locationId, format);
                // Falls back to the remote URL when no local file exists. If the URL cannot be
                // built, the result is an empty string.
                path = request.build();
            } catch (MalformedURLException e) {
            }
        }

        return path;
    }

    /**
     * Return the local path for the cover image of the given guide from cache.
     *
     * @param context  The Application context.
     * @param guideId The ID of the guide.
     * @return The local path of the image or the URL if the local path could not be created.
     */
    public static String getGuideCoverImagePath(Context context, int guideId) {
        String path = "";
        // The cover format may be null on memory constrained or narrow non-tablet devices, and is
        // passed on as is.
        File photo = StorageHelper.preparePhotoPath(context, guideId, getInstance().getCoverFormat());
        if (photo != null && photo.exists()) {
            path = photo.getAbsolutePath();
        } else {
            try {
                GuideCoverImageRequest request = new GuideCoverImageRequest(context.getApplicationContext(),
                        guideId, getInstance().getCoverFormat());
                path = request.build();
            } catch (MalformedURLException e) {
            }
        }

        return path;
    }

    public static String getPackageCoverImageUrl(Context context, long coverMediaId) {
        return getPackageImageUrl(context, coverMediaId, getInstance().getCoverFormat());
    }

    public static String getPackageImageUrl(Context context, long coverMediaId, ImageFormat format) {

        String imgUrl = "";
        // A media ID of 0 means no cover; an empty string is returned and no request is built.
        if (coverMediaId == 0)
        {
            TwLog.i(PhotoManager.class, "Package cover media ID is 0, could not create image url!");
        }
        else
        {
            try
            {
                ImageRequest request = new ImageRequest(context.getApplicationContext(), coverMediaId, format);
                imgUrl = request.build();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        return imgUrl;
    }

    public static String getPackageCardImageUrl(Context context, long coverMediaId) {
        return getPackageImageUrl(context, coverMediaId, getInstance().getStandardCardImageFormat());
    }

    public static String getFormattedExternalImageUrl(Context context, String url, ImageFormat format) {
        // If the formatted URL cannot be built, the original URL is returned unchanged.
        String imgUrl = url;
        try
        {
            ExtImageRequest request = new ExtImageRequest(context.getApplicationContext(), url, format);
            imgUrl = request.build();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        return imgUrl;
    }

    /**
     * Mirrors decorateAsync: an existing local file gets NONE, anything else gets RESOURCE.
     * Example: a missing path yields RESOURCE.
     */
    public static DiskCacheStrategy getDiskCacheStrategy(String file) {
        DiskCacheStrategy strategy = DiskCacheStrategy.RESOURCE;
        File test = new File(file);
        if (test.exists()) {
            strategy = DiskCacheStrategy.NONE;
        }
        return strategy;
    }

    /**
     * Render the locally stored image for the given locationId to the given view, or load it from the
     * server if it is not existent on the file system.
     * The placeholder drawable is shown while the image is loading.
     *
     * @param context             The supplying context.
     * @param imageView           The view to show the image in.
     * @param locationId         The location identifier to load the image by.
     * @param format              The format to determine the image size.
     * @param placeHolderResource The resource id of the placeholder drawable.
     */
    @Override
    public void decorateAsync(Context context, ImageView imageView, int locationId, ImageFormat format,
                              int placeHolderResource) {
        Context appContext = context.getApplicationContext();
        File photoFile = StorageHelper.preparePhotoPath(appContext, locationId, format);
        long start = System.currentTimeMillis();
        // Same zero-length rule as decorateChapter, but a missing file falls back to loading from
        // the server.
        if (photoFile != null && photoFile.exists() && (photoFile.length() > 0))
        {
            Glide.with(appContext)
                    .load(photoFile)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(placeHolderResource))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }
        else
        {
            LocationImageRequest request = new LocationImageRequest(appContext, locationId, format);
            URL requestURL = null;
            try
            {
                // If the URL cannot be built, the error is only printed and the view is left as it
                // was, with no placeholder set.
                requestURL = new URL(request.build());
                Glide.with(appContext)
                        .load(requestURL)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(placeHolderResource))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        // Glide loads asynchronously, so this timing covers only setting up the request, not the
        // download or decode.
        TwLog.i(getClass(), "decorateAsync for location id: " + locationId + " took " + ( System.currentTimeMillis() - start ) + " ms");

    }

    @Override
    public void decorateAsync(Context context, ImageView imageView, String extImgUrl, ImageFormat imgFormat,
                              int drawableResource) throws Exception {
        Context appContext = context.getApplicationContext();
        File photoFile = StorageHelper.preparePhotoPath(appContext, extImgUrl, imgFormat);
        if (photoFile.exists() && photoFile.length() > 0)
        {
            Glide.with(appContext)
                    .load(photoFile)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(drawableResource))
                    .into(imageView);
        }
        else
        {
            ExtImageRequest request = new ExtImageRequest(appContext, extImgUrl, imgFormat);
            // Unlike the location variant, a MalformedURLException propagates to the caller here.
            URL url = new URL(request.build());
            Glide.with(appContext)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .placeholder(drawableResource))
                    .into(imageView);
        }
    }

    /**
     * Fetches the guide cover image
     * @param context  The context to load the guide cover image in.
     * @param guideId The identifier of the guide to load the cover image from.
     * @param imageFormat The format to determine the image size.
     * @param callable The callable to execute after the download finished.
     * @return True if a download of the guide cover image is triggered as an async job, false if the path
     * could not be determined or the download is already queued.
     */
    @Override
    public synchronized boolean fetchCoverAsyncIfModified(Context context, int guideId, ImageFormat imageFormat,
                                             Callable callable) {
        Context appContext = context.getApplicationContext();
        File file = StorageHelper.preparePhotoPath(appContext, guideId, imageFormat);
        // Always conditional. For a file that does not exist, File.lastModified() returns 0, and
        // that is what gets sent.
        if (file != null && !mRunningRequestsMap.keySet().contains(file.getAbsolutePath())) {
            TwLog.i(getClass(), "file last modified: " + file.lastModified());
            GuideCoverImageRequest request =
                    new GuideCoverImageRequest(appContext, guideId, imageFormat, file.lastModified());
            mRunningRequestsMap.put(file.getAbsolutePath(), request);
            NetworkManager.getInstance().executeAsync(request, new FetchImageConnectionListener(callable, file, this));
            return true;
        }

        return false;
    }

    /**
     * Fetch the image for the given locationId asynchronously if not existent and execute the given
     * callable after the download finished.
     *
     * @param context    The supplying context.
     * @param locationId Then location identifier to load the image by.
     * @param format     The format to determine the image size.
     * @param onFinishCallable The callable to execute after download finished.
     */
    @Override
    public boolean fetchAsync(Context context, int locationId, ImageFormat format, Callable onFinishCallable) {
        return fetchAsync(context, locationId, format, onFinishCallable, false);
    }


    /**
     * Fetch the image for the given locationId asynchronously if modified on server and execute callable after
     * fetch is complete.
     *
     * @param context      The supplying context.
     * @param locationId   The location identifier to load the image by.
     * @param format       The format to determine the image size.
     * @param onFinishCallable The callable to execute after download is finished.
     */
    @Override
    public boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat format, Callable onFinishCallable) {
        return fetchAsync(context, locationId, format, onFinishCallable, true);
    }


    /**
     * Fetch the image for the given location identifier and the given image format.
     *
     * @param context         The supplying context.
     * @param locationId      The location identifier for the image.
     * @param format          The format of which image variation to return.
     * @param onFinishCallable The callable to execute after download finished.
     * @param onlyifModified  True to perform a conditional GET if the local photo exists.
     * @return False if a download of the image is already queued, true otherwise.
     */
    private synchronized boolean fetchAsync(Context context, int locationId, ImageFormat format,
                                            final Callable onFinishCallable, final boolean onlyifModified) {
        Context appContext = context.getApplicationContext();
        final File file = StorageHelper.preparePhotoPath(appContext, locationId, format);
        // With onlyifModified a request is made even when the file exists, sending its
        // lastModified for a conditional GET. This method also returns true when the file is
        // already present or the path is null. In those cases no request is made and
        // onFinishCallable is never invoked.
        if (file != null && (!file.exists() || file.length() == 0 || onlyifModified)) {
            // Deduplication is by absolute target path and shared with fetchCoverAsyncIfModified.
            // A second call for a path already in flight returns false, and its callable is
            // dropped rather than queued.
            if (!mRunningRequestsMap.keySet().contains(file.getAbsolutePath())) {
                LocationImageRequest request;
                if (onlyifModified) {
                    TwLog.i(getClass(), "file last modified: " + file.lastModified());
                    request = new LocationImageRequest(appContext, locationId, format, file.lastModified());
                } else {
                    request = new LocationImageRequest(appContext, locationId, format);
                }
                // Registered before executeAsync so the listener's removal, done under the same
                // monitor, always finds the entry. Every listener outcome (finish, error, cancel)
                // removes it.
                mRunningRequestsMap.put(file.getAbsolutePath(), request);
                NetworkManager.getInstance().executeAsync(request,
                        new FetchImageConnectionListener(onFinishCallable, file, this));
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Fetch the image for the given locationId synchronously if not existent or, if requested, modified,
     * otherwise return silently.
     * Must not be called on the main UI thread!
     *
     * @param context    The supplying context.
     * @param locationId The location identifier to load the image by.
     * @param format     The format of which image variation to return.
     * @throws java.io.IOException
     */
    private boolean fetch(Context context, int locationId, ImageFormat format, boolean onlyifModified)
        throws IOException {
        Context appContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(appContext, locationId, format);
        if (photo != null && (!photo.exists() || photo.length() == 0 || onlyifModified)) {

            LocationImageRequest request;
            if (onlyifModified) {
                TwLog.i(getClass(), "file last modified: " + photo.lastModified());
                request = new LocationImageRequest(appContext, locationId, format, photo.lastModified());
            } else {
                request = new LocationImageRequest(appContext, locationId, format);
            }
            ImageResponse response = NetworkManager.getInstance().execute(request);
            int statusCode = 0;
            if (response != null) {
                statusCode = response.getHttpStatusCode();
            }
            // A null response is treated as status 0. Only a 200 writes the file and returns true;
            // 304 and any other status return false.
            if (statusCode == 200) {
                TwLog.i(getClass(), "HttpStatus: 200 OK");
                StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0,
                        null, null);
                return true;
            } else if (statusCode == 304) {
                TwLog.i(getClass(), "HttpStatus: 304: Image not modified!");
            } else {
                TwLog.i(getClass(), "HttpStatus: " + statusCode);
            }
            closeStream(response);

        }

        return false;
    }

    @Override
    public boolean fetch(Context context, int locationId, ImageFormat format)
        throws IOException {
        return fetch(context, locationId, format, false);
    }

    @Override
    public boolean fetchIfModified(Context context, int locationId, ImageFormat format)
            throws IOException {
        return fetch(context, locationId, format, true);
    }

    /** Closes the body of a response that is not written to a file; a null response or body is skipped. */
    private static void closeStream(ImageResponse response) throws IOException {
        InputStream stream = response != null ? response.getStream() : null;
        if (stream != null) {
            stream.close();
        }
    }

    @Override
    public File fetchMedia(Context context, int mediaId, ImageFormat format)
            throws IOException {
        Context appContext = context.getApplicationContext();
        File photo = StorageHelper.prepareMediaPath(appContext, mediaId, format);
        // An existing non-empty file is returned without a request. A null path returns null.
        boolean loadPhoto = (photo != null && ( ! photo.exists() || photo.length() == 0 ));
        if( loadPhoto ) {
            ImageRequest request = new ImageRequest(appContext, mediaId, format);
            ImageResponse response = NetworkManager.getInstance().execute(request);
            // A body is written only when the status is OK and the length is positive. A write
            // failure propagates as IOException.
            if(response != null && response.isHttpStatusOk() && response.getContentLength() > 0 ) {
                StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0, null, null);
            }
            else
            {
                // Null tells the caller that no image is available, for non-OK statuses as well as
                // empty bodies.
                closeStream(response);
                photo = null;
            }
        }

        return photo;
    }

    @Override
    public File fetchMedia(Context context, String extImgUrl, ImageFormat format) throws IOException,
            NoSuchAlgorithmException {

        Context appContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(appContext, extImgUrl, format);
        boolean loadPhoto = (photo != null && ( ! photo.exists() || photo.length() == 0 ));
        if( loadPhoto ) {
            ExtImageRequest request = new ExtImageRequest(appContext, extImgUrl, format);
            ImageResponse response = NetworkManager.getInstance().execute(request);
            if(response != null && response.isHttpStatusOk() && response.getContentLength() > 0 ) {
                StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0, null, null);
            }
            else
            {
                closeStream(response);
                photo = null;
            }
        }

        return photo;

    }

    @Override
    public void fetchChapterMediaAsync(final Context context, Language language, int guideId, int chapterId, int mediaId,
                                       final ImageFormat format) {

        File photo = StorageHelper.prepareChapterMediaPath(context, language, guideId, chapterId, format);
        fetchMediaIntoFileAsync(context, mediaId, format, photo);
    }

    @Override
    public void fetchMediaAsync(final Context context, int mediaId, final ImageFormat format) {

        File photo = StorageHelper.prepareMediaPath(context, mediaId, format);
        fetchMediaIntoFileAsync(context, mediaId, format, photo);
    }

    private void fetchMediaIntoFileAsync(final Context context, int mediaId, final ImageFormat format, final File photo) {
        final Context appContext = context.getApplicationContext();
        // These requests are not tracked in mRunningRequestsMap. clearDownloadQueue does not
        // cancel them, and repeated calls for the same file are not deduplicated. No callback is
        // run when they finish.
        final boolean loadPhoto = (photo != null && ( ! photo.exists() || photo.length() == 0 ));
        if( loadPhoto ) {
            ImageRequest request = new ImageRequest(appContext, mediaId, format);
            NetworkManager.getInstance().executeAsync(request, new ConnectionListener<ImageResponse>() {
                @Override
                public void onStart(Request<ImageResponse> request) {

                }

                @Override
                public void onCancel(Request<ImageResponse> request) {

                }

                @Override
                public void onError(Request<ImageResponse> request, Exception exception) {
                    TwLog.e(getClass(), "Media fetch request failed", exception);
                }

                @Override
                public void onFinish(Request<ImageResponse> request, ImageResponse response) {
                    if(response != null && response.isHttpStatusOk() && response.getContentLength() > 0 ) {
                        try
                        {
                            StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0, null, null);
                        }
                        catch (IOException e)
                        {
                            TwLog.e(getClass(), "Media fetch request failed", e);
                        }
                    }
                    else {
                        try
                        {
                            closeStream(response);
                        }
                        catch (IOException e)
                        {
                            TwLog.e(getClass(), "Failed to close media response stream", e);
                        }
                    }
                }
            });
        }
    }


    /**
     * Try to create a drawable from the given file.
     * If the drawable can not be created, try to remove the file from file system.
     *
     * @param photo The image file to create the drawable from.
     * @return Always null.
     */
    private Drawable loadFromPath(File photo) {
        try {
            Drawable drawable = Drawable.createFromPath(photo.getAbsolutePath());
            // A file that cannot be decoded is deleted, so later fetch calls see it as missing and
            // download it again.
            if (drawable == null && photo.exists()) {
                photo.delete();
            }
        } catch (Throwable error) {
            TwLog.e(getClass(), "could not create photo " + photo.getAbsolutePath(), error);
            if (photo.exists() && !photo.delete()) {
            }
        }
        return null;
    }

    /**
     * Retrieve a recommended image format for a gallery image.
     *
     * @return The recommended image format.
     */
    @Override
    public ImageFormat getGalleryImageFormat() {
        return getImageFormat(null, ImageFormat.F600x400);
    }


    /**
     * Return the 600x400 format, or the 300x200 format on memory constrained devices and on
     * non-tablet devices with a screen narrower than 600px.
     *
     * @return The image format for a standard card.
     */
    @Override
    public ImageFormat getStandardCardImageFormat() {
        // Example: a non-tablet 480px-wide screen gets 300x200, because 480 < 600.
        return getImageFormat(ImageFormat.F600x400, ImageFormat.F300x200);
    }

    @Override
    public ImageFormat getSmallCardImageFormat() {
        return ImageFormat.F300x200;
    }

    /**
     * Return the 891x1584 format, or null on memory constrained devices and on non-tablet devices
     * with a screen narrower than 891px.
     *
     * @return An image format for the backdrop image on top of the chapters list.
     */
    @Override
    public ImageFormat getCoverFormat() {
        // May return null. Callers such as getGuideCoverImagePath pass the result on to path and
        // request builders unchanged.
        return getImageFormat(ImageFormat.F891x1584, null);
    }

    private static ImageFormat getImageFormat(ImageFormat large, ImageFormat alternate) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        // Checked before the width test, so memory constrained devices get the alternate even on
        // tablets. The alternate may be null.
        if (DeviceInfo.IS_MEMORY_CONSTRAINED) {
            return alternate;
        }

        if (large != null) {
            // Uses the current system display width. Example: a 540px-wide phone asking for the
            // cover gets null, because 540 < 891. Tablets keep the large format regardless of
            // width.
            if (metrics.widthPixels < large.getExpectedWidth()) {
                if (DeviceInfo.getFormFactor() != FormFactor.TABLET) {
                    return alternate;
                }
            }
        }

        return large;
    }

    @Override
    public void resize(File source, File target, ImageFormat toFormat) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // read only the bounds first to choose a sample size that keeps the decoded bitmap small
        BitmapFactory.decodeFile(source.getAbsolutePath(), o);
        // Reads the bounds first to choose a sample size. Example: 2400x1600 to 600x400 gives
        // factors 4 and 4, so the decoder reads every fourth pixel. The min keeps neither side
        // below the target.
        float widthFactor = Math.max(1.0f, o.outWidth / toFormat.getExpectedWidth());
        float heightFactor = Math.max(1.0f, o.outHeight / toFormat.getExpectedHeight());
        // The decoder may round a sample size down to a power of two. The decoded bitmap can then
        // be larger than the target, and the matrix step below scales it the rest of the way.
        o.inSampleSize = (int) Math.min(widthFactor, heightFactor);
        // Must be reset, otherwise the second decode returns bounds only and no pixels.
        o.inJustDecodeBounds = false;
        TwLog.d(getClass(),
                "resize | reading src photo " + o.outWidth + "x" + o.outHeight + " with scale factor " + o.inSampleSize);
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), o);

        //now we add a matrix
        widthFactor = (float) toFormat.getExpectedWidth() / bitmap.getWidth();
        heightFactor = (float) toFormat.getExpectedHeight() / bitmap.getHeight();
        // The larger factor makes the result cover the target in both dimensions, with no
        // cropping. Example: decoded 600x450 to 600x400 gives factors 1.0 and 0.889, so the output
        // stays 600x450.
        float factor = Math.max(widthFactor, heightFactor);
        Matrix mat = new Matrix();
        mat.postScale(factor, factor);
        float width = bitmap.getWidth() * factor;
        float height = bitmap.getHeight() * factor;
        TwLog.d(getClass(),
                "resize | scaled foto to " + (int) width + "x" + (int) height + " with scale factor " + factor);

        // Fractional sizes are truncated by the int cast. The new bitmap keeps the decoded
        // bitmap's pixel config.
        Bitmap b2 = Bitmap.createBitmap((int) width, (int) height, bitmap.getConfig());
        Canvas canvas = new Canvas(b2);
        canvas.drawBitmap(bitmap, mat, null);

        FileOutputStream out = new FileOutputStream(target);
        //write the compressed bitmap at the destination specified by filename.
        TwLog.d(getClass(), "writing resized image to " + target.getAbsolutePath());
        // Always written as JPEG at quality 100, whatever the source format was.
        try {
            b2.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    @Override
    public synchronized void clearDownloadQueue(Context context) {
        // cancel all requests
        NetworkManager networkManager = NetworkManager.getInstance();
        for (APIRequest request : mRunningRequestsMap.values()) {
            networkManager.cancel(request);
        }
        // Cleared directly here, so new fetches for the same paths are accepted as soon as this
        // returns.
        mRunningRequestsMap.clear();
    }

    @Override
    public ListDownload startListDownload(Context context, List<? extends Location> locations, ImageFormat format) {
        // The thread starts immediately. The returned job is the handle to pass to
        // stopListDownload.
        BackgroundListDownload job = new BackgroundListDownload(context.getApplicationContext(), locations, format);
        new Thread(job).start();
        return job;
    }

    @Override
    public void stopListDownload(ListDownload download) {
        download.stop();
    }

    public static File getImageStoragePath() {
        String path = UserSharedPreferences.get().getImageStoragePath();
        File rootDir;
        // An empty stored preference selects the default external files directory. The stored path
        // is not checked for existence.
        if (path.isEmpty()) {
            rootDir = StorageManager.getInstance().getDefaultExternalFilesDir();
        } else {
            rootDir = new File(path);
        }

        return rootDir;
    }

    public static void setImageStoragePath(File newRoot) {
        UserSharedPreferences.get().setImageStoragePath(newRoot.getAbsolutePath());
    }


    /**
     * BackgroundRunnable which downloads a list of locations.
     */
    private final class BackgroundListDownload extends ListDownload implements Runnable {

        private List<? extends Location> mList = null;

        private volatile boolean mStopped = false;

        private Context mContext;

        private ImageFormat mFormat;

        public BackgroundListDownload(Context context, List<? extends Location> locations,
                                      ImageFormat format) {
            mList = locations;
            mContext = context;
            mFormat = format;
        }

        @Override
        protected void stop() {
            mStopped = true;
        }

        @Override
        public void run() {
            for (Location location : mList) {
                // stop() only sets this flag, and it is checked before each item. The download
                // already running finishes before the thread exits.
                if (mStopped) {
                    return;
                }

                int id = location.getLocationId();
                // IDs below 1,000,000,000 are location IDs and are fetched only when the location
                // reports an image. IDs from 1,000,000,000 up to 1,600,000,000 are skipped. Larger
                // IDs carry a media ID offset by 1,600,000,000.
                if (id < 1_000_000_000) {
                    try {
                        if(location.getHasImage()) {
                            PhotoManager.this.fetch(mContext, id, mFormat);
                        }
                    } catch (Exception e) {
                        TwLog.e(getClass(), "Could not download image for " + id, e);
                    }
                } else if( id <= 1_600_000_000) {
                    // no image to download for IDs in this range
                }
                else {
                    // media, download!
                    int mediaId = id - 1_600_000_000;
                    // Worked example: id 1_600_000_042 fetches media 42. Each fetch is synchronous
                    // on this thread, so items download one at a time. A failure is logged and the
                    // loop moves on to the next item.
                    try {
                        PhotoManager.this.fetchMedia(mContext, mediaId, mFormat);
                    } catch (Exception e) {
                        TwLog.e(getClass(), "Could not download image for " + id, e);
                    }
                }
            }
            // Also set when the list is exhausted, so the flag reads true both after a stop and
            // after normal completion.
            mStopped = true;
        }
    }


    /**
     * Connection listener implementation which tries to empty the service response stream and in this
     * way sticks to good practice. If callback is given, callback is executed on request finish.
     */
    private static final class FetchImageConnectionListener implements ConnectionListener<ImageResponse> {

        private final Callable mCallback;

        private final File mPath;

        private final PhotoManager mPhotoManager;

        /**
         * Private constructor.
         */
        private FetchImageConnectionListener(Callable callback, File path, PhotoManager photoManager) {
            mCallback = callback;
            mPath = path;
            mPhotoManager = photoManager;
        }

        @Override
        public synchronized void onStart(Request<ImageResponse> request) {
            // nothing to do
        }

        @Override
        public synchronized void onCancel(Request<ImageResponse> request) {
            synchronized (mPhotoManager) {
                // Removed before the callback runs, so a callback that starts a new fetch for the
                // same path is not rejected as a duplicate.
                mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
            }
            try {
                if (mCallback != null) {
                    mCallback.call();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Request<ImageResponse> request, Exception exception) {
            TwLog.e(getClass(), "Image download failed", exception);
            synchronized (mPhotoManager) {
                mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
            }
            try {
                if (mCallback != null) {
                    mCallback.call();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish(Request<ImageResponse> request, ImageResponse response) {
            InputStream contentStream = null;
            boolean closeStream = false;
            try {
                synchronized (mPhotoManager) {
                    // Removed first so the path is free again before any outcome is handled or the
                    // callback runs.
                    mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
                }
                if (response != null) {
                    contentStream = response.getStream();
                }
                int statusCode = 0;
                if (response != null) {
                    statusCode = response.getHttpStatusCode();
                }
                // http status statusOK
                if (statusCode == 200) {
                    // From here on the file writer owns the stream. The finally block will not
                    // close it, even if writing throws.
                    closeStream = true;
                    TwLog.i(getClass(), "HttpStatus: 200 OK");

                    // The response cannot be null here, because status 200 can only come from a
                    // non-null response.
                    StorageHelper.writeInputStreamToFile(contentStream, mPath, response.getContentLength(), null, 0,
                            null, null);
                } else if (statusCode == 304) {
                    // On 304 the local file is left untouched and only the callback runs.
                    TwLog.i(getClass(), "HttpStatus: 304: Image not modified!");
                } else {
                    TwLog.e(getClass(), String.format("Image download for %s failed!", mPath.getAbsoluteFile()));
                }
            } catch (Exception e) {
                TwLog.e(getClass(), "Image download failed", e);
            } finally {
                // execute callable
                try {
                    // Runs in finally, so the callback fires on every outcome, including write
                    // failures and non-200 statuses. It fires before any leftover stream is
                    // closed.
                    if (mCallback != null) {
                        mCallback.call();
                    }
                } catch (Exception e) {
                    TwLog.e(getClass(), "Error while invoking callback!", e);
                }

                // close the response stream if it was not handed to the file writer
                if (!closeStream && contentStream != null) {
                    try {
                        contentStream.close();
                    } catch (IOException e) {
                        TwLog.e(getClass(), "Failed to consume content stream!", e);
                    }
                }
            }
        }
    }

    /**
     * Internal singleton holder for PhotoManager always instantiated lazily by JVM.
     */
    private static final class LazyHolder {
        /**
         * Created on the first getInstance call; JVM class initialization makes this thread-safe
         * without locking.
         */
        private static final PhotoManager INSTANCE = new PhotoManager();
    }
}
