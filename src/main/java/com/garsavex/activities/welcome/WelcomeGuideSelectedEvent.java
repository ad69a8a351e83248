package com.garsavex.activities.welcome;

import com.garsavex.models.Guide;

/**
 * Posted by a welcome guide selector when it has found a guide.
 */
public class WelcomeGuideSelectedEvent {

    private final Guide mGuide;
    private final WelcomeGuideSelectionStrategy mStrategy;

    public WelcomeGuideSelectedEvent(Guide guide, WelcomeGuideSelectionStrategy strategy) {
        mGuide = guide;
        mStrategy = strategy;
    }

    public Guide getGuide() {
        return mGuide;
    }

    public WelcomeGuideSelectionStrategy getStrategy() {
        return mStrategy;
    }
}
