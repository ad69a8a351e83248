/*
 * Binds each DeveloperOption into a setting_list_item row with a title, an optional subtitle and
 * an optional toggle. onBindViewHolder asks isCheckable whether to show the toggle, then asks
 * isChecked for its state, and getSubtitle for the text. Several subtitles and every toggle state
 * are read live from ApiManager, TwLog or the user preferences on each bind, so a rebind shows
 * current values. isChecked must be called only for options that isCheckable accepts, because it
 * throws for any other option.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

class DeveloperOptionListAdapter
        extends BaseCollectionViewAdapter<DeveloperOption, DeveloperOptionListAdapter.DeveloperOptionListItemViewHolder> {
    DeveloperOptionListAdapter(Activity context) {
        super(context);
    }

    @Override
    public DeveloperOptionListItemViewHolder onCreateViewHolder(
            DeveloperOption dataItem,
            View view) {
        return new DeveloperOptionListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(int position,
                                 DeveloperOption dataItem,
                                 DeveloperOptionListItemViewHolder holder) {
        holder.mTitle.setText(dataItem.toString());

        final boolean checkable = isCheckable(dataItem);
        // Visibility is set in both directions because holders are recycled between checkable and
        // plain rows. setChecked is skipped for non-checkable options, since isChecked would throw
        // for them.
        holder.mToggle.setVisibility(checkable ? View.VISIBLE : View.GONE);
        if (checkable) {
            holder.mToggle.setChecked(isChecked(dataItem));
        }

        final String subtitle = getSubtitle(dataItem);
        // TextUtils.isEmpty covers both the null from getSubtitle's default and an empty string,
        // such as an empty currency code. Either one hides the subtitle line.
        if (!TextUtils.isEmpty(subtitle)) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(subtitle);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Every option uses the same row layout, so the holder fields below always exist.
     */
    @Override
    public int getLayoutResId(DeveloperOption item) {
        return R.layout.setting_list_item;
    }

    /**
     * Every current constant has a case. The default returns null, so a constant added without a
     * case simply shows no subtitle.
     */
    private String getSubtitle(DeveloperOption option) {
        String subtitle;
        switch (option) {
            case LOGGING:
                subtitle = "Log app events to LogCat";
                break;
            case API_REQUEST_SERVER:
                // Read on each bind, so the row reflects whichever server is currently selected.
                subtitle = ApiManager.getInstance().getApiRequestServerUrl().toString();
                break;
            case SERVER_INFO:
                subtitle = "Info about " + ApiManager.getInstance().getApiRequestServerUrl().toString();
                break;
            case SERVER_CONFIG:
                subtitle = "Raw contents of the server config for the current API server.";
                break;
            case SHOW_NETWORK_SETTINGS_OVERLAY:
                subtitle = "Show an app bar overlay with the current network settings";
                break;
            case AB_TESTING:
                subtitle = "Change your A/B testing variants";
                break;
            case API_PARTNER_ID:
                subtitle = ApiManager.getInstance().getApiPartnerId();
                // An empty partner ID is shown as "N/A" instead of hiding the subtitle. This line
                // calls isEmpty on the returned value.
                if (subtitle.isEmpty()) {
                    subtitle = "N/A";
                }
                break;
            case API_UP_SELL_PARTNER_ID:
                subtitle = ApiManager.getInstance().getApiUpSellPartnerId();
                if (subtitle.isEmpty()) {
                    subtitle = "N/A";
                }
                break;
            case SEND_PUSH_NOTIFICATION:
                subtitle = "Tell the server to send a push of the chosen type to this device";
                break;
            case SEND_UA_HASH_VIA_EMAIL:
                subtitle = "Sends the ua_hash of this device via e-mail";
                break;
            case RESET_DEVICE:
                subtitle = "Reset any server-side entries related to this device";
                break;
            case RESET_STORE_IAPS:
                subtitle = "WARNING: Do this only to reset test purchases - no refund possible!";
                break;
            case UNLINK_MOBILE_SALES:
                subtitle = "Reset any guide and package sales links for the current user";
                break;
            case APP_START_COUNT:
                // For example, a stored count of 5 is shown as "5", and 0 is raised to 1 before
                // formatting.
                int startCount = DataController.getInstance()
                        .getUserSharedPreferences()
                        .getAppStartCount();
                // A stored count of 0 is displayed as 1.
                if (startCount == 0) ++startCount;
                subtitle = String.valueOf(startCount);
                break;
            case CURRENT_VERSION_START_COUNT:
                int currentVersionStartCount = DataController.getInstance()
                        .getUserSharedPreferences()
                        .getAppStartCountCurrentVersion();
                // A stored count of 0 is displayed as 1.
                if (currentVersionStartCount == 0) ++currentVersionStartCount;
                subtitle = String.valueOf(currentVersionStartCount);
                break;
            case TEST_ADS:
                subtitle = "Display test ads throughout the app";
                break;
            case AD_REQUEST_TOAST:
                subtitle = "Show a toast with ad information whenever an ad request is made";
                break;
            case CLEAR_IMAGE_CACHES:
                subtitle = "Deletes all the images from the memory and disk caches";
                break;
            case RESET_TUTORIALS:
                subtitle = "Resets all the tutorials in the app so they can be viewed again";
                break;
            case PREFERRED_CURRENCY:
                // Shown raw; if it is empty, onBindViewHolder hides the subtitle.
                subtitle = DataController.getInstance().getUserSharedPreferences()
                        .getPreferredCurrencyCode();
                break;
            case API_NETWORK_DEBUGGING:
                subtitle = "Enable detailed API request logging on the server for this client";
                break;
            case GUIDE_NAVIGATION_SYNC:
                subtitle = "If a user is logged in, tell the server when an SSC is opened";
                break;
            case SHOW_SSC_ID_ON_TAP:
                subtitle = "Show the ID of an SSC in a Toast when it's tapped";
                break;
            case EXPOSE_CORE_DB:
                subtitle = "Copies the core database to the part of internal storage which is accessible via adb";
                break;
            case SHOW_MAP_DEBUG_OVERLAY:
                subtitle =
                        "Shows a collection of debug information about the current state of the map";
                break;
            default:
                subtitle = null;
        }

        return subtitle;
    }

    /**
     * Eight options get a toggle. The list must match the cases in isChecked, or binding a
     * checkable option without a case there throws.
     */
    private boolean isCheckable(DeveloperOption option) {
        final boolean checkable;

        switch (option) {
            case LOGGING:
            case SHOW_NETWORK_SETTINGS_OVERLAY:
            case TEST_ADS:
            case AD_REQUEST_TOAST:
            case API_NETWORK_DEBUGGING:
            case GUIDE_NAVIGATION_SYNC:
            case SHOW_SSC_ID_ON_TAP:
            case SHOW_MAP_DEBUG_OVERLAY:
                checkable = true;
                break;
            default:
                checkable = false;
        }

        return checkable;
    }

    private boolean isChecked(DeveloperOption option) {
        // Fetched before the switch, although the LOGGING and API_NETWORK_DEBUGGING cases read
        // their state elsewhere.
        final UserSharedPreferences preferences =
                DataController.getInstance().getUserSharedPreferences();

        final boolean checked;

        switch (option) {
            case LOGGING:
                // Logging state comes from TwLog itself rather than from the stored preferences.
                checked = TwLog.isLoggingEnabled();
                break;
            case SHOW_NETWORK_SETTINGS_OVERLAY:
                checked = preferences.showNetworkSettingsOverlay();
                break;
            case TEST_ADS:
                checked = preferences.shouldShowTestAds();
                break;
            case AD_REQUEST_TOAST:
                checked = preferences.shouldShowAdRequestToast();
                break;
            case API_NETWORK_DEBUGGING:
                checked = ApiManager.getInstance().isApiNetworkDebuggingEnabled();
                break;
            case GUIDE_NAVIGATION_SYNC:
                checked = preferences.shouldSyncGuideNavigation();
                break;
            case SHOW_SSC_ID_ON_TAP:
                checked = preferences.shouldShowChapterIdOnTap();
                break;
            case SHOW_MAP_DEBUG_OVERLAY:
                checked = preferences.showMapDebugOverlay();
                break;
            default:
                // Uses name() because toString returns the display title, not the constant.
                throw new IllegalArgumentException("Non-checkable DeveloperOption: " + option.name());
        }

        return checked;
    }

    /**
     * Looks up the three row views from setting_list_item once, so binding does not search the
     * view tree again.
     */
    static class DeveloperOptionListItemViewHolder
            extends BaseCollectionViewAdapter.ViewHolder {
        private TextView mTitle;
        private TextView mSubtitle;
        private CompoundButton mToggle;

        DeveloperOptionListItemViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.SettingListItem_Title);
            mSubtitle = (TextView) view.findViewById(R.id.SettingListItem_Subtitle);
            mToggle = (CompoundButton) view.findViewById(R.id.SettingListItem_Toggle);
        }
    }
}
