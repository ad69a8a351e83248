package com.garsavex.activities.welcome;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.models.Language;

/**
 * A welcome guide selection strategy that looks for its guide in an AsyncTask and posts a
 * {@link WelcomeGuideSelectedEvent} when it finds one.
 */
public abstract class WelcomeGuideAsyncTaskSelector {

    private Context mApplicationContext;
    private Language mLanguage;
    private AsyncTask<Void, Void, Void> mTask;

    /**
     * @return a new task that selects the guide; it is started by {@link #startSelection}
     */
    protected abstract AsyncTask<Void, Void, Void> newSelectionTask();

    /**
     * Starts a new selection for the given language, cancelling one that is still running.
     */
    public void startSelection(Context applicationContext, Language language) {
        cancelSelection();
        mApplicationContext = applicationContext;
        mLanguage = language;
        mTask = newSelectionTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelSelection() {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected Language getLanguage() {
        return mLanguage;
    }
}
