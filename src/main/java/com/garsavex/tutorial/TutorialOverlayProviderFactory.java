/*
 * Each call builds new instances; since the tracker keeps its counts in user preferences, separate
 * trackers and providers still share the same counts.
 */
package com.garsavex.tutorial;

/**
 * Creates the app's tutorial providers and display count trackers.
 */
public final class TutorialOverlayProviderFactory {

    private TutorialOverlayProviderFactory() {
    }

    public static TutorialOverlayProvider newDefaultProvider() {
        return new ViewTutorialOverlayProvider(newDefaultDisplayCountTracker());
    }

    public static TutorialDisplayCountTracker newDefaultDisplayCountTracker() {
        return new TutorialDisplayCountTracker();
    }
}
