package com.garsavex.models;

/**
 * How a chapter entry is displayed. The ids are what CategoryLocationMapping.listTypeId stores.
 */
public enum ListItemType {
    UNKNOWN(0),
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
     * Ids with no match map to UNKNOWN.
     */
    public static ListItemType get(int id) {
        for (ListItemType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
