package com.garsavex.preview;

import com.garsavex.models.Guide;
import com.garsavex.models.Language;

/**
 * Posted on EventBus when a guide's preview has ended and the guide has become restricted.
 */
public class GuideRestrictedEvent {

	private final int mGuideId;
	private final int mTripId;
	private final Language mLanguage;

	public GuideRestrictedEvent(int guideId, int tripId, Language language) {
		mGuideId = guideId;
		mTripId = tripId;
		mLanguage = language;
	}

	public int getGuideId() {
		return mGuideId;
	}

	public int getTripId() {
		return mTripId;
	}

	public boolean isForGuide(Guide guide) {
		return guide != null && guide.getGuideId() == mGuideId && guide.getTripId() == mTripId && guide.getLanguage() == mLanguage;
	}
}
