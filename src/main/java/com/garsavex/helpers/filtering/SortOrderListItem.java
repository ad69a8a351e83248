package com.garsavex.helpers.filtering;

/**
 * The row choosing ascending or descending order.
 */
final class SortOrderListItem implements PlaceFilterOptionListItem {

  final String title;

  private boolean ascending;

  SortOrderListItem(boolean ascending, String title) {
    this.ascending = ascending;
    this.title = title;
  }

  boolean isAscending() {
    return ascending;
  }

  void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  /**
   * Only the title counts, so the row keeps its identity when the direction changes.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SortOrderListItem that = (SortOrderListItem) o;
    return title != null ? title.equals(that.title) : that.title == null;
  }

  @Override
  public int hashCode() {
    return title != null ? title.hashCode() : 0;
  }
}
