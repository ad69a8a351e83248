package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * Applies one {@link PreviewRestrictionMode} to the restriction bundle of an unpurchased guide.
 * Every method that returns a boolean returns true when it changed the bundle, so the
 * {@link PreviewRestrictionManager} stores it.
 */
interface RestrictionModeHandler {

	/**
	 * Called when the restrictions of a guide that is not yet restricted are loaded.
	 */
	boolean initialize(Bundle metaData, long userId, Context context);

	/**
	 * Called when the guide is deleted.
	 */
	void onClearDeletedGuideRestrictions(Context context, Bundle metaData);

	boolean onResume(Bundle metaData);

	boolean onPause(Bundle metaData);

	boolean onGuideOpened(Bundle metaData);

	boolean onGuideClosed(Bundle metaData);

	boolean onPoiDetailViewed(Bundle metaData);
}
