package com.garsavex.helpers.filtering;

/**
 * A child row below a category row. It is shown only while expanded; enabled is its check state.
 * The parent may be null.
 */
public abstract class PlaceFilterOptionSubcategoryListItem<P extends PlaceFilterOptionCategoryListItem>
    implements PlaceFilterOptionListItem {
  protected P parent;
  boolean enabled;
  boolean expanded;

  protected PlaceFilterOptionSubcategoryListItem(P parent) {
    this.parent = parent;
  }

  public P getParent() {
    return parent;
  }

  public abstract String getTitle();
}
