/*
 * Holds a divider row, which caches no child views.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class DividerListItemViewHolder extends RecyclerView.ViewHolder {
  public DividerListItemViewHolder(View itemView) {
    super(itemView);
  }
}
