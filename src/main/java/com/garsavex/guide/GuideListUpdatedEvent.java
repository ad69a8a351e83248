package com.garsavex.guide;

/**
 * Posted when the current guide list has been rebuilt.
 */
public class GuideListUpdatedEvent {

    private final GuideList mGuideList;

    public GuideListUpdatedEvent(final GuideList guideList) {
        this.mGuideList = guideList;
    }
}
