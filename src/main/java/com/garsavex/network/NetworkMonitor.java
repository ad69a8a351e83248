/*
 * Handles connectivity broadcasts by comparing the NetworkManager's cached status with a fresh
 * check of the active network, which updates that status and notifies status listeners. When the
 * network returns after DISCONNECTED, it starts asynchronous session extension, guide sync and
 * client ID refresh; a loss is only logged.
 */
package com.garsavex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

/**
 * {@link BroadcastReceiver} that listens for the network status changes.
 */
public final class NetworkMonitor extends BroadcastReceiver {

    //---------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {

        final NetworkManager                 manager     = NetworkManager.getInstance();
        // Must be read before the check below, because isActiveNetworkConnected overwrites the
        // cached status; swapping them would make both transition tests fail.
        final NetworkManagerInterface.Status oldStatus   = manager.getStatus();
        final boolean                        isConnected = manager.isActiveNetworkConnected();

        // A CONNECTING network also counts as connected, so a broadcast while already CONNECTED
        // starts nothing.
        if (oldStatus == NetworkManagerInterface.Status.DISCONNECTED && isConnected) {
            TwLog.i(getClass(), "Network connectivity acquired.");

            // The same language is passed to both session extension and guide sync.
            final Language          language          = LanguageManager.getInstance().getAppLanguage();
            final UserAccountManager userAccountManager = UserAccountManager.getInstance();

                // Extend the user session if exists.
                userAccountManager.extendSessionAsync(false, AppState.getInstance().isInForeground(), true, language);

                // Sync down the guide.
                GuideManager.getInstance().syncDownAsync(userAccountManager.getSignedInUserId(), false, language);

                // Try to refresh invalid client IDs.
                DeviceInfo.getInstance().refreshInvalidClientIdsAsync();


        } else if (NetworkManagerInterface.Status.CONNECTED == oldStatus && !isConnected) {
            TwLog.i(getClass(), "Network connectivity lost.");

        }

    }

    //---------------------------------------------------------------------------------------------

}
