package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManagerInterface;

/**
 * What screens (activities and fragments) share: the hosting activity, the app language, the
 * dialog manager, network status notifications and the launched-from tagging of intents.
 */
public interface IActivity {

    Activity getActivity();

    Language getLanguage();

    IDialogManager getDialogManager();

    void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus);

    void runOnUiThread(Runnable runnable);

    Context getApplicationContext();

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    void appendLaunchedFromExtra(Intent intent);

    String getLaunchedFromActivityName();

    boolean isLaunchedFrom(Class<? extends Activity> activityClass);
}
