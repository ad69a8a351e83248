// Stand-in for the Skobbler map SDK (not served): the library entry point; initialisation succeeds at once.
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();

    private volatile boolean initialized;
    private String apiKey;
    private SKMapsInitSettings initSettings;
    private byte connectivityMode;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * There is no native library to load, so the listener hears a successful initialisation right away, once the
     * folders the library keeps in the maps path exist.
     */
    public void initializeSKMaps(Context context, SKMapsInitializationListener listener, SKMapsInitSettings settings) {
        initSettings = settings;
        SKStorageManager.createFolders(settings.getMapsPath());
        initialized = true;

        listener.onLibraryInitialized(true);
    }

    public void destroySKMaps() {
        initialized = false;
    }

    public void finalizeLibrary() {
        initSettings = null;
    }

    /** 1 allows map data from the network, 2 keeps the map offline. */
    public void setConnectivityMode(byte connectivityMode) {
        this.connectivityMode = connectivityMode;
    }

    public enum SKDistanceUnitType {
        DISTANCE_UNIT_KILOMETER_METERS,
        DISTANCE_UNIT_MILES_FEET
    }

    public enum SKLanguage {
        LANGUAGE_EN,
        LANGUAGE_DE,
        LANGUAGE_FR,
        LANGUAGE_ES,
        LANGUAGE_IT
    }
}
