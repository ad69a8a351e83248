package com.garsavex.activities.placedetail;

/**
 * The "cover photo is incorrect" check box of the feedback form; sent only when checked.
 */
public final class PhotosItem extends PoiFeedbackItem {

    public PhotosItem() {
        super(PoiFeedbackItemType.PHOTOS, "", 0, String.valueOf(false), 0);
    }

    public void setCoverPhotoIncorrect(boolean coverPhotoIncorrect) {
        setValue(String.valueOf(coverPhotoIncorrect));
    }
}
