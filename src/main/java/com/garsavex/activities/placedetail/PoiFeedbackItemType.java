package com.garsavex.activities.placedetail;

/**
 * The kinds of rows on the place feedback form. The lower-case names are the request keys for
 * everything except facts, which are sent per fact type.
 */
public enum PoiFeedbackItemType {
    CLOSED_STATUS,
    TITLE,
    PHOTOS,
    FACT,
    COORDINATES,
    ADDITIONAL_NOTES
}
