/*
 * Holds the views of one sort-order row, a title and an ascending and a descending arrow, each
 * arrow with its parent view, so the adapter can bind them without looking them up again.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;

class SortOrderListItemViewHolder extends RecyclerView.ViewHolder {

    final TextView title;

    final View ascendingArrowParent;
    final ImageView ascendingArrow;

    final View descendingArrowParent;
    final ImageView descendingArrow;

    /**
     * Each view is looked up by id once; any id missing from the row layout leaves that field
     * null.
     */
    SortOrderListItemViewHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.title);
        ascendingArrowParent = itemView.findViewById(R.id.ascending_arrow_parent);
        ascendingArrow = (ImageView) itemView.findViewById(R.id.ascending_arrow);
        descendingArrowParent = itemView.findViewById(R.id.descending_arrow_parent);
        descendingArrow = (ImageView) itemView.findViewById(R.id.descending_arrow);
    }

}
