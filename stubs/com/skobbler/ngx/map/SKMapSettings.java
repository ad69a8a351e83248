// Stand-in for the Skobbler map SDK (not served): the map view's display and gesture settings, kept as set.
package com.skobbler.ngx.map;

/**
 * Each setting is only stored here, and nothing reads it back. The SDK applies them to its map:
 * rotation, panning, POI display, heading mode and the position indicator.
 */
public class SKMapSettings {
    private boolean mapRotationEnabled = true;
    private boolean mapPanningEnabled = true;
    private boolean zoomWithAnchorEnabled;
    private boolean cityPoisShown;
    private boolean generatedPoisShown;
    private boolean importantPoisShown;
    private boolean currentPositionShown;
    private SKHeadingMode headingMode = SKHeadingMode.NONE;
    private SKMapSurfaceView.SKOrientationIndicatorType orientationIndicatorType;
    private SKMapInternationalizationSettings mapInternationalizationSettings;

    public void setMapRotationEnabled(boolean mapRotationEnabled) {
        this.mapRotationEnabled = mapRotationEnabled;
    }

    public void setMapPanningEnabled(boolean mapPanningEnabled) {
        this.mapPanningEnabled = mapPanningEnabled;
    }

    public void setZoomWithAnchorEnabled(boolean zoomWithAnchorEnabled) {
        this.zoomWithAnchorEnabled = zoomWithAnchorEnabled;
    }

    public void setCityPoisShown(boolean cityPoisShown) {
        this.cityPoisShown = cityPoisShown;
    }

    public void setGeneratedPoisShown(boolean generatedPoisShown) {
        this.generatedPoisShown = generatedPoisShown;
    }

    public void setImportantPoisShown(boolean importantPoisShown) {
        this.importantPoisShown = importantPoisShown;
    }

    public void setCurrentPositionShown(boolean currentPositionShown) {
        this.currentPositionShown = currentPositionShown;
    }

    public void setHeadingMode(SKHeadingMode headingMode) {
        this.headingMode = headingMode;
    }

    public void setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType orientationIndicatorType) {
        this.orientationIndicatorType = orientationIndicatorType;
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings mapInternationalizationSettings) {
        this.mapInternationalizationSettings = mapInternationalizationSettings;
    }

    public enum SKHeadingMode {
        NONE,
        ROTATING_MAP
    }
}
