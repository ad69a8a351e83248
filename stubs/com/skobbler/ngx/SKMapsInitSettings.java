// Stand-in for the Skobbler map SDK (not served): the paths and style the library is initialised with.
package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;

/**
 * Only the maps path is read here; the SDK also uses the other paths and the style.
 */
public class SKMapsInitSettings {
    private String mapResourcesPath;
    private String preinstalledMapsPath;
    private String mapsPath;
    private String coreDumpPath;
    private SKMapViewStyle currentMapViewStyle;

    public void setMapResourcesPath(String mapResourcesPath) {
        this.mapResourcesPath = mapResourcesPath;
    }

    public void setPreinstalledMapsPath(String preinstalledMapsPath) {
        this.preinstalledMapsPath = preinstalledMapsPath;
    }

    public void setMapsPath(String mapsPath) {
        this.mapsPath = mapsPath;
    }

    String getMapsPath() {
        return mapsPath;
    }

    public void setCurrentMapViewStyle(SKMapViewStyle currentMapViewStyle) {
        this.currentMapViewStyle = currentMapViewStyle;
    }

    public void setCoreDumpPath(String coreDumpPath) {
        this.coreDumpPath = coreDumpPath;
    }
}
