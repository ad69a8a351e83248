package com.garsavex.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app comes to the foreground (its first activity starts) and when it
 * goes to the background (its last started activity stops). An activity restarted for a
 * configuration change, e.g. a rotation, does not count as either.
 */
public class ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onTransitionedToForeground();

        void onTransitionedToBackground();
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedActivityCount;
    private boolean mChangingConfigurations;

    /**
     * @param appContext the application context; the monitor registers with it for activity
     *                   lifecycle callbacks.
     */
    public ForegroundStateMonitor(Context appContext) {
        ((Application) appContext).registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isInForeground() {
        return mStartedActivityCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivityCount++;
        if (mStartedActivityCount == 1 && !mChangingConfigurations) {
            for (Listener listener : mListeners) {
                listener.onTransitionedToForeground();
            }
        }
        mChangingConfigurations = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivityCount--;
        mChangingConfigurations = activity.isChangingConfigurations();
        if (mStartedActivityCount == 0 && !mChangingConfigurations) {
            for (Listener listener : mListeners) {
                listener.onTransitionedToBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
