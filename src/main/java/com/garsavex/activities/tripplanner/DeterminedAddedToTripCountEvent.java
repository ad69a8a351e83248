/*
 * Carries a trip count for one guide and user, keyed by either an int location id or an item UUID.
 * Each public constructor picks the key and passes the other key as blank to the private
 * constructor. The two isFor overloads let a receiver accept only the event that matches what it
 * shows. A null item id marks the location form, so a location event never matches an item query,
 * and an item event never matches a location query.
 */
package com.garsavex.activities.tripplanner;

import java.util.UUID;

/**
 * Posted with the number of trips an item or a location was added to, for a guide and user.
 * Exactly one of location id and item id is set.
 */
public class DeterminedAddedToTripCountEvent {
    private final int mLocationId;
    private final UUID mPlaceListItemId;
    private final int mGuideId;
    private final long mUserId;
    private final int mAddedToTripCount;

    public DeterminedAddedToTripCountEvent(int locationId, int guideId, long userId, int addedToTripCount) {
        // Location events store a null item id, which isFor(int, ...) checks to tell the two forms
        // apart.
        this(locationId, null, guideId, userId, addedToTripCount);
    }

    public DeterminedAddedToTripCountEvent(UUID placeListItemId, int guideId, long userId, int addedToTripCount) {
        // Item events store location id 0, which has no effect because isFor(int, ...) first
        // requires the item id to be null.
        this(0, placeListItemId, guideId, userId, addedToTripCount);
    }

    private DeterminedAddedToTripCountEvent(int locationId, UUID placeListItemId, int guideId, long userId, int addedToTripCount) {
        mLocationId = locationId;
        mPlaceListItemId = placeListItemId;
        mGuideId = guideId;
        mUserId = userId;
        mAddedToTripCount = addedToTripCount;
    }

    public boolean isFor(int locationId, int guideId, long userId) {
        // Example: an event built with location 12, guide 3 and user 7 matches isFor(12, 3, 7),
        // but not isFor(12, 3, 8) or any UUID query.
        return mPlaceListItemId == null && mLocationId == locationId && mGuideId == guideId && mUserId == userId;
    }

    public boolean isFor(UUID placeListItemId, int guideId, long userId) {
        return mPlaceListItemId != null && mPlaceListItemId.equals(placeListItemId)
                && mGuideId == guideId && mUserId == userId;
    }

    public int getAddedToTripCount() {
        return mAddedToTripCount;
    }
}
