/*
 * Shows the settings as a RecyclerView list with one row per Setting constant. Each row takes its
 * title, subtitle and optional toggle from the switch methods below. A tap on a row runs
 * onSettingClicked: on/off settings flip their stored preference, while language and storage open
 * a chooser or another screen. The row is then rebound, so it shows whatever the preferences now
 * hold. A language change recreates the activity.
 */
package com.garsavex.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.settings.storage.StoragePickerFragment;

import java.util.List;

/**
 * The user's settings: app language, notifications, tour recommendations, units, and where guides,
 * maps and photos are stored. Every change is stored at once.
 */
public class SettingsFragment extends AbstractFragment {

    /**
     * Declaration order is row order, because the adapter maps position to
     * Setting.values()[position]. A new constant adds a row, and getTitleResId and getSubtitle
     * throw for it until it is handled there.
     */
    private enum Setting {
        LANGUAGE,
        NOTIFICATIONS,
        TOUR_RECOMMENDATIONS,
        METRIC_UNITS,
        STORAGE_LOCATION
    }

    /**
     * The layout must contain R.id.recycler_view, which onViewCreated looks up.
     */
    @Override
    protected int getContentViewResourceId() {
        // A plain list of settings rows.
        return R.layout.fragment_storage_picker;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new SettingsAdapter());
    }

    /**
     * Only LANGUAGE and STORAGE_LOCATION show the current value; the on/off rows show a fixed
     * description, and their state is shown by the toggle.
     */
    private String getSubtitle(Setting setting) {
        switch (setting) {
            case LANGUAGE:
                return getLanguageName(getLanguage());
            case NOTIFICATIONS:
                return getString(R.string.settings_notifications_subtitle);
            case TOUR_RECOMMENDATIONS:
                return getString(R.string.settings_tour_recommendations_subtitle);
            case METRIC_UNITS:
                return getString(R.string.settings_metric_units_subtitle);
            case STORAGE_LOCATION:
                return UserSharedPreferences.get().getUserPreferredStoragePath();
            default:
                throw new IllegalArgumentException("Unhandled setting: " + setting);
        }
    }

    private int getTitleResId(Setting setting) {
        switch (setting) {
            case LANGUAGE:
                return R.string.settings_language_title;
            case NOTIFICATIONS:
                return R.string.settings_notifications_title;
            case TOUR_RECOMMENDATIONS:
                return R.string.settings_tour_recommendations_title;
            case METRIC_UNITS:
                return R.string.settings_metric_units_title;
            case STORAGE_LOCATION:
                return R.string.settings_storage_location_title;
            default:
                throw new IllegalArgumentException("Unhandled setting: " + setting);
        }
    }

    /**
     * @return the state of an on/off setting, or null for a setting that is not one.
     */
    private Boolean getToggleState(Setting setting) {
        // A null result is how onBindViewHolder tells that a row has no toggle. For example,
        // LANGUAGE falls to the default case, so its toggle is hidden.
        UserSharedPreferences preferences = UserSharedPreferences.get();
        switch (setting) {
            case NOTIFICATIONS:
                return preferences.areNotificationsEnabled();
            case TOUR_RECOMMENDATIONS:
                return preferences.areTourRecommendationsEnabled();
            case METRIC_UNITS:
                return preferences.shouldUseMetricSystem();
            default:
                return null;
        }
    }

    /**
     * The on/off cases store the inverse of the current value. Their analytics calls read the
     * preference after the set, so they log the new state.
     */
    private void onSettingClicked(Setting setting) {
        UserSharedPreferences preferences = UserSharedPreferences.get();
        switch (setting) {
            case LANGUAGE:
                showLanguageChooser();
                break;
            case NOTIFICATIONS:
                preferences.setNotificationsEnabled(!preferences.areNotificationsEnabled());
                AnalyticsManager.getInstance().logNotificationsToggle(this, preferences.areNotificationsEnabled());
                break;
            case TOUR_RECOMMENDATIONS:
                preferences.setTourRecommendationsEnabled(!preferences.areTourRecommendationsEnabled());
                AnalyticsManager.getInstance().logTourRecommendationsToggle(this, preferences.areTourRecommendationsEnabled());
                break;
            case METRIC_UNITS:
                preferences.setUseMetricSystem(!preferences.shouldUseMetricSystem());
                break;
            case STORAGE_LOCATION:
                // Shown in place of this screen; back returns here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.SingleFragmentActivity_FragmentContainer, new StoragePickerFragment(), StoragePickerFragment.class.getSimpleName())
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    private void showLanguageChooser() {
        // The dialog's item indexes match this list's indexes, and the click handler relies on
        // that.
        final List<Language> languages = LanguageManager.getInstance().getEnabledLanguages();
        String[] names = new String[languages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getLanguageName(languages.get(i));
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_language_title)
                .setSingleChoiceItems(names, languages.indexOf(getLanguage()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the language that is already current only closes the dialog,
                        // without a recreate.
                        if (languages.get(which) != getLanguage()) {
                            LanguageManager.getInstance().setUserPreferredLanguage(languages.get(which));
                            // Recreated, so the screen shows the new language.
                            getActivity().recreate();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * The language's name in itself, e.g. "Deutsch".
     */
    private static String getLanguageName(Language language) {
        // A locale's own display name can start in lower case, e.g. "français", so it is
        // capitalized to "Français".
        return StringUtils.capitalize(language.getLocale().getDisplayLanguage(language.getLocale()));
    }

    private class SettingsAdapter extends RecyclerView.Adapter<SettingViewHolder> {

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final SettingViewHolder holder, int position) {
            // The position maps straight to a Setting, so the adapter keeps no list of its own.
            final Setting setting = Setting.values()[position];
            holder.title.setText(getTitleResId(setting));
            holder.subtitle.setText(getSubtitle(setting));

            Boolean toggleState = getToggleState(setting);
            // A recycled holder may come from a toggle row, so the visibility is set on every
            // bind, in both directions.
            holder.toggle.setVisibility(toggleState != null ? View.VISIBLE : View.GONE);
            if (toggleState != null) {
                holder.toggle.setChecked(toggleState);
            }

            // The position is read at click time and not captured at bind time, so the rebind hits
            // the row's current place.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSettingClicked(setting);
                    // The rebind reads the preference back, so the toggle shows the value just
                    // stored.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return Setting.values().length;
        }
    }

    private static class SettingViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final CompoundButton toggle;

        SettingViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.SettingListItem_Title);
            subtitle = (TextView) view.findViewById(R.id.SettingListItem_Subtitle);
            // The row's click listener does the toggling, so a direct tap on the switch must not
            // flip it on its own.
            toggle = (CompoundButton) view.findViewById(R.id.SettingListItem_Toggle);
            // Taps go to the whole row, which changes the setting.
            toggle.setClickable(false);
        }
    }
}
