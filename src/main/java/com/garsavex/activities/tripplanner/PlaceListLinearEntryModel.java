package com.garsavex.activities.tripplanner;

/**
 * Row of a list in a linear list of lists, e.g. to pick the lists a place belongs to.
 */
public class PlaceListLinearEntryModel {
    private final String mTitle;
    private final int mColor;
    private final boolean mSelected;

    public PlaceListLinearEntryModel(String title, int color, boolean selected) {
        mTitle = title;
        mColor = color;
        mSelected = selected;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
