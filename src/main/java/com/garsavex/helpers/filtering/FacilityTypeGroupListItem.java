/*
 * Category row for a facility type group whose children are FacilityTypeListItem rows, with the
 * group name as its title. Equality and hash delegate to the group, so the enabled, expanded,
 * color and children state never affects them.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.FacilityTypeGroup;

final class FacilityTypeGroupListItem extends PlaceFilterOptionCategoryListItem<FacilityTypeListItem> {
  final FacilityTypeGroup group;

  FacilityTypeGroupListItem(FacilityTypeGroup group) {
    this.group = group;
  }

  public FacilityTypeGroup getGroup() {
    return group;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FacilityTypeGroupListItem that = (FacilityTypeGroupListItem) o;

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
