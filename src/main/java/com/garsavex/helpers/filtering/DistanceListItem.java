/*
 * Holds a distance seek bar row's state: a fixed step count, the current progress and the label
 * text the fragment computes.
 */
package com.garsavex.helpers.filtering;

class DistanceListItem implements PlaceFilterOptionListItem {
  private final int maximum;
  private int progress;
  private String label;

  public DistanceListItem(int maximum) {
    this.maximum = maximum;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getProgress() {
    return progress;
  }

  public int getMaximum() {
    return maximum;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DistanceListItem item = (DistanceListItem) o;

    // Equality and hash use only maximum, so changes to progress or label never make two rows
    // unequal.
    return maximum == item.maximum;

  }

  @Override
  public int hashCode() {
    return maximum;
  }
}
