/*
 * Holds one immutable set of place-filter choices: location types, facility types, trips, a sort
 * option and a distance option. Instances are made only through the nested Builder, which starts
 * from empty sets and the DEFAULT sort and distance options, or from an existing instance to
 * change a few fields. The set fields are wrapped as unmodifiable views when built, and equality
 * and hashing cover all five fields, so two option sets with the same contents compare equal.
 */
package com.garsavex.helpers.filtering;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class PlaceFilterOptions implements Serializable {

  public final Set<LocationTypeFilterOption> locationTypeFilterOptions;
  public final Set<FacilityTypeFilterOption> facilityTypeFilterOptions;
  public final Set<TripFilterOption> tripFilterOptions;
  public final PlaceSortOption placeSortOption;
  public final DistanceFilterOption distanceFilterOption;

  /**
   * Private so that every instance comes from Builder.build(), which always passes all five
   * values.
   */
  private PlaceFilterOptions(Set<LocationTypeFilterOption> locationTypeFilterOptions,
      Set<FacilityTypeFilterOption> facilityTypeFilterOptions,
      Set<TripFilterOption> tripFilterOptions, PlaceSortOption placeSortOption,
      DistanceFilterOption distanceFilterOption) {
    // Collections.unmodifiableSet returns a read-only view, not a copy, so later changes to the
    // caller's set still show through; a null set throws NullPointerException here.
    this.locationTypeFilterOptions = Collections.unmodifiableSet(locationTypeFilterOptions);
    this.facilityTypeFilterOptions = Collections.unmodifiableSet(facilityTypeFilterOptions);
    this.tripFilterOptions = Collections.unmodifiableSet(tripFilterOptions);
    this.placeSortOption = placeSortOption;
    this.distanceFilterOption = distanceFilterOption;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PlaceFilterOptions that = (PlaceFilterOptions) o;

    if (!locationTypeFilterOptions.equals(that.locationTypeFilterOptions)) {
      return false;
    }
    if (!facilityTypeFilterOptions.equals(that.facilityTypeFilterOptions)) {
      return false;
    }
    if (!tripFilterOptions.equals(that.tripFilterOptions)) {
      return false;
    }
    // Sort and distance options may be null if a builder setter was given null, so both are
    // compared null-safely; the sets cannot be null after construction.
    if (placeSortOption != null ? !placeSortOption.equals(that.placeSortOption) : that.placeSortOption != null) {
      return false;
    }
    return distanceFilterOption != null ? distanceFilterOption.equals(that.distanceFilterOption) : that.distanceFilterOption == null;

  }

  @Override
  public int hashCode() {
    // Combines the fields in the same order as equals with the usual 31 multiplier, and null
    // options add 0, so equal instances give equal hashes.
    int result = locationTypeFilterOptions.hashCode();
    result = 31 * result + facilityTypeFilterOptions.hashCode();
    result = 31 * result + tripFilterOptions.hashCode();
    result = 31 * result + (placeSortOption != null ? placeSortOption.hashCode() : 0);
    result = 31 * result + (distanceFilterOption != null ? distanceFilterOption.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PlaceFilterOptions{"
        + "locationTypeFilterOptions=" + locationTypeFilterOptions
        + ", facilityTypeFilterOptions=" + facilityTypeFilterOptions
        + ", tripFilterOptions=" + tripFilterOptions
        + ", placeSortOption=" + placeSortOption
        + ", distanceFilterOption=" + distanceFilterOption
        + '}';
  }

  public static class Builder {
    /**
     * Defaults mean "no restriction" for each set, and the DEFAULT sort and distance options, so
     * build() on a fresh Builder gives a valid instance.
     */
    private Set<LocationTypeFilterOption> locationTypeFilterOptions = Collections.emptySet();
    private Set<FacilityTypeFilterOption> facilityTypeFilterOptions = Collections.emptySet();
    private Set<TripFilterOption> tripFilterOptions = Collections.emptySet();
    private PlaceSortOption placeSortOption = PlaceSortOption.DEFAULT;
    private DistanceFilterOption distanceFilterOption = DistanceFilterOption.DEFAULT;

    public Builder() {
    }

    /**
     * Copies the references only; the source sets are already unmodifiable views and are wrapped
     * again on build.
     */
    public Builder(PlaceFilterOptions source) {
      locationTypeFilterOptions = source.locationTypeFilterOptions;
      facilityTypeFilterOptions = source.facilityTypeFilterOptions;
      tripFilterOptions = source.tripFilterOptions;
      placeSortOption = source.placeSortOption;
      distanceFilterOption = source.distanceFilterOption;
    }

    public Builder setLocationTypeFilterOptions(
        Set<LocationTypeFilterOption> locationTypeFilterOptions) {
      this.locationTypeFilterOptions = locationTypeFilterOptions;
      return this;
    }

    public Builder setFacilityTypeFilterOptions(
        Set<FacilityTypeFilterOption> facilityTypeFilterOptions) {
      this.facilityTypeFilterOptions = facilityTypeFilterOptions;
      return this;
    }

    public Builder setTripFilterOptions(Set<TripFilterOption> tripFilterOptions) {
      this.tripFilterOptions = tripFilterOptions;
      return this;
    }

    public Builder setPlaceSortOption(PlaceSortOption placeSortOption) {
      this.placeSortOption = placeSortOption;
      return this;
    }

    public Builder setDistanceFilterOption(DistanceFilterOption distanceFilterOption) {
      this.distanceFilterOption = distanceFilterOption;
      return this;
    }

    /**
     * Each call creates a new instance, so one builder can produce several option sets.
     */
    @NonNull public PlaceFilterOptions build() {
      return new PlaceFilterOptions(locationTypeFilterOptions, facilityTypeFilterOptions,
          tripFilterOptions, placeSortOption, distanceFilterOption);
    }

  }

}
