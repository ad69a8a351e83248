package com.garsavex.activities.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.view.ZoomOutPageTransformer;

import java.util.ArrayList;

public class GalleryFragment extends AbstractFragment implements ViewPager.OnPageChangeListener, GalleryRecyclerAdapter.GalleryImageCopyrightInfoTapListener {
    /**
     * Bundle keys shared by newIntent, parseArguments and onSaveInstanceState; only the selected
     * index is also written to saved state.
     */
    private static final String KEY_GALLERY_IMAGES = "KEY_GALLERY_IMAGES";
    private static final String KEY_GALLERY_TITLE = "KEY_GALLERY_TITLE";
    private static final String KEY_SELECTED_INDEX = "KEY_SELECTED_INDEX";
    // Data
    private ArrayList<GalleryImage> mImages;
    private int mSelectedIndex;
    private String mTitle;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_gallery;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        // Must run before the adapter is built, because it fills mImages, mTitle and
        // mSelectedIndex and throws on an empty list or an oversized index.
        parseArguments(savedInstanceState);

        GalleryRecyclerAdapter adapter = new GalleryRecyclerAdapter(getActivity());
        adapter.setItems(mImages);
        adapter.setCopyrightInfoTapListener(this);

        final ViewPager pager = (ViewPager) mContentView.findViewById(R.id.gallery_pager);
        pager.setPageTransformer(false, new ZoomOutPageTransformer());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(adapter);
        // Deferred until the pager has its adapter and layout. ViewPager fires onPageSelected only
        // when the page actually changes, so for a start index of 0 the title would never be set
        // without the explicit call.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(mSelectedIndex);
                if (mSelectedIndex == 0) {
                    onPageSelected(0);
                }
            }
        });

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state is used only for the selected index, so after recreation the pager returns
        // to the last viewed page; images and title always come from the arguments.
        Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();

        mImages = (ArrayList<GalleryImage>) getArguments().getSerializable(KEY_GALLERY_IMAGES);
        if (mImages == null || mImages.isEmpty()) {
            throw new IllegalArgumentException("Must pass at least one image!");
        }
        mTitle = getArguments().getString(KEY_GALLERY_TITLE);
        mSelectedIndex = source.getInt(KEY_SELECTED_INDEX, 0);
        // With 3 images, index 2 passes and index 3 throws.
        if (mSelectedIndex > mImages.size() - 1) {
            throw new IllegalArgumentException("Selected image index out of bounds! Count=" + mImages.size() + ", selected=" + mSelectedIndex + ".");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back by parseArguments whenever savedInstanceState is non-null.
        outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates a new launch intent.
     * @param images at least one image
     * @param title optional, common title for all images, or null
     * @param selectedIndex initially selected page index
     * @param galleryActivityClass the activity class that will handle the intent
     * @param context caller context
     */
    public static Intent newIntent(ArrayList<GalleryImage> images, String title, int selectedIndex, Class<? extends Activity> galleryActivityClass, Context context) {
        Intent intent = new Intent(context, galleryActivityClass);
        intent.putExtra(KEY_GALLERY_IMAGES, images);
        intent.putExtra(KEY_GALLERY_TITLE, title);
        intent.putExtra(KEY_SELECTED_INDEX, selectedIndex);
        return intent;
    }

    // <editor-fold desc="ViewPager.OnPageChangeListener implementation">
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedIndex = position;
        GalleryImage image = mImages.get(position);
        int count = mImages.size();

        // A shared title gets a 1-based counter unless there is one image: title "Photos" at
        // position 1 of 3 gives "Photos 2/3", a single image gives just "Photos". Without a shared
        // title the image's own name is used, otherwise an empty title.
        if (mTitle != null && !mTitle.isEmpty()) {
            String counter = count == 1 ? "" : " " + String.format(getLanguage().getLocale(), "%d/%d", position + 1, count);
            setTitle(mTitle + counter);
        } else if (image.name != null && !image.name.isEmpty()) {
            setTitle(image.name);
        } else {
            setTitle("");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do
    }
    // </editor-fold>

    // <editor-fold desc="GalleryRecyclerAdapter.GalleryImageCopyrightInfoTapListener implementation">
    @Override
    public void onImageCopyrightInfoTapped(int position) {
        GalleryImage image = mImages.get(position);
        if (!image.hasCopyrightInfo()) {
            showGenericErrorToast();
        } else {
            image.showCopyrightInfo(getDialogManager());
        }
    }
    // </editor-fold>
}
