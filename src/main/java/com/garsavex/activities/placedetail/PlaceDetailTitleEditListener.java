package com.garsavex.activities.placedetail;

/**
 * Implemented by place detail pages whose title the user may edit from the host's app bar.
 */
public interface PlaceDetailTitleEditListener {

    void onTitleEditCompleted(String newTitle);

    boolean canEditTitle();
}
