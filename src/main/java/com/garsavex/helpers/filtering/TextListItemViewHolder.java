/*
 * Caches the single text view of a text row for the adapter to bind.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

class TextListItemViewHolder extends RecyclerView.ViewHolder {

    final TextView text;

    TextListItemViewHolder(View itemView) {
        super(itemView);

        text = (TextView) itemView.findViewById(R.id.text);
    }

}
