/*
 * Holds the data for one list card in the grid, which the adapter reads on every bind. Every field
 * except the sync state is final; the sync state can be changed in place through its setter.
 * Equality and hash code use only the id, so two cards for the same list are equal even if their
 * title, color or sync state differ.
 */
package com.garsavex.activities.tripplanner;

import java.util.UUID;

/**
 * Card of one list in the trip planner's list grid. The id is the list's id.
 */
public class PlaceListCardModel implements PlaceListGridCardModel {
    private final UUID mId;
    private final String mTitle;
    private final String mSubtitle;
    private final int mColor;
    private final String mHeroImagePath;
    /**
     * Drawable shown when the hero image path is empty, or when loading that path fails.
     */
    private final int mHeroImageResId;
    /**
     * The adapter hides the map shape when this equals R.drawable.empty.
     */
    private final int mMapShapeResId;
    /**
     * Likewise hidden when R.drawable.empty; otherwise the adapter tints it with mColor.
     */
    private final int mMapIconResId;
    private final int mContextMenuResId;
    /**
     * The only mutable field, so an existing card can show a new badge without building a new
     * model; it plays no part in equals or hashCode.
     */
    private PlaceListSyncState mPlaceListSyncState;

    public PlaceListCardModel(UUID id, String title, String subtitle, int color, String heroImagePath,
                              int heroImageResId, int mapShapeResId, int mapIconResId, int contextMenuResId,
                              PlaceListSyncState syncState) {
        mId = id;
        mTitle = title;
        mSubtitle = subtitle;
        mColor = color;
        mHeroImagePath = heroImagePath;
        mHeroImageResId = heroImageResId;
        mMapShapeResId = mapShapeResId;
        mMapIconResId = mapIconResId;
        mContextMenuResId = contextMenuResId;
        mPlaceListSyncState = syncState;
    }

    public UUID getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public int getColor() {
        return mColor;
    }

    public String getHeroImagePath() {
        return mHeroImagePath;
    }

    public int getHeroImageResId() {
        return mHeroImageResId;
    }

    public int getMapShapeResId() {
        return mMapShapeResId;
    }

    public int getMapIconResId() {
        return mMapIconResId;
    }

    /**
     * @return the popup menu of the card, or 0 for none
     */
    public int getContextMenuResId() {
        return mContextMenuResId;
    }

    public PlaceListSyncState getPlaceListSyncState() {
        return mPlaceListSyncState;
    }

    public void setPlaceListSyncState(PlaceListSyncState placeListSyncState) {
        mPlaceListSyncState = placeListSyncState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaceListCardModel that = (PlaceListCardModel) o;
        // Assumes mId is non-null; a null id would throw here and in hashCode.
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        // Must stay based on the id alone so that it agrees with equals.
        return mId.hashCode();
    }
}
