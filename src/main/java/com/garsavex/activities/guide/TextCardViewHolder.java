/*
 * Finds the card's single text view once, when the holder is built; PackageGridCardModelAdapter
 * creates it for text cards and sets that view's text on each bind.
 */
package com.garsavex.activities.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Holds a text card (layout text_card_rounded_corners).
 */
public class TextCardViewHolder extends RecyclerView.ViewHolder {

    public final TextView mText;

    public TextCardViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.text);
    }
}
