/*
 * Keeps the date range card's text view, looked up once when the holder is created so that binding
 * can set the text directly.
 */
package com.garsavex.activities.tripplanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Holder of the trip date range card (layout place_list_date_range_card).
 */
public class PlaceListDateRangeCardViewHolder extends RecyclerView.ViewHolder {
    final TextView text;

    public PlaceListDateRangeCardViewHolder(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.place_list_date_range_card_text);
    }
}
