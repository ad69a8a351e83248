package com.garsavex.activities.placedetail;

/**
 * Implemented by the host of place detail pages, which reports each page's title and colour once
 * they are loaded.
 */
public interface PlaceDetailListener {

    void onColorLoaded(PlaceDetailItem item, int color);

    void onTitleLoaded(PlaceDetailItem item, String title);
}
