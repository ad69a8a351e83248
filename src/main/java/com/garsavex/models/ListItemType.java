package com.garsavex.models;

/**
 * How a chapter entry is displayed. The ids are what CategoryLocationMapping.listTypeId stores.
 */
public enum ListItemType {
    UNKNOWN(-1),
    CategoryListItem(1),
    LocationListItem(2),
    POIDetailItem(3),
    EssentialsTextItem(4),
    EssentialsQuestionsItem(5),
    WebViewItem(6),
    GalleryParentItem(7),
    GalleryItem(8),
    STUB(9);

    private final int mId;

    ListItemType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Id 0, which the chapters the app builds itself carry (a place found by a search or a filter, a
     * tour), is a location list entry. Other ids with no match map to UNKNOWN.
     */
    public static ListItemType get(int id) {
        if (id == 0) {
            return LocationListItem;
        }
        for (ListItemType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
