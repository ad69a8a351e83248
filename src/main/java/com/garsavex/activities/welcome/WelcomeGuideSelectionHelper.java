package com.garsavex.activities.welcome;

import android.content.Context;
import android.os.Bundle;

import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import java.util.Arrays;
import java.util.List;

/**
 * Chooses the guide the welcome screen shows. The selectors run in the background and post a
 * {@link WelcomeGuideSelectedEvent}; the screen hands each event to
 * {@link #onWelcomeGuideSelected}. Once a guide is shown, it is only replaced while the screen is
 * not visible to the user, so the content never changes under the user's eyes.
 */
public class WelcomeGuideSelectionHelper {

    private static final String KEY_CURRENT_GUIDE = "WelcomeGuideSelectionHelper_CurrentGuide";

    private final Context mApplicationContext;
    private final Language mLanguage;
    private final List<WelcomeGuideAsyncTaskSelector> mSelectors;
    private Guide mCurrentGuide;
    private boolean mUserVisible = true;

    private WelcomeGuideSelectionHelper(Context applicationContext, Language language) {
        mApplicationContext = applicationContext;
        mLanguage = language;
        mSelectors = Arrays.<WelcomeGuideAsyncTaskSelector>asList(new GuideByIdSelector());
    }

    /**
     * @param savedState the state saved by {@link #onSaveInstanceState}, or null
     */
    public static WelcomeGuideSelectionHelper getInstanceForState(Context applicationContext, Language language, Bundle savedState) {
        final WelcomeGuideSelectionHelper helper = new WelcomeGuideSelectionHelper(applicationContext, language);
        if (savedState != null) {
            helper.mCurrentGuide = (Guide) savedState.getSerializable(KEY_CURRENT_GUIDE);
        }
        return helper;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_CURRENT_GUIDE, mCurrentGuide);
    }

    public Guide getCurrentGuide() {
        return mCurrentGuide;
    }

    public void startSelectionProcess() {
        for (WelcomeGuideAsyncTaskSelector selector : mSelectors) {
            selector.startSelection(mApplicationContext, mLanguage);
        }
    }

    public void cancelSelectionProcess() {
        for (WelcomeGuideAsyncTaskSelector selector : mSelectors) {
            selector.cancelSelection();
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        mUserVisible = isVisibleToUser;
    }

    /**
     * @return true if the event's guide became the current guide
     */
    public boolean onWelcomeGuideSelected(WelcomeGuideSelectedEvent event) {
        final Guide guide = event.getGuide();
        if (guide == null) {
            return false;
        }
        if (mCurrentGuide == null
                || (!mUserVisible && mCurrentGuide.getGuideId() != guide.getGuideId())) {
            mCurrentGuide = guide;
            return true;
        }
        return false;
    }
}
