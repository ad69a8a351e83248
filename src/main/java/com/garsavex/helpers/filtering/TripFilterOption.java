/*
 * Immutable filter value selecting one place list, whether it is the my-pins list, and the list of
 * day ids it applies to.
 */
package com.garsavex.helpers.filtering;

import java.util.List;
import java.util.UUID;

public final class TripFilterOption implements PlaceFilterOption {

    public final UUID placeListId;

    public final boolean isMyPinsList;

    public final List<UUID> dayIds;

    public TripFilterOption(UUID placeListId, boolean isMyPinsList, List<UUID> dayIds) {
        this.placeListId = placeListId;
        this.isMyPinsList = isMyPinsList;
        this.dayIds = dayIds;
    }

    /**
     * All three fields must match. The day ids are compared as Lists, so the same ids in a
     * different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TripFilterOption that = (TripFilterOption) o;
        return isMyPinsList == that.isMyPinsList
                && placeListId.equals(that.placeListId)
                && dayIds.equals(that.dayIds);
    }

    /**
     * Combines the same three fields with the usual multiply-by-31 step, so equal options always
     * give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = placeListId.hashCode();
        result = 31 * result + (isMyPinsList ? 1 : 0);
        result = 31 * result + dayIds.hashCode();
        return result;
    }

}
