package com.garsavex.activities.placedetail;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One page of the place detail pager: the data that identifies the place (an Integer location id,
 * or the UUID of a trip's place list item) and the fragment class that shows it.
 */
public final class PlaceDetailItem<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T data;
    private final Class<? extends AbstractFragment> pageClass;

    private PlaceDetailItem(T data, Class<? extends AbstractFragment> pageClass) {
        this.data = data;
        this.pageClass = pageClass;
    }

    public static PlaceDetailItem<Integer> newItem(int locationId) {
        return new PlaceDetailItem<>(locationId, PoiDetailFragment.class);
    }

    public static PlaceDetailItem<Integer> newItem(Location location) {
        return newItem(location.getLocationId());
    }

    /**
     * Custom pins get the pin page; every other place list item is shown as a POI.
     */
    public static PlaceDetailItem<UUID> newItem(PlaceListItem placeListItem) {
        return new PlaceDetailItem<>(placeListItem.getPlaceListItemId(),
                placeListItem.getType() == PlaceListItemType.PIN ? PinDetailFragment.class : PoiDetailFragment.class);
    }

    public static List<PlaceDetailItem> newItemListFromLocations(List<? extends Location> locations) {
        final List<PlaceDetailItem> items = new ArrayList<>(locations.size());
        for (Location location : locations) {
            items.add(newItem(location));
        }
        return items;
    }

    public T getData() {
        return data;
    }

    public Class<? extends AbstractFragment> getPageClass() {
        return pageClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaceDetailItem)) {
            return false;
        }
        final PlaceDetailItem other = (PlaceDetailItem) o;
        return (data != null ? data.equals(other.data) : other.data == null) && pageClass.equals(other.pageClass);
    }

    @Override
    public int hashCode() {
        return 31 * (data != null ? data.hashCode() : 0) + pageClass.hashCode();
    }

    @Override
    public String toString() {
        return "PlaceDetailItem{data=" + data + ", page=" + pageClass.getSimpleName() + "}";
    }
}
