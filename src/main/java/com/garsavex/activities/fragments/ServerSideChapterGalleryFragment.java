/*
 * Shows a gallery of a parent chapter's child chapters: one large zoomable image, plus a sliding
 * drawer of thumbnails when there is more than one child. A background thread fetches each child's
 * media file in turn and posts every result to the UI thread. There, onImageReady decodes a small
 * preview for the thumbnail and, for the chosen chapter, loads the full image. Tapping a thumbnail
 * changes the chosen chapter and its highlight. An overlay with an upgrade button can cover the
 * gallery, both when the view resumes and when a matching restriction event arrives.
 */
package com.garsavex.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServerSideChapterGalleryFragment extends AbstractFragment
        implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {
    /**
     * Preview decode divides each side by this value: a 2400x1600 photo decodes to a 300x200
     * thumbnail, a sixty-fourth of the pixels.
     */
    private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 8;
    public static final String INTENT_KEY_SELECTEDCHAPTER = "SSC_Gallery__SelectedChapter";
    public static final String INTENT_KEY_PARENTCHAPTER = "SSC_Gallery__ParentChapter";

    /**
     * The chapter whose image fills the view; it is kept across view re-creation and is only
     * looked up again when it is still null.
     */
    private ServerSideChapter mCurrentChapter;
    /**
     * Reused across view re-creation while it is still alive and not interrupted, so the fetch
     * loop is not started twice.
     */
    private ImageFetcherThread mImageFetcherThread;
    /**
     * Stays null when there is only one child chapter; onImageReady then adds no thumbnails.
     */
    private ViewGroup mThumbsContainer;
    private SubsamplingScaleImageView mImageView;
    private TextView mHandleText;
    private int mRegularThumb;
    private int mSelectedThumb;
    private List<? extends ServerSideChapter> mChildChapters;

    private Guide mCurrentGuide;
    private View mPreviewRestrictionContainer;
    private View mPreviewRestrictionUpgradeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentGuide = DataController.getInstance().getCurrentGuide();
        // Highlight colours for the frame of the selected and unselected thumbnails, read once
        // here and reused by onImageReady and updateSelectedThumb.
        mSelectedThumb = getResources().getColor(R.color.color_accent);
        mRegularThumb = getResources().getColor(android.R.color.transparent);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.ssc_gallery_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        findViewById(R.id.ssc_gallery_picture_info_button)
                .setVisibility(View.INVISIBLE);
        // The chosen chapter comes first from the retained field, then from the arguments, then
        // from the first child.
        Bundle intentBundle = getArguments();
        ServerSideChapter parent = (ServerSideChapter) intentBundle.getSerializable(INTENT_KEY_PARENTCHAPTER);
        try {
            mChildChapters = parent.getChildChapters();
            setTitle(parent.getTitle());
            if(mCurrentChapter==null) {
                mCurrentChapter = (ServerSideChapter) intentBundle.getSerializable(INTENT_KEY_SELECTEDCHAPTER);
            }
            if(mCurrentChapter==null) {
                mCurrentChapter = mChildChapters.get(0);
            }
            // Written back to both the activity intent and the arguments, so a re-created view
            // opens on the same chapter.
            getActivity().getIntent().putExtra(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
            intentBundle.putSerializable(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
        }catch (SQLException e){
            TwLog.e(getClass(), "Error loading child chapters!", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDialogManager().showError(getString(R.string.common_error));
                }
            });
            // No view is returned when the child chapters cannot be loaded; the error dialog is
            // shown through runOnUiThread.
            return null;
        }

        mImageView = (SubsamplingScaleImageView) findViewById(R.id.scc_gallery__content);

        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.ssc_gallery_drawer);
        if(mChildChapters.size() > 1){
            drawer.setVisibility(View.VISIBLE);
            mThumbsContainer = (ViewGroup) drawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
            drawer.setOnDrawerOpenListener(this);
            drawer.setOnDrawerCloseListener(this);
        }else{
            drawer.setVisibility(View.INVISIBLE);
        }
        mHandleText = (TextView) drawer.findViewById(R.id.ssc_gallery__drawer_handle_label);

        mPreviewRestrictionContainer = mContentView.findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
        mPreviewRestrictionUpgradeButton = mPreviewRestrictionContainer.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);

        ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton,
                getResources().getColor(R.color.color_accent));

        // The blocking listener keeps touches from reaching the gallery under the overlay, while
        // the upgrade button still takes clicks.
        mPreviewRestrictionContainer.setOnTouchListener(ViewHelper.newBlockingTouchListener());
        mPreviewRestrictionUpgradeButton.setOnClickListener(this);

        if(mImageFetcherThread==null || mImageFetcherThread.isInterrupted() || !mImageFetcherThread.isAlive()) {
            mImageFetcherThread = new ImageFetcherThread();
            mImageFetcherThread.start();
        }

        return mContentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The overlay shows only when the chosen chapter's view id equals this fixed value, the
        // guide is restricted and the signed-in user has not bought the current guide.
        showPreviewRestrictionOverlay(mCurrentChapter.getCurrentViewId() == 1000000112 &&
                PreviewRestrictionManager.getInstance().isGuideRestricted() &&
                !GuideManager.getInstance().getCurrentGuideList().isPurchased(
                        mCurrentGuide.getGuideId(),
                        UserAccountManager.getInstance().getSignedInUserId()));
        // Registration here is paired with unregistering in onPause, so events arrive only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void showPreviewRestrictionOverlay(boolean show) {
        mPreviewRestrictionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Unregistered again in case the view is torn down without a matching onPause;
        // interrupting the fetcher ends its loop after the media fetch in progress.
        EventBus.getDefault().unregister(this);
        if(mImageFetcherThread!=null){
            mImageFetcherThread.interrupt();
        }
        Glide.with(getApplicationContext()).clear(mImageView);
        // Views are dropped so late callbacks find no stale references; the loaders check
        // isViewDestroyed before touching them.
        mThumbsContainer = null;
        mImageView = null;
        mHandleText = null;
        mPreviewRestrictionContainer = null;
        mPreviewRestrictionUpgradeButton = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }

    @Override
    public void onClick(View v) {
        Object tmp = v.getTag();
        // Thumbnails carry their chapter as a tag, so any tagged view counts as a thumbnail tap
        // and skips the button checks.
        if(tmp!=null && tmp instanceof ServerSideChapter){
            mCurrentChapter = (ServerSideChapter) tmp;
            loadCurrentImage(null);
            updateSelectedThumb();
        }else
            if (v.getId() == R.id.PreviewRestrictionOverlay_FullScreen_Upgrade) {
                if (mCurrentGuide != null) {
                    startActivity(PurchaseActivity.newPurchaseIntent(mCurrentGuide, PurchaseSource.GUIDE_UPGRADE, getActivity()));
                }
            } else {
                super.onClick(v);
            }
    }

    /**
     * A null cachePath means the file is looked up by the chosen chapter's media id, as when a
     * thumbnail is tapped after its file was fetched.
     */
    private void loadCurrentImage(File cachePath) {
        if(!isViewDestroyed()) {
            if (cachePath == null) {
                // media ids are the location ids without the server-side offset
                int photoId = mCurrentChapter.getLocationId() - 1600000000;
                cachePath = StorageHelper.getMediaPath(getApplicationContext(), photoId, null);
            }
            findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.VISIBLE);
            // The image is hidden and the spinner shown; one second later it fades in over 400 ms,
            // and the spinner is hidden, if the view still exists.
            mImageView.setAlpha(0f);
            mImageView.setImage(ImageSource.uri(cachePath.getAbsolutePath()));
            mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mImageView.animate().alpha(1f).setDuration(400).start();
                        findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Runs on the UI thread, posted there by ImageFetcherThread. reloadIfCorrupt allows at most
     * one delete-and-refetch of a file that will not decode.
     */
    private void onImageReady(final ServerSideChapter chapter, final File cachePath, final boolean reloadIfCorrupt){
        BitmapFactory.Options bmo = new BitmapFactory.Options();
        bmo.inPurgeable = true;
        bmo.inInputShareable = true;
        // RGB_565 uses two bytes per pixel, so the 300x200 preview above takes about 117 KB.
        bmo.inPreferredConfig = Bitmap.Config.RGB_565;
        bmo.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;

        Bitmap bm = BitmapFactory.decodeFile(cachePath.getAbsolutePath(), bmo);
        // A null bitmap or a zero height is taken as a corrupt or incomplete file.
        if(bm!=null && bm.getHeight()>0) {
            boolean isSelectedThumb = false;
            // Chapters match by location id; the full image is loaded from the file just fetched,
            // and its thumbnail starts highlighted.
            if(chapter.getLocationId()==mCurrentChapter.getLocationId()){
                loadCurrentImage(cachePath);
                isSelectedThumb = true;
            }

            if (mThumbsContainer != null) {
                ViewGroup thumbnailHolder = (ViewGroup) inflate(getLayoutInflater(), R.layout.ssc_gallery_thumbnail, null);
                ImageView img = (ImageView) thumbnailHolder.findViewById(R.id.ssc_gallery_thumbnail__img);
                img.setImageBitmap(bm);
                // Thumbnails are appended in the order their fetches finish; the chapter tag is
                // what onClick reads back.
                mThumbsContainer.addView(thumbnailHolder);
                thumbnailHolder.setClickable(true);
                thumbnailHolder.setOnClickListener(this);
                thumbnailHolder.setTag(chapter);
                TextView textView = (TextView) thumbnailHolder.findViewById(R.id.ssc_gallery_thumbnail__tag);
                textView.setText(chapter.getTitle());
                if(isSelectedThumb){
                    thumbnailHolder.findViewById(R.id.ssc_gallery_thumbnail__frame).setBackgroundColor(mSelectedThumb);
                }
                mThumbsContainer.invalidate();
            }
        }else
        if(reloadIfCorrupt){
            // The bad file is removed so the retry fetches it again rather than finding it in the
            // cache.
            cachePath.delete();
            // A one-item fetcher for just this chapter; its callback passes false, so a second
            // failed decode stops without a further retry.
            ImageFetcherThread thread = new ImageFetcherThread(){
                @Override
                protected Iterable<? extends ServerSideChapter> getIterable() {
                    List<ServerSideChapter> ret = new ArrayList<>(1);
                    ret.add(chapter);
                    return ret;
                }

                @Override
                protected int getMediaId(ServerSideChapter mediaObject) {
                    return mediaObject.getLocationId() - 1600000000;
                }

                @Override
                protected void onImageFetched(ServerSideChapter mediaObject, int mediaId, File cachePath) {
                    onImageReady(mediaObject, cachePath, false);
                }
            };
            thread.start();
        }
    }

    /**
     * Called after a thumbnail tap; only thumbnails exist then, so the container is non-null. Each
     * tagged thumbnail is recoloured: selected when its location matches the chosen chapter,
     * transparent otherwise.
     */
    private void updateSelectedThumb() {
        int count = mThumbsContainer.getChildCount();
        for(int i = 0; i < count; i++){
            View thumb = mThumbsContainer.getChildAt(i);
            if(thumb!=null) {
                Object tmp = thumb.getTag();
                if (tmp != null && tmp instanceof ServerSideChapter) {
                    View frame = thumb.findViewById(R.id.ssc_gallery_thumbnail__frame);
                    if (((ServerSideChapter) tmp).getLocation() == mCurrentChapter.getLocation()) {
                        frame.setBackgroundColor(mSelectedThumb);
                    } else {
                        frame.setBackgroundColor(mRegularThumb);
                    }
                }
            }
        }

    }

    @Override
    public boolean onBackPressed() {
        // The back press is consumed here by closing the screen.
        finish();
        return true;
    }

    @Override
    public void onDrawerClosed() {
        // The drawer handle label swaps between more and less as the drawer closes and opens.
        mHandleText.setText(getString(R.string.common_more));
    }

    @Override
    public void onDrawerOpened() {
        mHandleText.setText(getString(R.string.common_less));
    }

    /**
     * The EventBus onEventMainThread naming delivers this on the main thread. The overlay and info
     * dialog appear only when the chosen chapter has the fixed view id checked in onResume and the
     * event names the current guide's location and trip.
     */
    public void onEventMainThread(GuideRestrictedEvent event) {
        if (mCurrentChapter.getCurrentViewId() == 1000000112 &&
                mCurrentGuide != null &&
                (mCurrentGuide.getLocationId() == event.getGuideId() && mCurrentGuide.getTripId() == event.getTripId())) {
            showPreviewRestrictionOverlay(true);
            showPreviewRestrictionInfoDialog(mCurrentGuide, true, false);
        }
    }

    /**
     * The fetch loop, with hooks that the retry in onImageReady overrides: getIterable gives the
     * items, getMediaId their media ids, and onImageFetched handles each file on the UI thread.
     */
    private class ImageFetcherThread extends Thread{
        @Override
        public void run() {
            for(final ServerSideChapter item: getIterable()){
                final int photoId = getMediaId(item);
                try {
                    // Blocks this thread until the media file is available; a null result is
                    // skipped with no callback.
                    final File cachePath = getPhotoManager().fetchMedia(getApplicationContext(), photoId, null);
                    // Interruption is checked after the blocking fetch and again after posting, so
                    // an interrupted loop stops with the current item.
                    if(isInterrupted()) {
                        break;
                    }
                    if(cachePath != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onImageFetched(item, photoId, cachePath);
                            }
                        });
                    }
                    if(isInterrupted()) {
                        break;
                    }
                }catch (Exception e){
                    TwLog.e(getClass(), "cannot fetch images", e);
                }

            }
        }

        /**
         * By default the loop covers all child chapters of the parent.
         */
        protected Iterable<? extends ServerSideChapter> getIterable(){
            return mChildChapters;
        }

        /**
         * The same location-to-media-id offset used in loadCurrentImage.
         */
        protected int getMediaId(ServerSideChapter mediaObject) {
            return mediaObject.getLocationId() - 1600000000;
        }

        protected void onImageFetched(ServerSideChapter mediaObject, int photoId, File cachePath) {
            // First-pass fetches allow one retry of a corrupt file.
            onImageReady(mediaObject, cachePath, true);
        }
    }

}
