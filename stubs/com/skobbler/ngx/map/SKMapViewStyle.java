// Stand-in for the Skobbler map SDK (not served): the map style, a folder and a style file name.
package com.skobbler.ngx.map;

public class SKMapViewStyle {
    private final String resourceFolderPath;
    private final String styleFileName;

    public SKMapViewStyle(String resourceFolderPath, String styleFileName) {
        this.resourceFolderPath = resourceFolderPath;
        this.styleFileName = styleFileName;
    }
}
