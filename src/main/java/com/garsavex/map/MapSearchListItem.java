package com.garsavex.map;

/**
 * A row of the map search list: a search result or the loading indicator.
 */
public interface MapSearchListItem {
}
