/*
 * Builds and binds the grid card for a tour chapter. The constructor caches the tour's price,
 * discount text and formatted external image URL. onBindViewHolder colors the card from the
 * default colors or the chapter's visual identity and shows the price and discount. It loads the
 * image as a bitmap, and for default-identity cards with dynamic colors enabled it can replace the
 * card color with one taken from that image. The price text is built on the first bind that has a
 * raw price and then kept.
 */
package com.garsavex.sscdisplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;

public class SscTourItem extends SscDisplayItem<SscTourItem.SscTourViewHolder> {

    /**
     * mPriceValue is the raw euro price. When it is null, the container's preformatted text is
     * used at once. Otherwise mPriceText stays null until the first bind formats it with a view
     * context.
     */
    private Double mPriceValue;
    private String mPriceText, mDiscountText, mImageUrl;

    public SscTourItem(SscTourContainer chapter, @ColorInt int parentColor) {
        super(chapter, null, parentColor);

        SscTourContainer tourChapter = (SscTourContainer) getChapter();
        mPriceValue = tourChapter.getRawEuroPrice();
        if (mPriceValue == null) {
            mPriceText = tourChapter.getFormattedEuroPrice();
        }

        // mImageUrl stays null for a missing or blank URL, and the bind then shows the secondary
        // color instead of loading an image.
        String imageUrl = chapter.getExternalImageUrl();
        if ((imageUrl != null) && !imageUrl.trim().isEmpty()) {
            mImageUrl = PhotoManager.getFormattedExternalImageUrl(AppState.getInstance().getApplicationContext(),
                    chapter.getExternalImageUrl(), PhotoManager.getInstance().getStandardCardImageFormat());
        }

        // Any non-null discount text, including an empty string, makes the discount container
        // visible during the bind.
        mDiscountText = chapter.getDiscountText();
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.tour_grid_item;
    }

    @Override
    public SscTourViewHolder onCreateViewHolder(@NonNull View view) {
        return new SscTourViewHolder(view);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final SscTourViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        holder.copyrightInfo.setVisibility(View.GONE);
        final Context context = holder.itemView.getContext().getApplicationContext();
        // clear any previous request and image on the recycled hero image
        Glide.with(context).clear(holder.heroImage);
        holder.heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ServerSideChapter chapter = getChapter();
        SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity visualIdentity = visualIdentityManager.getIdentity(chapter.getLocationId(), -1, chapter.getGuideId());
        final boolean isDefaultIdentity = visualIdentityManager.isDefaultIdentity(visualIdentity);

        final ColorManager colorManager = ColorManager.getInstance();
        // When parent chapter colors are off, forceSingleColorTourCards picks between the
        // tour-specific defaults and the general card defaults for both the title text color and
        // the foreground.
        if (!colorManager.useSscParentChapterColor()) {
            if (colorManager.forceSingleColorTourCards()) {
                holder.title.setTextColor(colorManager.getSscTourTextDefaultColor());
                setPrimaryColor(colorManager.getSscTourForegroundDefaultColor());
            } else {
                holder.title.setTextColor(colorManager.getSscTextDefaultColor());
                setPrimaryColor(colorManager.getSscForegroundDefaultColor());
            }
        } else if (!isDefaultIdentity || getPrimaryColor() == 0) {
            setPrimaryColor(visualIdentity.getFrontColor());
            setSecondaryColor(visualIdentity.getBackColor());

            holder.heroImage.setImageResource(visualIdentity.getIconResId());
            holder.heroImage.setScaleType(visualIdentity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        }

        holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
        holder.imageContainer.setBackgroundColor(getSecondaryColor());
        holder.contentContainer.setBackgroundColor(getPrimaryColor());

        // The image is loaded only when the identity has no icon to show instead, meaning a
        // default identity or one without an icon, and a URL exists. Otherwise the indicator is
        // hidden and the hero background takes the secondary color.
        if ((isDefaultIdentity || !visualIdentity.hasIcon()) && !TextUtils.isEmpty(mImageUrl)) {
            String mainImageUrl = mImageUrl;

            // clear any previous request on the recycled hero image
            Glide.with(context).clear(holder.heroImage);

            // The image is requested as a Bitmap so that onResourceReady can hand the pixels to
            // FocusColorExtractor.
            Glide.with(context)
                    .asBitmap()
                    .load(mainImageUrl)
                    .listener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.GONE);
                            holder.imageContainer.setBackground(null);

                            // default tour images get a dynamic color extracted from the image directly
                            if (isDefaultIdentity && colorManager.areDynamicColorsEnabled(getChapter())) {
                                int dynamicColor = FocusColorExtractor.getFocusColor(resource);
                                if (dynamicColor != Color.TRANSPARENT) {
                                    setPrimaryColor(dynamicColor);
                                    holder.contentContainer.setBackgroundColor(dynamicColor);
                                }
                            }
                            return false;
                        }
                    })
                    .transition(BitmapTransitionOptions.withCrossFade(300))
                    .into(holder.heroImage);
        } else {
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        }

        holder.title.setText(chapter.getTitle());
        // Formatting happens once, here, because it needs a view context. A null mPriceValue with
        // a null preformatted text leaves the price hidden.
        if ((mPriceText == null) && (mPriceValue != null)) {
            mPriceText = PriceDecorationHelper.formatEuroPriceAsLocal(mPriceValue, holder.itemView.getContext(), false);
        }
        if (!TextUtils.isEmpty(mPriceText)) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(mPriceText);
        } else {
            holder.price.setVisibility(View.GONE);
        }
        if (mDiscountText != null) {
            holder.discount.setText(mDiscountText);
            holder.discountContainer.setVisibility(View.VISIBLE);
        } else {
            holder.discountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inherits the common card views from the default holder and adds the price, discount and
     * tap-target views.
     */
    public static class SscTourViewHolder extends SscDefaultItem.SscDefaultItemViewHolder {

        final TextView price, discount;
        final View discountContainer;
        final View primaryTapDetector;

        public SscTourViewHolder(View container) {
            super(container);
            this.price = (TextView) container.findViewById(R.id.TourGridItem_priceText);
            this.discount = (TextView) container.findViewById(R.id.TourGridItem_DiscountText);
            this.discountContainer = container.findViewById(R.id.discount_container);
            this.primaryTapDetector = container.findViewById(R.id.primary_tap_detector);
        }
    }
}
