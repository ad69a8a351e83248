/*
 * Shows a splash image chosen by language and asks for a fixed minimum display time; it keeps no
 * state, so removeCallbacks has nothing to cancel.
 */
package com.garsavex.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.garsavex.R;
import com.garsavex.models.Language;

public class DefaultSplashScreenPresenter implements SplashScreenPresenter {

    @Override
    public void showSplashScreen(View screenView, Language language) {
        ImageView cover = (ImageView) screenView.findViewById(R.id.splash_screen_image);
        Resources res = screenView.getResources();
        // The drawable is found by name, ic_splash_ plus the language's string form, in a fixed
        // package; Resources.getIdentifier returns 0 when no such drawable exists.
        int resId = res.getIdentifier("ic_splash_" + language, "drawable", "com.garsavex.miniapp_298511_free");
        cover.setImageResource(resId);
    }

    @Override
    public long getMinimumSplashScreenDurationMilliseconds() {
        return 1500;
    }

    @Override
    public void removeCallbacks() {
        // Do nothing for this implementation.
    }
}
