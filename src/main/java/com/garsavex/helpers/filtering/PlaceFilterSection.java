package com.garsavex.helpers.filtering;

/**
 * The pages the filter screen can show; each FilterOptionsPresenter handles one or more of them.
 */
public enum PlaceFilterSection {
  LOCATION_TYPES,
  FACILITY_TYPES,
  TRIPS,
  DISTANCE,
  SORTING
}
