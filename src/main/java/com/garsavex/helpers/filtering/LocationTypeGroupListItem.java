/*
 * Category row for a location type group whose children are LocationTypeListItem rows, with the
 * group name as its title. Equality and hash delegate to the group, so the enabled, expanded,
 * color and children state never affects them.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.LocationTypeGroup;

final class LocationTypeGroupListItem extends PlaceFilterOptionCategoryListItem<LocationTypeListItem> {
  private final LocationTypeGroup group;

  LocationTypeGroupListItem(LocationTypeGroup group) {
    this.group = group;
  }

  public LocationTypeGroup getGroup() {
    return group;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LocationTypeGroupListItem that = (LocationTypeGroupListItem) o;

    return group.equals(that.group);

  }

  @Override
  public int hashCode() {
    return group.hashCode();
  }

  @Override
  public String getTitle() {
    return group.getName();
  }
}
