/*
 * Maps each guide product kind to a fixed numeric id, PREMIUM to 1 and MINI to 2, and converts ids
 * back to constants.
 */
package com.garsavex.database;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum GuideProductType {

	PREMIUM(1), MINI(2);

	private int mId;

	GuideProductType(int id) {
		mId = id;
	}

	/**
	 * Searches the constants in order; an unknown id such as 3 throws instead of returning null.
	 */
	public static GuideProductType valueOf(int id) {
		for (GuideProductType type : values()) {
			if (type.getId() == id) {
				return type;
			}
		}

		throw new IllegalArgumentException("Unknown product type with id: " + id);
	}

	public int getId() {
		return mId;
	}

	@Override
	public String toString() {
		return StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
	}
}
