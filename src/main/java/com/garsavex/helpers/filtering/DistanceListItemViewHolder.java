/*
 * Caches the seek bar and distance label of a distance row for binding.
 */
package com.garsavex.helpers.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.ViewHelper;

class DistanceListItemViewHolder extends RecyclerView.ViewHolder {
  final SeekBar seekBar;
  final TextView label;

  DistanceListItemViewHolder(View itemView) {
    super(itemView);
    seekBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
    // Enlarges the seek bar's touch area through ViewHelper.
    ViewHelper.increaseTouchArea(seekBar, 2);
    label = (TextView) itemView.findViewById(R.id.distance_label);
  }
}
