package com.garsavex.guide;

/**
 * Posted when the server's guide catalogue was fetched and the guide list rebuilt.
 */
public class RefreshServerListedGuidesSuccessfulEvent {

    private final GuideList mGuideList;

    public RefreshServerListedGuidesSuccessfulEvent(final GuideList guideList) {
        this.mGuideList = guideList;
    }
}
