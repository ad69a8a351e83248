/*
 * Holds the data for one card in a list's item grid, which is either a place or a separator. Every
 * field is final, and the popup menu is derived from the separator flag instead of being stored.
 * Equality and hash code use only the id, so two models for the same mapping are equal even when
 * their text, image or flags differ.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.R;

import java.util.UUID;

/**
 * Card of one item of a list. The id is the id of the item's mapping to the list. Separators get
 * no popup menu.
 */
public class PlaceListItemCardModel implements PlaceListItemGridCardModel {
    private final UUID mId;
    /**
     * Separator cards show only a title in PlaceListItemSeparatorCardViewHolder, and they get no
     * popup menu.
     */
    private final boolean mIsSeparator;
    private final String mTitle;
    private final String mSubtitle;
    private final int mColor;
    private final String mHeroImagePath;
    private final int mHeroImageResId;
    private final int mMapShapeResId;
    private final int mMapIconResId;
    /**
     * Returned unchanged by showAsUnavailable.
     */
    private final boolean mIsUnavailable;
    private final boolean mIsRestricted;

    public PlaceListItemCardModel(UUID id, boolean isSeparator, String title, String subtitle, int color,
                                  String heroImagePath, int heroImageResId, int mapShapeResId, int mapIconResId,
                                  boolean isUnavailable, boolean isRestricted) {
        mId = id;
        mIsSeparator = isSeparator;
        mTitle = title;
        mSubtitle = subtitle;
        mColor = color;
        mHeroImagePath = heroImagePath;
        mHeroImageResId = heroImageResId;
        mMapShapeResId = mapShapeResId;
        mMapIconResId = mapIconResId;
        mIsUnavailable = isUnavailable;
        mIsRestricted = isRestricted;
    }

    public UUID getId() {
        return mId;
    }

    public boolean isSeparator() {
        return mIsSeparator;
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

    public boolean showAsUnavailable() {
        return mIsUnavailable;
    }

    public boolean isRestricted() {
        return mIsRestricted;
    }

    /**
     * @return the popup menu of the card, or 0 for none
     */
    public int getContextMenuResId() {
        // Example: a separator returns 0, so callers show no menu; any other card returns
        // menu_card_place_list_item.
        return mIsSeparator ? 0 : R.menu.menu_card_place_list_item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaceListItemCardModel that = (PlaceListItemCardModel) o;
        // Assumes mId is non-null; a null id would throw here and in hashCode.
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        // Based on the id alone so that it agrees with equals.
        return mId.hashCode();
    }
}
