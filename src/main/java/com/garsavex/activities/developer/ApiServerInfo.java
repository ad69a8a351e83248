/*
 * Keeps the latest server info as an immutable snapshot in a static volatile field. refresh()
 * sends the request through NetworkManager. When a response arrives, the listener swaps in a new
 * instance and posts ApiServerInfoRefreshedEvent, so readers should call getInstance() again after
 * the event rather than keep an old instance. On error the event is posted too, so listeners
 * update either way. The getters fall back to an empty string or list while no response has been
 * stored.
 */
package com.garsavex.activities.developer;

import com.garsavex.AppState;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoRequest;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoResponse;

import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * What the current API server reports about itself (branch, startup time, latest commits, push
 * notification templates), shown in the developer options. Empty until the first refresh
 * finishes.
 */
public class ApiServerInfo {

    /**
     * Posted after each refresh.
     */
    public static class ApiServerInfoRefreshedEvent {
    }

    /**
     * Starts with no response, so getInstance never returns null and the getters give empty values
     * until the first successful refresh. volatile makes the instance swapped in by the listener
     * visible to other threads.
     */
    private static volatile ApiServerInfo sInstance = new ApiServerInfo(null);

    private final DeveloperOptionsGetServerInfoResponse mResponse;

    private ApiServerInfo(DeveloperOptionsGetServerInfoResponse response) {
        mResponse = response;
    }

    public static ApiServerInfo getInstance() {
        return sInstance;
    }

    /**
     * Asks the current API server for its info in the background.
     */
    public static void refresh() {
        final DeveloperOptionsGetServerInfoRequest request = new DeveloperOptionsGetServerInfoRequest(
                AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage());
        NetworkManager.getInstance().executeAsync(request, new ServerInfoListener());
    }

    public List<String> getPushNotificationTemplates() {
        // The response's values are returned as they are; the empty fallback applies only when no
        // response is stored.
        return mResponse != null ? mResponse.getPushNotificationTemplates() : Collections.<String>emptyList();
    }

    public String getStartupTime() {
        return mResponse != null ? mResponse.getStartupTime() : "";
    }

    public String getBranchName() {
        return mResponse != null ? mResponse.getBranchName() : "";
    }

    public List<String> getLastCommits() {
        return mResponse != null ? mResponse.getLastCommits() : Collections.<String>emptyList();
    }

    private static final class ServerInfoListener implements ConnectionListener<DeveloperOptionsGetServerInfoResponse> {

        /**
         * Nothing is done at start. A cancelled request posts no event and keeps the current
         * snapshot.
         */
        @Override
        public void onStart(Request<DeveloperOptionsGetServerInfoResponse> request) {
        }

        @Override
        public void onCancel(Request<DeveloperOptionsGetServerInfoResponse> request) {
        }

        @Override
        public void onError(Request<DeveloperOptionsGetServerInfoResponse> request, Exception exception) {
            // The previous info is kept.
            EventBus.getDefault().post(new ApiServerInfoRefreshedEvent());
        }

        @Override
        public void onFinish(Request<DeveloperOptionsGetServerInfoResponse> request, DeveloperOptionsGetServerInfoResponse response) {
            // The whole instance is replaced rather than changed in place, so a reader still
            // holding the old one sees consistent values.
            sInstance = new ApiServerInfo(response);
            EventBus.getDefault().post(new ApiServerInfoRefreshedEvent());
        }
    }
}
