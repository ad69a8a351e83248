/*
 * Shows one chapter as a tile with a tinted icon and a title on a fixed dark background. The
 * constructor picks the title: the chapter's description in its language, or the chapter title
 * when that is missing or blank. The two colors come from resources at the first bind, because
 * only then is a Context available, and they are cached on the item. The background color is also
 * reported as the item's primary color.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;

class SscMastercardPricelessBerlinItem extends SscDisplayItem<SscMastercardPricelessBerlinItem.SscMastercardPricelessBerlinItemViewHolder> {

    /**
     * Description text, or the chapter title when the description is missing or blank.
     */
    private String mTitle;
    /**
     * 0 means not yet resolved, and the first bind loads both colors from resources.
     */
    private int mFrontColor;
    private int mBackColor;

    SscMastercardPricelessBerlinItem(final ServerSideChapter chapter) {
        super(chapter, null, 0);

        try {
            final Texts texts = chapter.getTexts(chapter.getLanguage());
            mTitle = texts.getDescription();
        } catch (final SQLException ex) {
            // On failure mTitle stays null, so the next line falls back to the chapter title.
            TwLog.e(getClass(), "Could not access the LocationLanguage table to retrieve the description text!");
        }
        // A text of only whitespace counts as empty, so "  " is replaced by the chapter title.
        mTitle = mTitle == null || mTitle.trim().isEmpty() ? chapter.getTitle() : mTitle;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_mastercard_priceless_berlin_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view) {

        return new SscMastercardPricelessBerlinItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscMastercardPricelessBerlinItemViewHolder holder) {

        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        if (mFrontColor == 0) {
            final Context context = holder.itemView.getContext();
            mFrontColor = ContextCompat.getColor(context, R.color.mastercard_medium_gray);
            mBackColor = ContextCompat.getColor(context, R.color.mastercard_dark_gray);
        }
        holder.itemView.setBackgroundColor(mBackColor);
        // MULTIPLY tints the icon by the front color without changing its shape.
        holder.icon.setColorFilter(mFrontColor, PorterDuff.Mode.MULTIPLY);
        holder.title.setText(mTitle);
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

    static final class SscMastercardPricelessBerlinItemViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final ImageView icon;
        final View primaryTapDetector;

        SscMastercardPricelessBerlinItemViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.priceless_city_icon);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
