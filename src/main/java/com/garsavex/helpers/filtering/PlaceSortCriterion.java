/*
 * Lists the criteria places can be sorted by, each with a fact type and a default direction:
 * popularity descending, distance and alphabet ascending.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.FactType;

public enum PlaceSortCriterion {
  POPULARITY(FactType.UNKNOWN, false),
  DISTANCE(FactType.UNKNOWN, true),
  ALPHABET(FactType.UNKNOWN, true);

  public final FactType factType;
  public final boolean ascending;

  PlaceSortCriterion(FactType factType, boolean ascending) {
    this.factType = factType;
    this.ascending = ascending;
  }

}
