package com.garsavex.models;

import java.util.List;

/**
 * What to download for an offline map: the map file urls and the meta package (url and version)
 * they need.
 */
public class SkobblerMapBlueprint {

    private final String mMetaUrl;
    private final String mMetaVersionString;
    private final List<String> mMapFileUrls;

    public SkobblerMapBlueprint(String metaUrl, String metaVersionString, List<String> mapFileUrls) {
        mMetaUrl = metaUrl;
        mMetaVersionString = metaVersionString;
        mMapFileUrls = mapFileUrls;
    }

    public String getMetaUrl() {
        return mMetaUrl;
    }

    public String getMetaVersionString() {
        return mMetaVersionString;
    }

    public List<String> getMapFileUrls() {
        return mMapFileUrls;
    }
}
