package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.Collections;
import java.util.List;

/**
 * An empty {@link GuideList}, used when the guide tables cannot be read: no guides, and every
 * check is false.
 */
final class NullGuideList implements GuideList {

    @Override
    public long getUserId() {
        // Zero is returned as the user id, whatever user is signed in.
        return 0L;
    }

    @Override
    public List<GuideDataModel> getImmutableMyGuidesList() {
        return Collections.emptyList();
    }

    @Override
    public List<GuideDataModel> getImmutableOtherGuidesList() {
        return Collections.emptyList();
    }

    @Override
    public boolean isValue(final int guideId) {
        return false;
    }

    @Override
    public boolean isAccessible(final int guideId, final long linkedUserId) {
        return false;
    }

    @Override
    public boolean isAcquired(final int guideId, final long linkedUserId) {
        return false;
    }

    @Override
    public boolean isAccessible(final String mobileProductSku, final long linkedUserId) {
        return false;
    }

    @Override
    public boolean isDownloaded(final int guideId, final Language language) {
        return false;
    }

    @Override
    public boolean isPurchased(final int guideId, final long linkedUserId) {
        return false;
    }

    @Override
    public GuideDataModel getGuideDataModel(final int guideId) {
        // Callers must handle null here, as no guide is ever found.
        return null;
    }
}
