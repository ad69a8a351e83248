/*
 * Chooses the app's display language and pushes it into the application's resource configuration
 * and the default locale. initialize stores the application context and runs the selection: a
 * language saved in user preferences first, then the device language if the config allows it, then
 * the first configured language, then English. Every path ends in applyApplicationLanguage, which
 * records the language and its source and starts OnLanguageChangedTask when it replaces a
 * different, earlier language. initialize must run first, since applying a language uses the
 * stored context. The singleton also reapplies the stored language on each EventBus configuration
 * change.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Dynamically manages the <b>app</b> language.
 * <p>
 * Automatically switches the active app language to the one determined by device/apk configuration.
 * <p>
 * If the current device language is supported by the app, it will be used, otherwise the default app language will be used.
 */
public class LanguageManager {

    /**
     * Intent extra key read by setIntentForcedLanguage; its value must be the name of a Language
     * constant, or the lookup throws.
     */
    public static final String KEY_INTENT_FORCE_LANGUAGE = "intent_force_language";
    private static final Language APP_FALLBACK_LANGUAGE  = Language.en;
    private static final List<Language> ALL_SUPPORTED_LANGUAGES = Arrays.asList(Language.values());
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that creation happen once across threads.
     */
    private static final class LazyHolder {
        private static final LanguageManager INSTANCE = new LanguageManager();
    }

    public static LanguageManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Written only through the synchronized setters and volatile, so reads on any thread see the
     * latest value; null until initialize has run.
     */
    private volatile Language mAppLanguage;
    private volatile AppLanguageSource mLanguageSource;
    private Context mApplicationContext;

    /**
     * The singleton registers once, when it is created, so onEventMainThread receives
     * ConfigurationChangeEvent from then on.
     */
    private LanguageManager() {
        EventBus.getDefault().register(this);
    }

    /**
     * Initializes the {@code LanguageManager}.
     */
    public void initialize(Context context) {
        mApplicationContext = context.getApplicationContext();
        determineAppLanguage();
    }

    /**
     * Example: device de with config "en,fr" gives en with CONFIG_FORCE; device de with no
     * restricting config gives de with DEVICE; an unsupported device language with no restricting
     * config gives the fallback with DEFAULT_FALLBACK.
     */
    private void determineAppLanguage() {
        final Language appLanguage;
        final List<Language> enabledLanguages;
        final Language deviceLanguage;

        final Language userSetLanguage = getUserPreferredLanguage();
        if (userSetLanguage != null) {
            applyApplicationLanguage(userSetLanguage, AppLanguageSource.USER);
        } else {
            enabledLanguages = getConfigEnabledLanguages();
            deviceLanguage = getDeviceBasedLanguage();

            if (deviceLanguage == null && enabledLanguages == null) {
                appLanguage = getFallbackLanguage();
                TwLog.i(getClass(), "The current language of the device is not supported by the app, falling back to the default app language: " + appLanguage.name().toUpperCase(Locale.US));
                applyApplicationLanguage(appLanguage, AppLanguageSource.DEFAULT_FALLBACK);
            } else if (deviceLanguage != null && !(enabledLanguages != null && !enabledLanguages.contains(deviceLanguage))) {
                applyApplicationLanguage(deviceLanguage, AppLanguageSource.DEVICE);
            } else {
                // Reached when the device language is unknown but a restriction exists, or when
                // the device language is outside it; the list is non-empty here because
                // getConfigEnabledLanguages returns null for an empty split.
                appLanguage = enabledLanguages.get(0);
                TwLog.i(getClass(), "The current language of the device is not enabled by the configuration, falling back to the first enabled language: " + appLanguage.name().toUpperCase(Locale.US));
                applyApplicationLanguage(appLanguage, AppLanguageSource.CONFIG_FORCE);
            }
        }
    }

