package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;

import java.sql.SQLException;

/**
 * Supplies the item to add to a trip, e.g. creating it on first use.
 */
public interface PlaceListItemProvider {
    PlaceListItem getPlaceListItem() throws SQLException;
}
