/*
 * Child row for one facility type under its group row, with the type's name as title and an
 * enabled flag set at construction. It compares by type plus its expanded flag.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.FacilityType;

public final class FacilityTypeListItem extends PlaceFilterOptionSubcategoryListItem<FacilityTypeGroupListItem> {
  public final FacilityType type;

  FacilityTypeListItem(FacilityType type, FacilityTypeGroupListItem parent, boolean enabled) {
    super(parent);
    this.type = type;
    this.enabled = enabled;
  }

  FacilityTypeListItem(FacilityType type, FacilityTypeGroupListItem parent) {
    // The two-argument form starts the row disabled.
    this(type, parent, false);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FacilityTypeListItem that = (FacilityTypeListItem) o;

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
