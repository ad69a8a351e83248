/*
 * Holds the two views of a sort criterion row, looked up once when the holder is created so that
 * binding a row needs no further lookups.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Sort criterion row: a title and a radio button.
 */
final class SortOptionListItemViewHolder extends RecyclerView.ViewHolder {
  final TextView title;
  final CompoundButton radioButton;

  SortOptionListItemViewHolder(View itemView) {
    super(itemView);
    // The row layout must have views with these ids and of these types; any other view type under
    // either id makes the cast throw.
    title = (TextView) itemView.findViewById(R.id.title);
    radioButton = (CompoundButton) itemView.findViewById(R.id.radio_button);
  }
}
