package com.garsavex.tutorial;

/**
 * Told when the user dismisses a tutorial overlay.
 */
public interface TutorialOverlayListener {

    void onTutorialOverlayDismissed(Tutorial tutorial);
}
