package com.garsavex.tutorial;

import com.garsavex.helpers.UserSharedPreferences;

/**
 * Allows a tutorial at most a number of times within one guide. The count is kept under the
 * tutorial's own display count key, so resetting the tutorial resets it too.
 */
public class GuideIdTutorialDisplayCondition implements TutorialDisplayCondition {

    private final int mGuideId;
    private final int mMaxDisplayCount;

    public GuideIdTutorialDisplayCondition(int guideId, int maxDisplayCount) {
        mGuideId = guideId;
        mMaxDisplayCount = maxDisplayCount;
    }

    @Override
    public boolean shouldDisplay(Tutorial tutorial) {
        return UserSharedPreferences.get().getTutorialDisplayCount(getKey(tutorial)) < mMaxDisplayCount;
    }

    @Override
    public void onDisplayed(Tutorial tutorial) {
        UserSharedPreferences.get().incrementTutorialDisplayCount(getKey(tutorial));
    }

    private String getKey(Tutorial tutorial) {
        return tutorial.getId() + "_" + mGuideId;
    }
}