    private void applyApplicationLanguage(Language appLanguage, AppLanguageSource source) {
        final Language oldLanguage = getAppLanguage();
        setAppLanguage(appLanguage);
        setLanguageSource(source);
        TwLog.i(getClass(), "Setting the application language:" +
                "\nLanguage: " + appLanguage.name().toUpperCase(Locale.US) +
                "\nSource: " + source);
        final Locale newLocale = new Locale(appLanguage.getKey());
        // keeps setting the language while on the current activity
        final Configuration config = mApplicationContext.getResources().getConfiguration();
        config.locale = newLocale;
        // keeps setting the language when any new activity is launched
        Locale.setDefault(newLocale);
        mApplicationContext.getResources().updateConfiguration(config, mApplicationContext.getResources().getDisplayMetrics());

        // only if a new language has been set
        if (oldLanguage != null && oldLanguage != appLanguage) {
            // Skipped on the first application, when no language was set yet, and when the same
            // language is reapplied, such as after a configuration change, so data is reloaded
            // only on a real switch.
            new OnLanguageChangedTask(appLanguage, mApplicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private synchronized void setAppLanguage(Language language) {
        mAppLanguage = language;
    }

    private synchronized void setLanguageSource(AppLanguageSource source) {
        mLanguageSource = source;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AppState.ConfigurationChangeEvent event) {
        // re-applies the current language after a configuration change
        applyApplicationLanguage(mAppLanguage, mLanguageSource);
    }

    /**
     * Returns null for a null intent, missing extras or an empty value, but throws
     * IllegalStateException when the value names no Language constant.
     */
    private static Language getIntentForcedLanguage(Intent intent) {
        final Bundle intentExtras = intent != null ? intent.getExtras() : null;
        if (intentExtras != null) {
            final String intentForcedLanguageString = intentExtras.getString(KEY_INTENT_FORCE_LANGUAGE);
            if (! TextUtils.isEmpty(intentForcedLanguageString)) {
                final Language language = Language.nullableValueOf(intentForcedLanguageString);
                if (language != null) {
                    return language;
                } else {
                    throw new IllegalStateException("Invalid intent forced language passed: " + intentForcedLanguageString);
                }
            }
        }
        return null;
    }

    /**
     * Returns the language preferred by the user (if one is set), {@code null} otherwise.
     */
    private Language getUserPreferredLanguage() {
        // A null key means the user made no choice; Language.valueOf throws
        // IllegalArgumentException if the stored key is not a constant name.
        final String languageString = DataController.getInstance().getUserSharedPreferences().getUserLanguageKey();
        return languageString != null ? Language.valueOf(languageString) : null;
    }

    /**
     * Returns the languages enabled by the configuration (this is using the {@code languages_enabled} resource),
     * or {@code null} if all known languages should be available.
     */
    private List<Language> getConfigEnabledLanguages() {
        final String enabledLanguagesString = mApplicationContext.getString(R.string.languages_enabled);
        // The string is split on commas without trimming, so an entry such as " de" with a leading
        // space fails valueOf and ends in the IllegalStateException below.
        final String[] enabledLanguages = !TextUtils.isEmpty(enabledLanguagesString) ? enabledLanguagesString.split(",") : null;

        if (enabledLanguages != null && enabledLanguages.length != 0) {
            TwLog.i(Language.class, "The following languages are enabled by the config: " + enabledLanguagesString.toUpperCase(Locale.US));
            final List<Language> enabledLanguagesList = new ArrayList<>();
            for (String enabledLanguage : enabledLanguages) {
                try {
                    enabledLanguagesList.add(Language.valueOf(enabledLanguage));
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("Invalid language key configured in enabled languages array: " + enabledLanguage);
                }
            }
            // whole language set specified, no need to filter
            for (Language language : ALL_SUPPORTED_LANGUAGES) {
                // The restricted list is returned as soon as one supported language is missing
                // from it; if every constant is listed, the loop finishes and null is returned,
                // meaning no restriction.
                if (!enabledLanguagesList.contains(language)) {
                    return enabledLanguagesList;
                }
            }
        }

        return null;
    }

    private Language getDeviceBasedLanguage() {
        // Resources.getSystem() holds the system configuration, not the application one changed by
        // applyApplicationLanguage, so this still sees the device's own language.
        return Language.nullableValueOf(Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    private Language getFallbackLanguage() {
        return APP_FALLBACK_LANGUAGE;
    }

    /**
     * Note that this can return {@code null}
     */
    public Language getAppLanguage() {
        return mAppLanguage;
    }

    public List<Language> getEnabledLanguages() {
        final List<Language> enabledLanguages = getConfigEnabledLanguages();
        return enabledLanguages != null ? enabledLanguages : ALL_SUPPORTED_LANGUAGES;
    }

    /**
     * This persists the language under {@link UserSharedPreferences#setUserLanguage(String)}
     */
    public void setUserPreferredLanguage(Language language) {
        // Stores the constant name, which getUserPreferredLanguage reads back with valueOf, so
        // this choice wins on the next determineAppLanguage.
        DataController.getInstance().getUserSharedPreferences().setUserLanguage(language.name());
        applyApplicationLanguage(language, AppLanguageSource.USER);
    }

    public void setIntentForcedLanguage(Intent intent) {
        final Language foundLanguage = getIntentForcedLanguage(intent);
        // Ignored if the language is already active or a forced language was already applied; a
        // second intent with a different forced language therefore changes nothing until another
        // source replaces INTENT_FORCE.
        if (foundLanguage != null && mAppLanguage != foundLanguage && mLanguageSource != AppLanguageSource.INTENT_FORCE) {
            applyApplicationLanguage(foundLanguage, AppLanguageSource.INTENT_FORCE);
        }
    }

    private enum AppLanguageSource {
        DEFAULT_FALLBACK,
        DEVICE,
        CONFIG_FORCE,
        INTENT_FORCE,
        USER
    }

}
