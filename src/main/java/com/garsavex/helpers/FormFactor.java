package com.garsavex.helpers;

import java.util.Locale;

/**
 * The kind of device the app runs on.
 */
public enum FormFactor {
    PHONE,
    TABLET,
    TV,
    WATCH,
    CAR;

    /**
     * The name as sent in feedback mails, e.g. "tablet".
     */
    public String toLowerCase() {
        return name().toLowerCase(Locale.US);
    }
}
