/*
 * Child row for one location type under its group row, with the type's name as title and an
 * enabled flag set at construction. It compares by type plus its expanded flag.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.LocationType;

public final class LocationTypeListItem extends PlaceFilterOptionSubcategoryListItem<LocationTypeGroupListItem> {
  public final LocationType type;

  LocationTypeListItem(LocationType type, LocationTypeGroupListItem parent, boolean enabled) {
    super(parent);
    this.type = type;
    this.enabled = enabled;
  }

  LocationTypeListItem(LocationType type, LocationTypeGroupListItem parent) {
    // The two-argument form starts the row disabled.
    this(type, parent, false);
  }

  /**
   * Returns the group row passed to the constructor, typed as a location group.
   */
  @Override
  public LocationTypeGroupListItem getParent() {
    return parent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LocationTypeListItem that = (LocationTypeListItem) o;

    // Items are equal only when their types match, and an expanded item never equals a collapsed one.
    return expanded == that.expanded && type.equals(that.type);
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    // Mixes in expanded so the hash agrees with equals.
    result = 31 * result + (expanded ? 1 : 0);
    return result;
  }

  @Override
  public String getTitle() {
    return type.getName();
  }
}
