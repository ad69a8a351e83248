/*
 * Card not tied to any chapter. It shows an icon resource tinted with a front colour on a
 * back-colour background, a content area in the front colour, a title and an optional subtitle.
 * The overridden colour getters report front as primary and back as secondary, instead of the base
 * class's alpha derivation. A second constructor unpacks the same values from an
 * SscVisualIdentity.
 */
package com.garsavex.sscdisplay;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Generic card.
 */
public class SscGenericCardItem extends SscDisplayItem<SscGenericCardItem.GenericCardItemViewHolder> {

    /**
     * These fields are separate from the base class's private title and subtitle. getTitle(),
     * getSubtitle() and equals() therefore see the base values, "" and null here, and not these.
     */
    private final String mTitle;
    private final String mSubtitle;
    private final int mFrontColor;
    private final int mBackColor;
    private final int mIconResId;

    public SscGenericCardItem(String title, String subtitle, int frontColor, int backColor, int iconResId) {
        super(null, null, 0);
        mTitle = title;
        mSubtitle = subtitle;
        mFrontColor = frontColor;
        mBackColor = backColor;
        mIconResId = iconResId;
    }

    /**
     * Takes the title from the identity's name; the subtitle is supplied separately.
     */
    public SscGenericCardItem(SscVisualIdentity visualIdentity, String subtitle) {
        this(visualIdentity.getName(), subtitle, visualIdentity.getFrontColor(), visualIdentity.getBackColor(),
                visualIdentity.getIconResId());
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_generic_card;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new GenericCardItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GenericCardItemViewHolder accommodationViewHolder) {
        getSscAdapter().listenForItemPrimaryActionClick(accommodationViewHolder.primaryTapDetector,
                accommodationViewHolder);

        accommodationViewHolder.heroImage.setImageResource(mIconResId);
        accommodationViewHolder.heroImage.setBackgroundColor(mBackColor);
        // SRC_ATOP paints the front colour only over the icon's opaque pixels, so the icon shape
        // appears in the front colour over the back-colour background.
        accommodationViewHolder.heroImage.setColorFilter(mFrontColor, PorterDuff.Mode.SRC_ATOP);

        accommodationViewHolder.contentContainer.setBackgroundColor(mFrontColor);

        accommodationViewHolder.title.setText(mTitle);

        // A null or empty subtitle hides the view with GONE, so the layout does not reserve space
        // for it.
        if (!TextUtils.isEmpty(mSubtitle)) {
            accommodationViewHolder.subtitle.setText(mSubtitle);
            accommodationViewHolder.subtitle.setVisibility(View.VISIBLE);
        } else {
            accommodationViewHolder.subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isHeader() {
        // Not a header; it keeps the base class's single-span width.
        return false;
    }

    public static class GenericCardItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView heroImage;
        final View contentContainer;
        final TextView title;
        final TextView subtitle;
        final View primaryTapDetector;

        public GenericCardItemViewHolder(View view) {
            super(view);
            heroImage = (ImageView) view.findViewById(R.id.ssc_generic_card_hero_image);
            contentContainer = view.findViewById(R.id.ssc_generic_card_content_container);
            title = (TextView) view.findViewById(R.id.ssc_generic_card_title);
            subtitle = (TextView) view.findViewById(R.id.ssc_generic_card_subtitle);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }

    }

    @Override
    public int getPrimaryColor() {
        return mFrontColor;
    }

    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

}
