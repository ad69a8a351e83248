package com.garsavex.map;

import android.graphics.Color;

import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads tracks and way points from the values of MAP_TRACK and MAP_WAY_POINT facts.
 * <p/>
 * A track is an object with a colour and its points in order:
 * {@code {"color": "#1E88E5", "points": [{"lat": 48.2082, "lng": 16.3738}, ...]}}.
 * The colour is "#RRGGBB" or "#AARRGGBB".
 * <p/>
 * Way points are an array of objects; title and description are optional:
 * {@code [{"lat": 48.2082, "lng": 16.3738, "title": "Start", "description": "...", "icon": "way_point_start"}, ...]}.
 * The icon names the colour resource the way point's pin is tinted with; the map needs one for
 * every way point (a name without a resource gets the default colour).
 */
public final class MapTrackDataFactory {

    private MapTrackDataFactory() {
    }

    public static MapTrack getTrackFromJson(String json) throws JSONException {
        JSONObject track = new JSONObject(json);
        JSONArray points = track.getJSONArray("points");

        List<MapPoint> mapPoints = new ArrayList<>(points.length());
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            mapPoints.add(new MapPoint(point.getDouble("lat"), point.getDouble("lng")));
        }

        int color;
        try {
            color = Color.parseColor(track.getString("color"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid track color: " + track.getString("color"));
        }
        return new MapTrack(mapPoints, color);
    }

    public static Collection<MapWayPoint> getWayPointsFromJson(String json) throws JSONException {
        JSONArray wayPoints = new JSONArray(json);

        List<MapWayPoint> mapWayPoints = new ArrayList<>(wayPoints.length());
        for (int i = 0; i < wayPoints.length(); i++) {
            JSONObject wayPoint = wayPoints.getJSONObject(i);
            mapWayPoints.add(new MapWayPoint(wayPoint.getDouble("lat"), wayPoint.getDouble("lng"),
                    wayPoint.optString("title", null), wayPoint.optString("description", null), wayPoint.optString("icon", null)));
        }
        return mapWayPoints;
    }
}
