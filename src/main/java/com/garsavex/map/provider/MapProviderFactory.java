/*
 * Hands out one shared map provider matching the provider name stored in user preferences,
 * creating it when needed. getMapProvider destroys and drops the cached instance when its name no
 * longer matches the stored one or when it was destroyed elsewhere, then builds a new one. Calling
 * setConfiguredMapProviderName makes the next getMapProvider call switch providers. Both
 * getMapProvider and setCurrentProvider lock the class, so only one thread at a time checks and
 * replaces the cached instance.
 */
package com.garsavex.map.provider;

import android.content.Context;

import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.map.provider.skobbler.SkobblerMapProvider;

/**
 * Factory used to instantiate, configure and return a MapProvider of the type configured in the
 * config_common.xml file.
 */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public final class MapProviderFactory {

    /**
     * Null before the first request and after a destroyed provider has been dropped.
     */
    private static volatile MapProvider mCurrentProvider;

    private MapProviderFactory() {
        //NOP; prevents instantiation of this utility class
    }

    public static synchronized MapProvider getMapProvider(Context context) {
        if (context == null) {
            throw new NullPointerException("The context you pass here must not be null!");
        }
        MapProviderName currentName = UserSharedPreferences.get().getMapProviderName();

        // Destroying a provider whose name no longer matches lets the isDestroyed check below drop
        // it too. Example: if SKOBBLER is cached and OSMDROID is stored, the provider is destroyed
        // and cleared, and then UnsupportedProviderException is thrown.
        if (mCurrentProvider != null) {
            if (!mCurrentProvider.isDestroyed()
                    && !mCurrentProvider.getProviderName().equals(currentName)) {
                mCurrentProvider.destroy();
            }
            if (mCurrentProvider.isDestroyed()) {
                mCurrentProvider = null;
            }
        }

        if (mCurrentProvider == null) {
            if (currentName == null) {
                throw new NoProviderSelectedException();
            }
            if (!currentName.supported) {
                throw new UnsupportedProviderException(currentName);
            }

            // Only SKOBBLER builds a provider; any other name reaching the default branch leaves
            // the field null, so null is returned.
            switch (currentName) {
            case SKOBBLER:
                setCurrentProvider(new SkobblerMapProvider(context));
                break;
            default:
                break;
            }
        }

        return mCurrentProvider;
    }

    private static synchronized void setCurrentProvider(MapProvider provider) {
        mCurrentProvider = provider;
    }

    public static void setConfiguredMapProviderName(
            MapProviderName currentProviderName) {
        // Stores the enum's name() string, so a null argument throws NullPointerException here.
        UserSharedPreferences.get()
                .setMapProviderName(currentProviderName.name());
    }

    public static MapProviderName getSelectedMapProviderName() {
        return UserSharedPreferences.get().getMapProviderName();
    }

    public enum MapProviderName {
        /**
         * A false supported flag makes getMapProvider throw UnsupportedProviderException when that
         * name is the stored one.
         */
        OSMDROID(1, false), SKOBBLER(2, true);

        public final int id;

        public final boolean supported;

        MapProviderName(int id, boolean supported) {
            this.id = id;
            this.supported = supported;
        }

    }

    private static class UnsupportedProviderException extends IllegalStateException {

        private static final long serialVersionUID = 156427078416794544L;

        private final MapProviderName providerName;

        private UnsupportedProviderException(MapProviderName providerName) {
            this.providerName = providerName;
        }

        @Override
        public String getMessage() {
            return "The provider with the name " + providerName
                    + " is no longer supported!Please make sure "
                    + "that the provider name set in config_common.xml matches one of the supported members of the MapProviderName enum!";
        }
    }

    private static class NoProviderSelectedException extends IllegalStateException {

        private static final long serialVersionUID = 156427078416794544L;

        @Override
        public String getMessage() {
            return "No provider was selected! Make sure the key \"default_map_provider_name\" has been set "
                    + "in config_common.xml and that it matches one of the members of the MapProviderName enum!}";
        }
    }


}
