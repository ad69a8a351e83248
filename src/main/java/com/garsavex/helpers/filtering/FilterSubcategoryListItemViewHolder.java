/*
 * Holds a subcategory row's title and check box views, looked up once when the holder is created,
 * so the row can be bound again and again without new view searches.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Subcategory row: a title and a check box.
 */
final class FilterSubcategoryListItemViewHolder extends RecyclerView.ViewHolder {
  final TextView title;
  final CompoundButton checkBox;

  FilterSubcategoryListItemViewHolder(View itemView) {
    super(itemView);
    title = (TextView) itemView.findViewById(R.id.title);
    checkBox = (CompoundButton) itemView.findViewById(R.id.checkbox);
  }
}
