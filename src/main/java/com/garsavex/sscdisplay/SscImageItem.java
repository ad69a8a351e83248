/*
 * Shows one gallery chapter as a grid cell with a hero image, a title and an optional restriction
 * overlay. The constructor resolves a media id once, taking it from the first child when the
 * chapter is a gallery parent. Each bind builds the image URL on first use, picks colors from
 * ColorManager or the chapter's visual identity, and then either loads the image with Glide or
 * falls back to a plain colored placeholder. The view holder only caches view references, so every
 * piece of per-item state lives on the item and is re-applied on each bind.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.helpers.ColorManager;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.ImageRequest;

import java.net.MalformedURLException;
import java.sql.SQLException;

public class SscImageItem extends SscDisplayItem<SscImageItem.SscImageItemViewHolder> {

    /**
     * Stays 0 when the lookup throws, and only values above 0 lead to an image request. For
     * example, a location id of 1600000042 gives 42.
     */
    private int mMediaId;
    /**
     * Built on the first bind and reused by later binds. It stays null when the media id is not
     * positive or the URL is malformed, which leads to the placeholder branch.
     */
    private String mMediaUrl;

    public SscImageItem(final ServerSideChapter chapter, final int parentChapterColor) {
        super(chapter, null, parentChapterColor);
        // Any other item type is rejected, since the media id lookup below only makes sense for
        // gallery chapters.
        if (chapter.getItemType() != ListItemType.GalleryItem && chapter.getItemType() != ListItemType.GalleryParentItem) {
            throw new IllegalArgumentException("You must pass a GalleryItem or GalleryParentItem in the constructor!");
        }
        mMediaId = 0;
        try {
            // A gallery parent takes its image from its first child, so it needs at least one
            // child chapter.
            mMediaId = chapter.getItemType() == ListItemType.GalleryParentItem ? ((ServerSideChapter) chapter.getChildChapters().get(0)).getLocationId() : chapter.getLocationId();
            mMediaId -= 1600000000; // subtract images id offset
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_image_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view) {
        return new SscImageItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscImageItemViewHolder holder) {

        // Registered on every bind so that a recycled view reports taps for the item it now shows.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.restrictionOverlay.setVisibility(isRestricted() ? View.VISIBLE : View.GONE);
        final Context context = holder.itemView.getContext().getApplicationContext();

        try {
            // Only computes the URL when none is cached yet, so repeated binds of the same item
            // reuse the first result.
            mMediaUrl = (null == mMediaUrl && mMediaId > 0) ? new ImageRequest(context, mMediaId, PhotoManager.getInstance().getStandardCardImageFormat()).build() : mMediaUrl;
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        }

        final ServerSideChapter chapter = getChapter();
        
        final SscVisualIdentityManager identityManager = SscVisualIdentityManager.getInstance();
        final SscVisualIdentity identity = identityManager.getIdentity(chapter.getLocationId(), -1, chapter.getGuideId());
        final boolean isDefaultIdentity = identityManager.isDefaultIdentity(identity);

        // Drop any earlier request and image on this recycled view before showing this item.
        Glide.with(context).clear(holder.heroImage);
        // Clearing the drawable and resetting the scale type keeps an icon from a previous item
        // off this view when the branches below set neither.
        holder.heroImage.setImageDrawable(null);
        holder.heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final ColorManager colorManager = ColorManager.getInstance();
        // When parent chapter colors are off, the default foreground color is used. Otherwise the
        // identity's colors and icon apply when the identity is not the default one, or when no
        // primary color has been set yet (0).
        if (!colorManager.useSscParentChapterColor()) {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        } else {
            if (!isDefaultIdentity || getPrimaryColor() == 0) {
                setPrimaryColor(identity.getFrontColor());
                setSecondaryColor(identity.getBackColor());
                holder.heroImage.setImageResource(identity.getIconResId());
                holder.heroImage.setScaleType(identity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
            }
        }

        // The content strip uses the primary color at 80% alpha, so the image shows through
        // beneath the title.
        holder.contentContainer.setBackgroundColor(ColorManager.getWithAlpha(getPrimaryColor(), 0.8f));

        holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
        holder.imageLoadingIndicator.setBackgroundColor(getSecondaryColor());

        // A network image is loaded only when the identity has no icon of its own (or is the
        // default) and a URL exists. Otherwise the identity icon or the empty view stays, on the
        // secondary color.
        if ((isDefaultIdentity || !identity.hasIcon()) && !TextUtils.isEmpty(mMediaUrl)) {
            // cancel any previous request on this view before loading
            Glide.with(context).clear(holder.heroImage);
            // load the image
            Glide.with(context)
                    .load(mMediaUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                            holder.heroImage.setBackgroundColor(getSecondaryColor());
                            // Returning false lets Glide go on with its own failure handling for
                            // the target after the placeholder color is set.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                            // Returning false lets Glide put the drawable into the view itself,
                            // using the cross-fade set below.
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(holder.heroImage);
        } else {
            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        }

        holder.title.setText(chapter.getTitle());
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isRestricted() {
        // Restriction applies only when the guide is restricted and the chapter has this one exact
        // location id.
        return isGuideRestricted() && getChapter().getLocationId() == 1000000112;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    //
    //	H o l d e r   c l a s s
    //

    public static class SscImageItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView heroImage;
        private View imageLoadingIndicator;
        private View contentContainer;
        private TextView title;
        private View restrictionOverlay;
        /**
         * Package-visible because the adapter reads it when it wires up tap handling.
         */
        final View primaryTapDetector;

        public SscImageItemViewHolder(final View view) {
            super(view);
            heroImage = (ImageView) view.findViewById(R.id.SscImageItem_HeroImage);
            imageLoadingIndicator = view.findViewById(R.id.SscImageItem_ImageLoadingIndicator);
            contentContainer = view.findViewById(R.id.SscImageItem_ContentContainer);
            title = (TextView) view.findViewById(R.id.SscImageItem_Title);
            restrictionOverlay = view.findViewById(R.id.PreviewRestriction_SscOverlay);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }

    }
}
