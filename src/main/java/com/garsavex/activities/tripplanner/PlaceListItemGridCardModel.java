package com.garsavex.activities.tripplanner;

/**
 * A card of the grid of one list's items (PlaceListItemGridCardModelAdapter).
 */
public interface PlaceListItemGridCardModel {
}
