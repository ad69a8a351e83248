/*
 * Looks up the five views of a grid card once, when the holder is built, so the guide and package
 * adapters in this package can bind each card through plain fields instead of searching the view
 * tree on every bind.
 */
package com.garsavex.activities.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Holds a guide or package card (layout activity_new_grid_card).
 */
class GridCardViewHolder extends RecyclerView.ViewHolder {

    final ImageView mImage;
    final TextView mTitle;
    final TextView mSubtitle;
    final View mPrimaryTapDetector;
    final View mPopupMenuButton;

    GridCardViewHolder(View itemView) {
        super(itemView);
        mImage = (ImageView) itemView.findViewById(R.id.GridCard_Image);
        mTitle = (TextView) itemView.findViewById(R.id.GridCard_Title);
        mSubtitle = (TextView) itemView.findViewById(R.id.GridCard_Subtitle);
        mPrimaryTapDetector = itemView.findViewById(R.id.GridCard_PrimaryTapDetector);
        mPopupMenuButton = itemView.findViewById(R.id.GridCard_PopupMenuButton);
    }

    /**
     * An empty or null text hides the subtitle.
     */
    void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        // The text is set even when the subtitle is hidden, so a recycled card never keeps an
        // earlier card's subtitle.
        mSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
