/*
 * Pairs a sort criterion with a direction, compared by value so equal choices match in
 * PlaceFilterOptions.equals.
 */
package com.garsavex.helpers.filtering;

public class PlaceSortOption implements PlaceFilterOption {

  /**
   * Used when no sort is chosen: popularity, descending.
   */
  public static final PlaceSortOption DEFAULT = new PlaceSortOption(PlaceSortCriterion.POPULARITY,
      false);

  public final boolean ascending;
  public final PlaceSortCriterion criterion;

  /**
   * Package-private, so code outside this package can only use DEFAULT or options passed to it.
   */
  PlaceSortOption(PlaceSortCriterion criterion, boolean ascending) {
    this.ascending = ascending;
    this.criterion = criterion;
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PlaceSortOption that = (PlaceSortOption) o;

    return ascending == that.ascending && criterion == that.criterion;
  }

  @Override public int hashCode() {
    // Starts from 1 or 0 for the direction, then mixes in the criterion, matching the two fields
    // compared in equals.
    int result = ascending ? 1 : 0;
    result = 31 * result + criterion.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "PlaceSortOption{"
        + "ascending=" + ascending
        + ", criterion=" + criterion
        + '}';
  }
}
