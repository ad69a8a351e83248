package com.garsavex.api;

import android.content.Context;
import android.content.res.Resources;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.RegisterDeviceRequest;
import com.garsavex.network.api.RegisterDeviceResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.notification.TwNotificationManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Settings of the API server: its base URL and the partner ids sent with the requests. The
 * defaults come from resources; the developer options can override each of them, the overrides
 * are kept in {@link UserSharedPreferences}.
 */
public class ApiManager {

    private Context mApplicationContext;
    private URL mDefaultApiRequestServerUrl;
    private String mDefaultApiPartnerId;
    private String mDefaultApiUpSellPartnerId;

    private static final class LazyHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Reads the defaults from the resources. Called once when the app starts.
     */
    public void initialize(final Context context) {
        mApplicationContext = context.getApplicationContext();
        final Resources resources = mApplicationContext.getResources();

        try {
            mDefaultApiRequestServerUrl = new URL(resources.getString(R.string.api_request_server_default_url));
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid default API request server URL!", e);
        }
        mDefaultApiPartnerId = resources.getString(R.string.api_partner_id);
        mDefaultApiUpSellPartnerId = resources.getString(R.string.api_up_sell_partner_id);
    }

    private static UserSharedPreferences getPreferences() {
        return DataController.getInstance().getUserSharedPreferences();
    }

    //
    // API request server
    //

    /**
     * @return protocol, host and port of the API server, without a trailing slash.
     */
    public URL getApiRequestServerUrl() {
        final String override = getPreferences().getApiRequestServerSpecOverride();
        if (override != null) {
            try {
                return new URL(override);
            } catch (MalformedURLException e) {
                TwLog.e(getClass(), "Ignoring invalid API request server override: " + override, e);
            }
        }
        return mDefaultApiRequestServerUrl;
    }

    public URL getDefaultApiRequestServerUrl() {
        return mDefaultApiRequestServerUrl;
    }

    /**
     * Overrides the API server. Setting the default again removes the override.
     */
    public void setApiRequestServerUrl(final URL url) {
        final String spec = url.toString();
        getPreferences().setApiRequestServerUrlOverride(spec.equals(mDefaultApiRequestServerUrl.toString()) ? null : spec);
    }

    /**
     * @return whether the given API server host is served over https.
     */
    public boolean supportsHttps(final String host) {
        return Arrays.asList(mApplicationContext.getResources().getStringArray(R.array.api_request_server_https_hosts)).contains(host);
    }

    //
    // Partner ids
    //

    public String getApiPartnerId() {
        final String override = getPreferences().getApiPartnerIdOverride();
        return override != null ? override : mDefaultApiPartnerId;
    }

    public String getDefaultApiPartnerId() {
        return mDefaultApiPartnerId;
    }

    public void setApiPartnerId(final String apiPartnerId) {
        getPreferences().setApiPartnerIdOverride(mDefaultApiPartnerId.equals(apiPartnerId) ? null : apiPartnerId);
    }

    /**
     * @return the up-sell partner id; empty when there is none.
     */
    public String getApiUpSellPartnerId() {
        final String override = getPreferences().getApiUpSellPartnerIdOverride();
        return override != null ? override : mDefaultApiUpSellPartnerId;
    }

    public String getDefaultApiUpSellPartnerId() {
        return mDefaultApiUpSellPartnerId;
    }

    public void setApiUpSellPartnerId(final String apiUpSellPartnerId) {
        getPreferences().setApiUpSellPartnerIdOverride(mDefaultApiUpSellPartnerId.equals(apiUpSellPartnerId) ? null : apiUpSellPartnerId);
    }

    //
    // Debugging
    //

    public boolean isApiNetworkDebuggingEnabled() {
        return getPreferences().isApiNetworkDebuggingEnabled();
    }

    public void setApiNetworkDebuggingEnabled(final boolean enabled) {
        getPreferences().setApiNetworkDebuggingEnabled(enabled);
    }

    //
    // Requests
    //

    /**
     * Registers this device (with its push notification id, if any) in the background.
     *
     * @param invalidUaHash the replaced ua hash of this device, or null.
     */
    public void registerDeviceAsync(final String invalidUaHash, final Context context, final Language language) {
        final Context appContext = context.getApplicationContext();
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                // Blocks while the push provider registers.
                final String pushNotificationId = TwNotificationManager.registerForPushNotifications(appContext);
                final RegisterDeviceResponse response = NetworkManager.getInstance()
                        .execute(new RegisterDeviceRequest(pushNotificationId, invalidUaHash, appContext, language));
                if (response == null || !response.isApiStatusOK()) {
                    TwLog.w(ApiManager.class, "Could not register the device: " + response);
                }
            }
        });
    }

    /**
     * Reports the user's upsell intent in the background.
     */
    public void setUpsellIntentAsync(final Context context, final Language language, final int guideId,
                                     final IdentityProvider identityProvider,
                                     final SetUpsellIntentRequest.UpsellIntentType upsellIntentType) {
        NetworkManager.getInstance().executeAsync(
                new SetUpsellIntentRequest(context, language, guideId, identityProvider, upsellIntentType), null);
    }
}
