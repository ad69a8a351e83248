package com.garsavex.preview;

/**
 * How an unpurchased guide is limited. The guide's data names the mode in lower case, e.g.
 * "by_position_in_poi_list".
 */
public enum PreviewRestrictionMode {
	/**
	 * Places marked by the content server are restricted.
	 */
	BY_POSITION_IN_POI_LIST {
		@Override
		RestrictionModeHandler newHandlerInstance() {
			return new RestrictionByPositionInPoiListHandler();
		}
	},
	/**
	 * The guide is free for a number of hours, then restricted.
	 */
	BY_HOURS_SINCE_GUIDE_DOWNLOAD {
		@Override
		RestrictionModeHandler newHandlerInstance() {
			return new RestrictionByHoursSinceGuideDownloadHandler();
		}
	};

	abstract RestrictionModeHandler newHandlerInstance();

	/**
	 * @return the mode with exactly this name, or null when there is none.
	 */
	public static PreviewRestrictionMode nullableValueOf(String name) {
		for (PreviewRestrictionMode mode : values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return null;
	}
}
