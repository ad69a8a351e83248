package com.garsavex.activities.welcome;

/**
 * How a welcome guide was chosen.
 */
public enum WelcomeGuideSelectionStrategy {
    /**
     * The guide configured by its id (integer welcome_guide_fallback_id).
     */
    GUIDE_ID
}
