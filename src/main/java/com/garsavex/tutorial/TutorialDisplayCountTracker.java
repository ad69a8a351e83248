package com.garsavex.tutorial;

import com.garsavex.helpers.UserSharedPreferences;

/**
 * Counts how often each tutorial was shown, across app starts.
 */
public class TutorialDisplayCountTracker {

    TutorialDisplayCountTracker() {
    }

    public boolean wasDisplayed(Tutorial tutorial) {
        return UserSharedPreferences.get().getTutorialDisplayCount(tutorial.getId()) > 0;
    }

    /**
     * @return whether the tutorial is below its total display count and all its conditions allow
     * it.
     */
    public boolean shouldDisplay(Tutorial tutorial) {
        if (UserSharedPreferences.get().getTutorialDisplayCount(tutorial.getId()) >= tutorial.getTotalMaxDisplayCount()) {
            return false;
        }
        for (TutorialDisplayCondition condition : tutorial.getDisplayConditions()) {
            if (!condition.shouldDisplay(tutorial)) {
                return false;
            }
        }
        return true;
    }

    void onDisplayed(Tutorial tutorial) {
        UserSharedPreferences.get().incrementTutorialDisplayCount(tutorial.getId());
        for (TutorialDisplayCondition condition : tutorial.getDisplayConditions()) {
            condition.onDisplayed(tutorial);
        }
    }

    /**
     * Lets every tutorial be shown again.
     */
    public void resetAllDisplayCounts() {
        UserSharedPreferences.get().resetAllTutorialDisplayCounts();
    }
}
