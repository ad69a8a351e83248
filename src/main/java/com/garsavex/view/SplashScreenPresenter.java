package com.garsavex.view;

import android.view.View;

import com.garsavex.models.Language;

/**
 * Fills the splash screen shown while the app starts and tells how long it stays at least.
 */
public interface SplashScreenPresenter {

    void showSplashScreen(View screenView, Language language);

    long getMinimumSplashScreenDurationMilliseconds();

    /**
     * Stops any pending work of the presenter, e.g. posted animations.
     */
    void removeCallbacks();
}
