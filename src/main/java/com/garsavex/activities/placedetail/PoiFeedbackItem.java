package com.garsavex.activities.placedetail;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One editable row of the place feedback form: what the place shows now (originalValue) and what
 * the user entered (value). Only changed items are sent.
 */
public class PoiFeedbackItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final PoiFeedbackItemType itemType;
    public final String name;
    public final int iconResId;
    public final String originalValue;
    public final int authorId;

    private String value;

    public PoiFeedbackItem(PoiFeedbackItemType itemType, String name, int iconResId, String originalValue, int authorId) {
        this.itemType = itemType;
        this.name = name;
        this.iconResId = iconResId;
        this.originalValue = originalValue;
        this.authorId = authorId;
        this.value = originalValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isChanged() {
        return !TextUtils.equals(value, originalValue);
    }
}
