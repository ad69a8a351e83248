/*
 * Selects places of one facility type by id. Equality and hash use only the id, so options with
 * the same id count as one in hash-based collections.
 */
package com.garsavex.helpers.filtering;

public final class FacilityTypeFilterOption implements PlaceFilterOption {
  public final int facilityTypeId;

  FacilityTypeFilterOption(int facilityTypeId) {
    this.facilityTypeId = facilityTypeId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FacilityTypeFilterOption that = (FacilityTypeFilterOption) o;

    return facilityTypeId == that.facilityTypeId;
  }

  @Override
  public int hashCode() {
    return facilityTypeId;
  }
}
