/*
 * Shows a fixed, chapter-less "Trip Planner" card in the chapter grid. It is created with no
 * chapter and no parent color. Its front and back colors come from color resources on the first
 * bind, and the color getters return those cached values rather than the base class colors.
 */
package com.garsavex.sscdisplay;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

public class SscTripPlannerItem extends SscDisplayItem<SscTripPlannerItem.SscTripPlannerItemViewHolder> {

    /**
     * A value of 0 means the colors have not been resolved yet. Both stay 0, and so do
     * getPrimaryColor and getSecondaryColor, until the first bind reads the resources.
     */
    private int mFrontColor, mBackColor;

    public static final int FRONT_COLOR = R.color.trip_planner_card_front;
    public static final int BACK_COLOR = R.color.trip_planner_card_back;

    public SscTripPlannerItem() {
        this(null, 0);
    }

    /**
     * The constructor is private so that the card can only be created through the no-argument
     * constructor, with a null chapter and a parent color of 0.
     */
    private SscTripPlannerItem(ServerSideChapter chapter, @ColorInt int parentColor) {
        super(chapter, null, parentColor);
        setTitle("Trip Planner");
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_trip_planner_item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull View view) {
        return new SscTripPlannerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SscTripPlannerItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        Resources res = holder.itemView.getResources();
        // The colors are resolved from resources only once. If the front color resource were
        // itself 0, this check would re-read both colors on every bind.
        if (mFrontColor == 0) {
            mFrontColor = res.getColor(FRONT_COLOR);
            mBackColor = res.getColor(BACK_COLOR);
        }
        holder.heroImage.setImageResource(R.drawable.ic_tw_suitcase_white);
        holder.heroImage.setBackgroundColor(mBackColor);
        // SRC_ATOP tints the white suitcase icon with the front color while keeping its shape,
        // over the back-color background.
        holder.heroImage.setColorFilter(mFrontColor, PorterDuff.Mode.SRC_ATOP);

        holder.contentContainer.setBackgroundColor(mFrontColor);
        // The displayed title comes from a string resource and not from the literal passed to
        // setTitle in the constructor.
        holder.title.setText(res.getString(R.string.trip_planner_title));
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getPrimaryColor() {
        return mFrontColor;
    }

    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

    public static class SscTripPlannerItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView heroImage;
        final View contentContainer;
        final TextView title;
        final View primaryTapDetector;

        public SscTripPlannerItemViewHolder(View container) {
            super(container);
            this.heroImage = (ImageView) container.findViewById(R.id.SscTripPlannerItem_HeroImage);
            this.contentContainer = container.findViewById(R.id.SscTripPlannerItem_ContentContainer);
            this.title = (TextView) container.findViewById(R.id.SscTripPlannerItem_Title);
            this.primaryTapDetector = container.findViewById(R.id.primary_tap_detector);
        }
    }
}
