/*
 * Shows one city category chapter as a tile with an icon and the chapter title on a dark
 * background. The visual identity, which supplies the icon, is looked up once in the constructor
 * by location, icon and guide ids. The background color is loaded from resources on the first bind
 * and cached. The same color is reported as the item's primary color.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

class SscMastercardPricelessCityCategoryItem extends SscDisplayItem<SscMastercardPricelessCityCategoryItem.SscMastercardPricelessCityCategoryItemViewHolder> {

    /**
     * Resolved once at construction and reused for the icon on every bind.
     */
    private SscVisualIdentity mIdentity;
    /**
     * 0 means not yet loaded. The first bind reads it from resources, because the constructor has
     * no Context.
     */
    private int mBackColor;

    SscMastercardPricelessCityCategoryItem(final ServerSideChapter chapter) {
        super(chapter, null, 0);

        mIdentity = SscVisualIdentityManager.getInstance().getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_mastercard_priceless_city_category_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view) {

        return new SscMastercardPricelessCityCategoryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscMastercardPricelessCityCategoryItemViewHolder holder) {

        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        if (mBackColor == 0) {
            final Context context = holder.itemView.getContext();
            mBackColor = ContextCompat.getColor(context, R.color.mastercard_dark_gray);
        }
        holder.itemView.setBackgroundColor(mBackColor);
        // The icon resource is set on every bind, so a recycled view never keeps another item's
        // icon.
        holder.icon.setImageResource(mIdentity.getIconResId());
        holder.title.setText(getChapter().getTitle());
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getPrimaryColor() {
        return mBackColor;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    //
    //	H o l d e r   c l a s s
    //

    static final class SscMastercardPricelessCityCategoryItemViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final ImageView icon;
        final View primaryTapDetector;

        SscMastercardPricelessCityCategoryItemViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.icon);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
