package com.garsavex.helpers;

import android.os.AsyncTask;

import com.garsavex.DataController;

import de.greenrobot.event.EventBus;

/**
 * Applies the stored developer options state after it has been turned on or off: logging follows
 * it. Then posts a {@link DeveloperOptionsStateChangedEvent}, e.g. for the navigation drawer to
 * show or hide its developer options entry.
 */
public class OnDeveloperOptionsStateChangedTask extends AsyncTask<Void, Void, Void> {

    /**
     * Posted on EventBus once the new state is applied.
     */
    public static class DeveloperOptionsStateChangedEvent {
    }

    @Override
    protected Void doInBackground(Void... params) {
        TwLog.setLoggingEnabled(DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        EventBus.getDefault().post(new DeveloperOptionsStateChangedEvent());
    }
}
