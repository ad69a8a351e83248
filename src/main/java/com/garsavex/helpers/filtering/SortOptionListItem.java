/*
 * Holds one criterion row of the sorting list: its title, its PlaceSortCriterion and a mutable
 * enabled flag that the sorting fragment toggles.
 */
package com.garsavex.helpers.filtering;

import lombok.Getter;
import lombok.Setter;

class SortOptionListItem implements PlaceFilterOptionListItem {

    final String title;

    final PlaceSortCriterion sortOption;
    @Getter
    @Setter private boolean enabled;

    SortOptionListItem(PlaceSortCriterion sortOption, String title) {
        this.title = title;
        this.sortOption = sortOption;
    }

    /**
     * Equality and hash use only the criterion, so title and enabled state never affect whether
     * two rows match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SortOptionListItem that = (SortOptionListItem) o;
        return sortOption == that.sortOption;
    }

    @Override
    public int hashCode() {
        return sortOption.hashCode();
    }
}
