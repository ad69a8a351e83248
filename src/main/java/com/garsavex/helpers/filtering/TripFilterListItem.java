/*
 * A category row for one PlaceList, with trip days as its subcategory rows; the list supplies both
 * the title and the color.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.PlaceList;

public final class TripFilterListItem extends PlaceFilterOptionCategoryListItem<TripDayFilterListItem> {

    final PlaceList placeList;

    TripFilterListItem(PlaceList placeList) {
        this.placeList = placeList;
        // The color is copied once at construction, so later changes to the list's color are not
        // reflected here.
        setColor(this.placeList.getColor());
    }

    @Override
    public String getTitle() {
        return placeList.getName();
    }

    /**
     * Rows are equal when their place lists are equal, so identity follows PlaceList.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TripFilterListItem that = (TripFilterListItem) o;
        return placeList.equals(that.placeList);
    }

    @Override
    public int hashCode() {
        return placeList.hashCode();
    }

}
