/*
 * Matches a place-list-to-item mapping when its item's ID equals the UUID given at construction,
 * with the stored ID as the equals argument.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.util.UUID;

class PlaceListItemIdPredicated implements Predicate<PlaceListToPlaceListItem> {
	private final UUID itemId;
	
	PlaceListItemIdPredicated(UUID itemId) {
		this.itemId = itemId;
	}
	
	@Override
	public boolean apply(PlaceListToPlaceListItem ptoi) {
		return ptoi.getPlaceListItem().getPlaceListItemId().equals(itemId);
	}
}
