package com.garsavex.activities.tripplanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Holder of a separator card (layout place_list_item_separator_card): only its title.
 */
public class PlaceListItemSeparatorCardViewHolder extends RecyclerView.ViewHolder {
    final TextView mTitle;

    public PlaceListItemSeparatorCardViewHolder(View itemView) {
        super(itemView);
        mTitle = (TextView) itemView.findViewById(R.id.title);
    }
}
