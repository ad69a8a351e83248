package com.garsavex.map;

/**
 * The row shown on top of the map search list while providers are still searching.
 */
public final class MapSearchListLoadingIndicator implements MapSearchListItem {
}
