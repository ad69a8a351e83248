package com.garsavex.preview;

/**
 * How restricted places of an unpurchased guide are shown in lists and on the map.
 */
public enum RestrictedPoiDisplayMode {
	/**
	 * Shown with a lock; opening one offers the upgrade instead.
	 */
	LOCKED,
	/**
	 * Shown, but their texts are cut short with an upgrade link.
	 */
	VISIBLE;

	/**
	 * @return the mode with exactly this name, or null when there is none.
	 */
	public static RestrictedPoiDisplayMode nullableValueOf(String name) {
		for (RestrictedPoiDisplayMode mode : values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return null;
	}
}
