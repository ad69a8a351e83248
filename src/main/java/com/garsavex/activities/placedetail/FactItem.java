package com.garsavex.activities.placedetail;

import com.garsavex.models.FactType;

/**
 * A hard fact (address, phone, opening hours...) of the feedback form, sent under its fact type.
 */
public final class FactItem extends PoiFeedbackItem {

    public final FactType factType;

    public FactItem(FactType factType, String name, int iconResId, String originalValue, int authorId) {
        super(PoiFeedbackItemType.FACT, name, iconResId, originalValue, authorId);
        this.factType = factType;
    }
}
