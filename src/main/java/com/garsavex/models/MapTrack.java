package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

/**
 * A track (e.g. a walk) drawn on the map, from a MAP_TRACK fact.
 */
public class MapTrack implements Serializable {

    private static final long serialVersionUID = -4043961120961592383L;

    private final List<MapPoint> mPoints;
    private final int mTrackColor;

    public MapTrack(List<MapPoint> points, int trackColor) {
        mPoints = points;
        mTrackColor = trackColor;
    }

    public List<MapPoint> getPoints() {
        return mPoints;
    }

    public int getTrackColor() {
        return mTrackColor;
    }
}
