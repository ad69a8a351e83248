/*
 * Caches the views of a category row: a three-state checkbox, the title, the expand indicator and
 * a color view.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.garsavex.R;

final class FilterCategoryListItemViewHolder extends RecyclerView.ViewHolder {
  /**
   * The indeterminate third state matches the null enabled value that updateParent gives a
   * category whose children are mixed.
   */
  final IndeterminateCheckBox checkBox;
  final TextView title;
  final ImageView expandIndicator;
  final View color;

  FilterCategoryListItemViewHolder(View itemView) {
    super(itemView);
    checkBox = (IndeterminateCheckBox) itemView.findViewById(R.id.checkbox);
    title = (TextView) itemView.findViewById(R.id.title);
    expandIndicator = (ImageView) itemView.findViewById(R.id.expand_indicator);
    color = itemView.findViewById(R.id.color);
  }
}
