package com.garsavex.tutorial;

/**
 * A further limit on when a tutorial may be shown, on top of its total display count.
 */
public interface TutorialDisplayCondition {

    boolean shouldDisplay(Tutorial tutorial);

    /**
     * Called each time the tutorial has been shown.
     */
    void onDisplayed(Tutorial tutorial);
}
