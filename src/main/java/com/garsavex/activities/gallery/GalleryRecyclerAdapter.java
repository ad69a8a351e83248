package com.garsavex.activities.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.garsavex.R;
import com.garsavex.adapters.ViewRecyclerPagerAdapter;
import com.garsavex.helpers.TwLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Recycler pager adapter showing gallery images.
 */
final class GalleryRecyclerAdapter extends ViewRecyclerPagerAdapter<GalleryImage, GalleryImageViewHolder> {
    private GalleryImageCopyrightInfoTapListener mCopyrightInfoTapListener;

    /** Image request target currently bound to each holder. */
    private final Map<GalleryImageViewHolder, SimpleTarget<Bitmap>> mTargets = new HashMap<>();

    GalleryRecyclerAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public GalleryImageViewHolder onCreateViewHolder(ViewGroup parent) {
        final GalleryImageViewHolder holder = new GalleryImageViewHolder(getLayoutInflater().inflate(R.layout.gallery_image, parent, false));
        holder.copyrightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured, because the holder is
                // reused for other pages. Values outside 0..count-1, such as -1 or 5 with 5 items,
                // are dropped.
                int position = holder.getAdapterPosition();
                int count = getCount();

                if (count != 0 && position >= 0 && position < count) {
                    if (mCopyrightInfoTapListener != null) {
                        mCopyrightInfoTapListener.onImageCopyrightInfoTapped(position);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final GalleryImageViewHolder holder, final int position) {
        final GalleryImage image = getItem(position);
        // Every visibility and alpha is reset because the holder may still show the previous
        // page's image or error; alpha 0 lets the loaded image fade in.
        holder.copyrightContainer.setVisibility(image.hasCopyrightInfo() ? View.VISIBLE : View.GONE);
        holder.imageError.setVisibility(View.GONE);
        holder.loadingIndicator.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setAlpha(0f);

        // The target closes over this holder and position, so a result arriving after the holder
        // was reused would land on the wrong page; onViewRecycled clears it to prevent that.
        final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                TwLog.i(GalleryRecyclerAdapter.class, "Gallery image " + (position + 1) + " loading completed: " + image.path);
                // The bitmap is set on the view's thread. After a 500 ms pause the image fades in
                // over 400 ms and the loading indicator is hidden.
                holder.image.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.image.setImage(ImageSource.bitmap(resource));
                        holder.image.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.image != null) {
                                    holder.image.animate().alpha(1f).setDuration(400).start();
                                    holder.loadingIndicator.setVisibility(View.GONE);
                                }
                            }
                        }, 500);
                    }
                });
            }

            @Override
            public void onLoadFailed(@Nullable final Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                TwLog.e(GalleryRecyclerAdapter.class, "Gallery image " + (position + 1) + " loading failed: " + image.path);
                holder.image.post(new Runnable() {
                    @Override
                    public void run() {
                        // The drawable here is the one set through RequestOptions.error below; it
                        // replaces the image view and fades in the same way a loaded image does.
                        holder.image.setVisibility(View.GONE);
                        holder.imageError.setVisibility(View.VISIBLE);
                        holder.imageError.setAlpha(0f);
                        holder.imageError.setImageDrawable(errorDrawable);
                        holder.imageError.animate().alpha(1f).setDuration(400).start();
                        holder.loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        };

        Glide.with(getApplicationContext())
                .asBitmap()
                .load(image.path)
                .apply(new RequestOptions().error(R.drawable.ic_image_white_large))
                .into(target);
        // Replaces any target stored earlier for this holder.
        mTargets.put(holder, target);
    }

    @Override
    public void onViewRecycled(GalleryImageViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears both the view and the stored target so that no pending load completes into the
        // recycled holder.
        Glide.with(getApplicationContext()).clear(holder.image);
        SimpleTarget<Bitmap> target = mTargets.remove(holder);
        if (target != null) {
            Glide.with(getApplicationContext()).clear(target);
        }
    }

    void setCopyrightInfoTapListener(GalleryImageCopyrightInfoTapListener copyrightInfoTapListener) {
        mCopyrightInfoTapListener = copyrightInfoTapListener;
    }

    /** Listens to taps on an image's copyright info */
    interface GalleryImageCopyrightInfoTapListener {
        void onImageCopyrightInfoTapped(int position);
    }
}
