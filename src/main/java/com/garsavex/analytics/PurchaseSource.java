/*
 * Tags purchase events with a display name built once per constant from its own identifier,
 * lowercased under Locale.US so the device locale cannot alter it.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum PurchaseSource {
    GUIDE_PURCHASE,
    GUIDE_UPGRADE,
    PACKAGE_PURCHASE,

    PREVIEW_UPSELL_OVERLAY,

    SALES_PUSH,
    UPSELL_INTENT,
    ;

    private final String mName;

    PurchaseSource() {
        mName = StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
    }

    public String getName() {
        return mName;
    }
}
