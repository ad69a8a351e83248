package com.garsavex.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garsavex.DataController;

/**
 * Turns the developer options on when the user types the secret keyword into the guide search.
 */
public class DeveloperOptionsTriggerHelper {

    /**
     * Compared with the trimmed, lower-cased search query.
     */
    private static final String DEVELOPER_OPTIONS_KEYWORD = "garsavexdevmode";

    private final Activity mActivity;

    public DeveloperOptionsTriggerHelper(Activity activity) {
        mActivity = activity;
    }

    public void enableOptionsIfKeywordValid(String query) {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        if (DEVELOPER_OPTIONS_KEYWORD.equals(query) && !preferences.areDeveloperOptionsEnabled()) {
            preferences.setDeveloperOptionsEnabled(true);
            new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Toast.makeText(mActivity, "Developer options enabled!", Toast.LENGTH_SHORT).show();
        }
    }
}
