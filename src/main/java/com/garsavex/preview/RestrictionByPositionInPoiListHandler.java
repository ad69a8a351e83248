package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * The restriction never changes on the device: the remote flag restricts the guide, and the
 * content server marks which places are restricted by their position in the list.
 */
class RestrictionByPositionInPoiListHandler implements RestrictionModeHandler {

	@Override
	public boolean initialize(Bundle metaData, long userId, Context context) {
		return false;
	}

	@Override
	public void onClearDeletedGuideRestrictions(Context context, Bundle metaData) {
	}

	@Override
	public boolean onResume(Bundle metaData) {
		return false;
	}

	@Override
	public boolean onPause(Bundle metaData) {
		return false;
	}

	@Override
	public boolean onGuideOpened(Bundle metaData) {
		return false;
	}

	@Override
	public boolean onGuideClosed(Bundle metaData) {
		return false;
	}

	@Override
	public boolean onPoiDetailViewed(Bundle metaData) {
		return false;
	}
}
