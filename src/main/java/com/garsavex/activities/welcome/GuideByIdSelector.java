/*
 * Finds the welcome guide by reading a fixed guide ID from resources, looking it up among the
 * cached server-listed guides for the current language in the background, and posting the result
 * on the default EventBus.
 */
package com.garsavex.activities.welcome;

import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

/**
 * A welcome guide selection strategy that selects a specific {@link Guide} based on its ID.
 */
public class GuideByIdSelector extends WelcomeGuideAsyncTaskSelector {

    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        return new TargetGuideSelectionTask();
    }

    private class TargetGuideSelectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The ID comes from an integer resource, so changing the chosen guide needs no code
            // change.
            int fallbackId = getApplicationContext().getResources()
                    .getInteger(R.integer.welcome_guide_fallback_id);
            Guide guide = GuideManager.getInstance().getCachedServerListedGuide(fallbackId, getLanguage());
            // If that guide is not cached for this language, no selection event is posted.
            if (guide != null) {
                EventBus.getDefault().post(new WelcomeGuideSelectedEvent(
                        guide, WelcomeGuideSelectionStrategy.GUIDE_ID));
            }
            return null;
        }
    }
}
