package com.garsavex.models;

/**
 * Icons drawn over a location's image, named by LOCATION_IMAGE_OVERLAY_ICON facts. Names without
 * a known icon give NONE.
 */
public enum LocationImageOverlayIcon {
    NONE(0);

    private final int mIconResId;

    LocationImageOverlayIcon(int iconResId) {
        mIconResId = iconResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public static LocationImageOverlayIcon fromIconName(String iconName) {
        for (LocationImageOverlayIcon icon : values()) {
            if (icon.name().equalsIgnoreCase(iconName)) {
                return icon;
            }
        }
        return NONE;
    }
}
