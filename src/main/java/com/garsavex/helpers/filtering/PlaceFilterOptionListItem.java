package com.garsavex.helpers.filtering;

/**
 * A row of a filter page's list (PlaceFilterOptionsListAdapter).
 */
public interface PlaceFilterOptionListItem {
}
