/*
 * Full-width header card that shows a title and a body text on a single background colour and is
 * not tied to any chapter. Both colour getters return that background colour, so no translucent
 * secondary colour is derived.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Generic introduction.
 */
public class SscGenericIntroductionCardItem extends SscDisplayItem<SscGenericIntroductionCardItem.GenericIntroductionCardItemViewHolder> {

    /**
     * These shadow the base class's private title and subtitle, which stay "" and null, so
     * getTitle() and equals() do not see these values.
     */
    private final String mTitle;
    private final String mSubtitle;
    private final int mBackColor;

    public SscGenericIntroductionCardItem(String title, String subtitle, int backColor) {
        super(null, null, 0);
        mTitle = title;
        mSubtitle = subtitle;
        mBackColor = backColor;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_generic_introduction_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new GenericIntroductionCardItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GenericIntroductionCardItemViewHolder introductionCardItemViewHolder) {
        getSscAdapter().listenForItemPrimaryActionClick(introductionCardItemViewHolder.primaryTapDetector,
                introductionCardItemViewHolder);

        introductionCardItemViewHolder.contentContainer.setBackgroundColor(mBackColor);

        introductionCardItemViewHolder.title.setText(mTitle);
        // The subtitle fills the body text view. Unlike the generic card, it is never hidden, so a
        // null subtitle leaves an empty text view.
        introductionCardItemViewHolder.text.setText(mSubtitle);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    public static class GenericIntroductionCardItemViewHolder extends RecyclerView.ViewHolder {

        final View contentContainer;
        final TextView title;
        final TextView text;
        final View primaryTapDetector;

        public GenericIntroductionCardItemViewHolder(View view) {
            super(view);
            contentContainer = view.findViewById(R.id.ssc_generic_introduction_card_content_container);
            title = (TextView) view.findViewById(R.id.ssc_generic_introduction_card_title);
            text = (TextView) view.findViewById(R.id.ssc_generic_introduction_card_text);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }

    }

    @Override
    public int getPrimaryColor() {
        return mBackColor;
    }

    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

    @Override
    public int getSpanCount(int spanCount) {
        return spanCount;
    }

}
