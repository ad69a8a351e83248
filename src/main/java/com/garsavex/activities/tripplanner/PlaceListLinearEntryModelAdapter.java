/*
 * Shows each entry as one row with a title and a circular icon tinted with the entry's colour. A
 * filled circle with a check mark marks a selected entry, and an empty ring marks an unselected
 * one. A tap or long press on the row body and a tap on the icon go to separate listeners.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

public class PlaceListLinearEntryModelAdapter extends BaseRecyclerViewAdapter<PlaceListLinearEntryModel, PlaceListLinearEntryModelAdapter.PlaceListLinearEntryModelViewHolder> {

    public PlaceListLinearEntryModelAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public PlaceListLinearEntryModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceListLinearEntryModelViewHolder(
                getLayoutInflater().inflate(R.layout.place_list_linear_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(final PlaceListLinearEntryModelViewHolder holder, int position) {
        final PlaceListLinearEntryModel item = getItem(position);

        // The row body reports both a long click and a primary click. The icon area reports a
        // secondary click, so tapping the icon and tapping the row can be handled differently.
        listenForItemLongClick(holder.mPrimaryActionSelector, holder);
        listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);
        listenForItemSecondaryActionClick(holder.mIconSelector, holder);

        holder.mTitle.setText(item.getTitle());

        // A filled circle marks a selected entry and a ring marks an unselected one. Both are
        // tinted below.
        holder.mIcon.setBackgroundResource(item.isSelected()
                ? R.drawable.bg_circle_tintable : R.drawable.bg_ring_tintable);
        // mutate() gives this view its own drawable state, so the colour filter does not spread to
        // other rows that share the same background resource.
        holder.mIcon.getBackground()
                .mutate()
                .setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        // Unselected entries get the empty drawable, leaving only the tinted ring.
        holder.mIcon.setImageResource(item.isSelected()
                ? R.drawable.ic_check_white_48dp : R.drawable.empty);


    }

    /**
     * Holds the two touch targets (row body and icon selector) apart from the views they decorate.
     */
    protected static class PlaceListLinearEntryModelViewHolder extends RecyclerView.ViewHolder {
        private View mPrimaryActionSelector;
        private View mIconSelector;
        private ImageView mIcon;
        private TextView mTitle;

        public PlaceListLinearEntryModelViewHolder(View itemView) {
            super(itemView);
            mPrimaryActionSelector = itemView.findViewById(R.id.PlaceListLinearEntry_PrimaryActionSelector);
            mIconSelector = itemView.findViewById(R.id.PlaceListLinearEntry_Icon_Selector);
            mIcon = (ImageView) itemView.findViewById(R.id.PlaceListLinearEntry_Icon);
            mTitle = (TextView) itemView.findViewById(R.id.PlaceListLinearEntry_Title);
        }
    }
}
