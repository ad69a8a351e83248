package com.garsavex.tutorial;

import android.app.Activity;
import android.support.annotation.ColorInt;
import android.view.View;

/**
 * Puts tutorials on screen, each only while its display counts allow it.
 */
public interface TutorialOverlayProvider {

    /**
     * Shows the tutorial over the whole activity with the target view cut out, unless its display
     * counts forbid it; then the returned overlay is not showing.
     *
     * @param backgroundColor        colour of the overlay around the target.
     * @param messageTextColor       colour of the message text.
     * @param dismissButtonTextColor colour of the dismiss button's label.
     * @param highlightRadius        radius of the cut-out around the target's centre in pixels; 0
     *                               fits the cut-out to the target.
     * @param listener               null for none.
     * @return the overlay, never null.
     */
    TutorialOverlay showTutorialOverlay(Tutorial tutorial, View target, Activity activity, @ColorInt int backgroundColor,
                                        @ColorInt int messageTextColor, @ColorInt int dismissButtonTextColor, int highlightRadius,
                                        TutorialOverlayListener listener);

    TutorialDisplayCountTracker getTutorialDisplayCountTracker();
}
