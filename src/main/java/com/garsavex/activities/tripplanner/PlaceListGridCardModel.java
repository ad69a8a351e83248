package com.garsavex.activities.tripplanner;

/**
 * A card of the grid of lists (PlaceListGridCardModelAdapter).
 */
public interface PlaceListGridCardModel {
}
