package com.garsavex.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface.Status;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment will display the image gallery for a location
 */
public class LocationMediaGalleryFragment extends AbstractFragment implements SlidingDrawer.OnDrawerOpenListener,
    SlidingDrawer.OnDrawerCloseListener, NetworkStatusListener {

    /**
     * Decoded previews are a quarter of the source width and height, so a 600x400 file becomes a
     * 150x100 thumbnail bitmap with 1/16 of the pixels.
     */
    private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 4;
    
    // -- Constants
    
    /**
     * Specifies the intent data for the parent chapter for the gallery
     */
    public static final String INTENT_KEY_PARENT_CHAPTER = "LocationMediaGallery__ParentChapter";

    /**
     * Specifies the intent data for the location for the gallery
     */
    public static final String INTENT_KEY_LOCATION = "LocationMediaGallery__Location";

    /**
     * Tag representing the picture info button
     */
    public static final String BTN_PICTURE_INFO = "LocationMediaGallery__PictureInfo";

    // -- Private Properties
    
    /**
     * The media items for the location
     */
    private List<? extends LocationMedia> mLocationMedia = null;
    
    /**
     * The location for this gallery
     */
    private ServerSideChapter mLocation = null;

    /**
     * The currently displayed image
     */
    private LocationMedia mCurrentLocationMedia = null;
    
    /**
     * The container viewgroup for the thumbnails
     */
    private ViewGroup mThumbsContainer = null;
    
    /**
     * The view holding the current image
     */
    private SubsamplingScaleImageView mImageView = null;

    /**
     * The progress indicator
     */
    private ProgressBar mProgressIndicator;

    /**
     * Our drawer
     */
    private SlidingDrawer mDrawer;

    /**
     * The drawer handle
     */
    private TextView mHandleText = null;

    /**
     * The button that displays detail information
     */
    private View mInfoButton;

    /**
     * The "You are offline" indicator
     */
    private TextView mOfflineText;

    /**
     * The background color of the currently selected thumb
     */
    private int mSelectedThumb = 0;

    /**
     * The background color of the regular (non-selected) thumbs
     */
    private int mRegularThumb = 0;

    /**
     * The position of the current media item within the list of all media items (0..n-1)
     */
    private int mCurrentMediaIndex = 0;
    
    /**
     * With this thread, the images of the location will be downloaded and added to the drawer
     */
    private ImageFetcherThread<LocationMedia> mImageFetcherThread = createImageFetcherThread();

    /**
     * Create a thread that downloads the images of the location and adds them to the drawer
     *
     * @return the new, not yet started thread
     */
    private ImageFetcherThread<LocationMedia> createImageFetcherThread() {
        return new ImageFetcherThread<LocationMedia>() {

            @Override
            protected Iterable<? extends LocationMedia> getIterable() {
                // Read when the thread runs, so mLocationMedia must be retrieved before start().
                return mLocationMedia;
            }

            @Override
            protected String getMediaUrl(final LocationMedia mediaObject) {
                return mediaObject.getMediaUrl();
            }

            @Override
            protected void onImageFetched(final LocationMedia mediaObject, final String mediaUrl, final File path) {
                if (!isViewDestroyed()) {
                    onImageReady(mediaObject, path, true);
                }
            }
        };
    }

    // -- Lifecycle Methods

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource flag swaps which state gets the accent colour and which stays transparent.
        if (getResources().getBoolean(R.bool.poi_gallery_change_colors)) {
            mSelectedThumb = getResources().getColor(android.R.color.transparent);
            mRegularThumb = getResources().getColor(R.color.color_accent);
        } else {
            mSelectedThumb = getResources().getColor(R.color.color_accent);
            mRegularThumb = getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.ssc_gallery_layout;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The arguments must hold the location under this key, or the calls that follow fail.
        mLocation = (ServerSideChapter)getArguments().getSerializable(INTENT_KEY_LOCATION);

        findViewById(R.id.PreviewRestrictionOverlay_FullScreen).setVisibility(View.GONE);

        mImageView = (SubsamplingScaleImageView)findViewById(R.id.scc_gallery__content);
        mProgressIndicator = (ProgressBar)findViewById(R.id.ssc_gallery_progress_indicator);
        mOfflineText = (TextView)findViewById(R.id.scc_gallery__offline);

        // On a database error no view is returned and the error dialog is shown instead.
        if (retrieveLocationMedia()) {
            updateTitleBar();
            setupDrawer();
            return mContentView;
        }
        return null;
    }

    /**
     * Update action bar to show the number of images and current number
     */
    private void updateTitleBar() {
        final ActionBar appBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The index is stored zero-based and shown one-based, e.g. "Title 3/12" for index 2 of 12
        // images.
        setTitle(String.format("%s %d/%d", mLocation.getTitle(), mCurrentMediaIndex + 1, mLocationMedia.size()));
        appBar.setSubtitle(mLocation.getCategorySubName());
    }
    
    @Override
    public void onDestroyView() {
        // Glide is cleared before the view reference is dropped.
        Glide.with(getApplicationContext()).clear(mImageView);
        mThumbsContainer = null;
        mImageView = null;
        mHandleText = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Registered here and removed in onStop, so status callbacks arrive only while the
        // fragment is started.
        getNetworkManager().addStatusListener(this);
        // Applies the current status at once, because the listener reports changes only.
        handleNetworkStatus(getNetworkManager().getStatus());
        AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }
    
    @Override
    public void onStop() {
        // Only asks the loop to stop, and the download in progress still completes.
        if (mImageFetcherThread.isAlive() && mImageFetcherThread.running) {
            mImageFetcherThread.halt();
            mImageFetcherThread = createImageFetcherThread();
        }
        
        getNetworkManager().removeStatusListener(this);
        super.onStop();
    }

    // -- Event Handling
    
    @Override
    public void onClick(final View v) {
        final Object tag = v.getTag();
        // Thumbnails are tagged with their LocationMedia and the info button with a String, and
        // the tag decides the action.
        if ((tag != null) && (tag instanceof LocationMedia)) {
            mCurrentLocationMedia = (LocationMedia)tag;
            loadCurrentImage(null);
            updateSelectedThumb();
            updateTitleBar();
        } else if (tag instanceof String) {
            if (((String)tag).equals(BTN_PICTURE_INFO)) {
                // Shows the author of the image that is currently selected, not the first image.
                getDialogManager().showInfo(getString(R.string.common_copyright), mCurrentLocationMedia
                        .getMediaAuthor());
            }
        } else {
            super.onClick(v);
        }
    }
    
    /**
     * Load the currently selected image into the main view
     * 
     * @param candidateFile the candidate that was just loaded for this image, if exists
     */
    private void loadCurrentImage(final File candidateFile) {
        
        File path = candidateFile;
        if (candidateFile == null) {
            final String mediaUrl = mCurrentLocationMedia.getMediaUrl();
            try {
                // Resolves the local file path of the 600 format image for the selected media URL.
                path = StorageHelper.preparePhotoPath(getApplicationContext(), mediaUrl, ImageFormat.F600);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                TwLog.e(getClass(), "Could not determine media URL!", e);
                return;
            }
        }
        // Clears whatever Glide holds for the view before the new image is set on it.
        Glide.with(getApplicationContext()).clear(mImageView);

        findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.VISIBLE);

        // Starts fully transparent so that the delayed runnable can fade it in.
        mImageView.setAlpha(0);
        mImageView.setImage(ImageSource.uri(path.getAbsolutePath()));
        // The image stays hidden behind the progress indicator for 1000 ms and then fades in over
        // 400 ms.
        mImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed during the delay, and mImageView is null after
                // onDestroyView.
                if (!isViewDestroyed()) {
                    mImageView.animate().alpha(1).setDuration(400).start();
                    findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
                }
            }
        }, 1000L);

    }

    /**
     * Called when an image was loaded onto local storage
     * 
     * @param child the image that was loaded
     * @param path the path to the loaded image
     * @param fetchAgainOnError if true, delete the file and try to download again
     */
    private void onImageReady(final LocationMedia child, final File path, final boolean fetchAgainOnError) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Purgeable RGB_565 bitmaps use 2 bytes per pixel instead of 4, which keeps the thumbnail
        // strip small.
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        options.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;
        final Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);

        // A null or zero-height bitmap means the file could not be decoded, so the cached file is
        // deleted before the single retry.
        if ((bitmap == null) || (bitmap.getHeight() <= 0)) {
            if (fetchAgainOnError) {
                // Deleted before the retry fetcher starts, so the retry does not reuse the broken
                // file.
                path.delete();
                // The retry fetcher passes false to onImageReady, so a file that fails to decode
                // twice is dropped instead of being fetched again forever.
                final ImageFetcherThread<LocationMedia> imageFetcherThread = new ImageFetcherThread<LocationMedia>() {

                    @Override
                    protected Iterable<? extends LocationMedia> getIterable() {
                        final List<LocationMedia> ret = new ArrayList<>(1);
                        ret.add(child);
                        return ret;
                    }

                    @Override
                    protected String getMediaUrl(final LocationMedia mediaObject) {
                        return mediaObject.getMediaUrl();
                    }

                    @Override
                    protected void onImageFetched(final LocationMedia mediaObject, final String mediaUrl, final File path) {
                        if (!isViewDestroyed()) {
                            onImageReady(mediaObject, path, false);
                        }
                    }
                };
                imageFetcherThread.start();
            }
            return;
        }

        boolean isCurrent = false;
        // Matched by media URL, not object identity, because the retry fetcher hands back its own
        // reference to the item.
        if (child.getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl())) {
            loadCurrentImage(path);
            isCurrent = true;
        }

        // This is null when there is only one image (no drawer) or after the view is destroyed,
        // and then no thumbnail is added.
        if (mThumbsContainer != null) {
            // Add the bitmap to the gallery drawer
            final ViewGroup thumbContainer = (ViewGroup)inflate(getLayoutInflater(),
                R.layout.ssc_gallery_thumbnail, null);
            final ImageView thumb = (ImageView)thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__img);

            thumb.setImageBitmap(bitmap);
            mThumbsContainer.addView(thumbContainer);
            thumbContainer.setClickable(true);
            thumbContainer.setOnClickListener(this);
            thumbContainer.setTag(child);
            ((TextView)thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__tag)).setText("");
            if (isCurrent) {
                thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__frame)
                    .setBackgroundColor(mSelectedThumb);
            }

            mThumbsContainer.invalidate();
        }
    }

    /**
     * Set the background color of the currently selected thumb accordingly
     */
    private void updateSelectedThumb() {
        View child;
        View frame;
        final int count = mThumbsContainer.getChildCount();
        for (int index = 0; index < count; index++) {
            child = mThumbsContainer.getChildAt(index);
            // Null children are skipped.
            if (child == null) {
                continue;
            }

            final Object tag = child.getTag();
            // Only children tagged with a LocationMedia are treated as thumbnails.
            if ((tag != null) && (tag instanceof LocationMedia)) {
                frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
                final LocationMedia media = (LocationMedia)tag;

                if (media.getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl())) {
                    // The child position follows the order in which thumbnails arrived, so a
                    // retried image shifts the count shown in the title bar.
                    mCurrentMediaIndex = index;
                    frame.setBackgroundColor(mSelectedThumb);
                } else {
                    frame.setBackgroundColor(mRegularThumb);    
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onDrawerClosed() {
        mHandleText.setText(getString(R.string.common_more));
    }

    @Override
    public void onDrawerOpened() {
        mHandleText.setText(getString(R.string.common_less));
    }
    
    @Override
    public void onStatusChanged(final Status newStatus) {
        // Only reconnection is handled here, and going offline while the fragment is started
        // leaves the UI as it is.
        if (newStatus == Status.CONNECTED) {
            handleNetworkStatus(newStatus);
        }
    }
    
    /**
     * Update the UI based on the given network status
     * @param status the network status
     */
    private void handleNetworkStatus(final Status status) {
        if (status == Status.CONNECTED) {
            // Media or drawer setup that did not happen earlier is done again once the network is
            // available.
            if (mLocationMedia == null) {
                if (!retrieveLocationMedia()) {
                    return;
                }
            }
            if (mDrawer == null) {
                setupDrawer();
            }
            if (mThumbsContainer != null) {
                mThumbsContainer.setVisibility(View.VISIBLE);
            }
            mImageView.setVisibility(View.VISIBLE);
            mHandleText.setVisibility(View.VISIBLE);
            mInfoButton.setVisibility(View.VISIBLE);
            mOfflineText.setVisibility(View.GONE);
            // A Thread can be started only once, so it is started only while neither alive nor
            // flagged running.
            if (mImageFetcherThread.getState() == Thread.State.NEW) {
                if (mThumbsContainer != null) {
                    mThumbsContainer.removeAllViews();
                }
                mProgressIndicator.setVisibility(View.VISIBLE);
                mImageFetcherThread.start();
            }
            mContentView.invalidate();
        } else {
            mImageView.setVisibility(View.GONE);
            if (mThumbsContainer != null) {
                mThumbsContainer.setVisibility(View.GONE);
            }
            mHandleText.setVisibility(View.GONE);
            mProgressIndicator.setVisibility(View.GONE);
            mInfoButton.setVisibility(View.GONE);
            mOfflineText.setVisibility(View.VISIBLE);
        }
    }
    
    // -- Private Helpers
    
    /**
     * Retrieve the media objects to display
     */
    private boolean retrieveLocationMedia() {
        try {
            mLocationMedia = mLocation.getLocationImagesGrouped();
            // A selection that already exists is kept when the media list is retrieved again, and
            // the default is the first item.
            if (mCurrentLocationMedia == null) {
                mCurrentLocationMedia = mLocationMedia.get(0);
            }
        } catch (final SQLException e) {
            TwLog.e(getClass(), "cannot get location media", e);
            // Posted to the UI thread so that the dialog is shown even when this runs on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDialogManager().showError(getString(R.string.common_error));
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Setup the drawer
     */
    private void setupDrawer() {
        mInfoButton = findViewById(R.id.ssc_gallery_picture_info_button);
        mInfoButton.setVisibility(View.VISIBLE);
        mInfoButton.setTag(BTN_PICTURE_INFO);
        mInfoButton.setOnClickListener(this);

        mDrawer = (SlidingDrawer)findViewById(R.id.ssc_gallery_drawer);
        mHandleText = (TextView)mDrawer.findViewById(R.id.ssc_gallery__drawer_handle_label);
        // A single image needs no thumbnail strip, so the drawer is hidden and mThumbsContainer
        // stays null.
        if (mLocationMedia.size() > 1) {
            mDrawer.setVisibility(View.VISIBLE);
            mThumbsContainer = (ViewGroup)mDrawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
            mDrawer.setOnDrawerOpenListener(this);
            mDrawer.setOnDrawerCloseListener(this);
        } else {
            mDrawer.setVisibility(View.INVISIBLE);
        }
    }
    
    // -- Helper Classes

    /**
     * A class for downloading a media item in the background
     * 
     * @param <T> the type of the object whose image we are fetching
     */
    private abstract class ImageFetcherThread<T> extends Thread {

        /**
         * As long as flag is set, this thread is running.
         * 
         * <p>Use {@link #halt()} to stop.</p>
         */
        private boolean running = false;

        /**
         * Stop processing
         */
        public void halt() {
            running = false;
        }

        @Override
        public void run() {
            // Set here rather than in start(), so running stays false until the thread actually
            // begins.
            running = true;
            for (final T item : getIterable()) {
                final String mediaUrl = getMediaUrl(item);
                try {
                    final File path = getPhotoManager().fetchMedia(getApplicationContext(), mediaUrl, ImageFormat.F600);

                    // Results are posted only while running, so a halted thread stops delivering
                    // thumbnails after the current download.
                    if (running && path != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onImageFetched(item, mediaUrl, path);
                            }
                        });
                    }
                } catch (Exception e) {
                    TwLog.e(getClass(), "cannot fetch images", e);
                    continue;
                }

                // Stops after the current item once halt() has been called.
                if (!running) {
                    break;
                }
            }
        }

        /**
         * Subclasses should return the iterable that contains the objects whose images we are fetching
         * 
         * @return the iterable
         */
        protected abstract Iterable<? extends T> getIterable();

        /**
         * Subclasses should return the URL of the given object
         * 
         * @param mediaObject the object
         * @return the URL of the object's image
         */
        protected abstract String getMediaUrl(final T mediaObject);

        /**
         * Subclasses should do whatever has to be done when the image is ready.
         * 
         * <p>This is executed on the UI thread.</p>
         * 
         * @param mediaObject the object whose photo just finished loading
         * @param mediaUrl the URL of the loaded image
         * @param path the path to the loaded image
         */
        protected abstract void onImageFetched(final T mediaObject, final String mediaUrl, final File path);
    }
}
