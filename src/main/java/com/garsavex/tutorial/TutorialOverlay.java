package com.garsavex.tutorial;

/**
 * A tutorial as put on screen by a {@link TutorialOverlayProvider}.
 */
public interface TutorialOverlay {

    /**
     * Takes the overlay off the screen.
     *
     * @return true when it was showing and is now dismissed.
     */
    boolean dismiss();

    /**
     * Releases the overlay once it is dismissed; it cannot be shown again.
     *
     * @return true when it was released.
     */
    boolean destroy();

    boolean isShowing();
}
