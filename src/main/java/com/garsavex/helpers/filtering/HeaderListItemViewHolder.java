/*
 * Caches the title view of a header row so binding does not look it up again.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

final class HeaderListItemViewHolder extends RecyclerView.ViewHolder {
  final TextView title;

  HeaderListItemViewHolder(View itemView) {
    super(itemView);
    title = (TextView) itemView.findViewById(R.id.title);
  }
}
