// Stand-in for the Skobbler map SDK (not served): the map view, a plain View that renders nothing; it keeps what the app puts on the map and answers lookups with a simple linear projection.
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.realreach.SKRealReachListener;
import com.skobbler.ngx.map.realreach.SKRealReachSettings;

import java.util.LinkedHashMap;
import java.util.Map;

public class SKMapSurfaceView extends android.view.View {
    /** Width in pixels of the whole world (360 degrees of longitude) at zoom level 0. */
    private static final double WORLD_SIZE_AT_ZOOM_0 = 256;
    private static final double METERS_PER_DEGREE = 111320;
    // The zoom range of the map (the one SkobblerMapProvider declares as absolute minimum and maximum).
    private static final float MIN_ZOOM_LEVEL = 1;
    private static final float MAX_ZOOM_LEVEL = 19;

    private final SKMapViewHolder holder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SKMapSettings mapSettings = new SKMapSettings();

    // In drawing order: the last one is in front.
    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<>();

    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoomLevel = 2;
    private float bearing;
    private double heading;
    private SKCoordinate currentPosition;
    private float currentPositionAccuracy;

    private SKRealReachListener realReachListener;
    private SKBoundingBox realReachBoundingBox;

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    //== Annotations and overlays

    public void addAnnotation(SKAnnotation annotation, int animationType) {
        annotations.remove(annotation.getUniqueID());
        annotations.put(annotation.getUniqueID(), annotation);
    }

    public void updateAnnotation(SKAnnotation annotation) {
        if (annotations.containsKey(annotation.getUniqueID())) {
            annotations.put(annotation.getUniqueID(), annotation);
        }
    }

    public void deleteAnnotation(int id) {
        annotations.remove(id);
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
    }

    public void bringToFrontAnnotationWithID(int id) {
        SKAnnotation annotation = annotations.remove(id);

        if (annotation != null) {
            annotations.put(id, annotation);
        }
    }

    /** A line with the identifier of one already shown replaces it. */
    public void addPolyline(SKPolyline polyline) {
        polylines.put(polyline.identifier, polyline);
    }

    public void clearAllOverlays() {
        polylines.clear();
    }

    //== Real reach: the area reachable within the range around the location, taken as a box

    public void setRealReachListener(SKRealReachListener realReachListener) {
        this.realReachListener = realReachListener;
    }

    public void displayRealReachWithSettings(SKRealReachSettings settings) {
        SKCoordinate location = settings.getLocation();
        double latitudeSpan = settings.getRange() / METERS_PER_DEGREE;
        double longitudeSpan = latitudeSpan / Math.max(Math.cos(Math.toRadians(location.getLatitude())), 0.01);

        final SKBoundingBox boundingBox = new SKBoundingBox(
                new SKCoordinate(location.getLatitude() + latitudeSpan, location.getLongitude() - longitudeSpan),
                new SKCoordinate(location.getLatitude() - latitudeSpan, location.getLongitude() + longitudeSpan));

        realReachBoundingBox = boundingBox;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SKRealReachListener listener = realReachListener;

                if (listener != null) {
                    listener.onRealReachCalculationCompleted(boundingBox);
                }
            }
        });
    }

    public void clearRealReachDisplay() {
        realReachBoundingBox = null;
    }

    public SKBoundingBox getRealReachBoundingBox() {
        return realReachBoundingBox;
    }

    //== Position and heading

    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean animated) {
        currentPosition = position;
        currentPositionAccuracy = accuracy;
    }

    public void reportNewHeading(double heading) {
        this.heading = heading;
    }

    public void animateToBearing(float bearing, boolean animated, int durationMs) {
        this.bearing = bearing;
    }

    //== Centre and zoom: changes take effect at once and are reported to the surface listener

    public SKCoordinate getMapCenter() {
        return new SKCoordinate(center.getLatitude(), center.getLongitude());
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(getMapCenter(), zoomLevel);
    }

    public void animateToLocation(SKCoordinate location, int durationMs) {
        moveTo(location, zoomLevel);
    }

    public void setZoom(float zoomLevel) {
        moveTo(center, zoomLevel);
    }

    public void setZoomSmooth(float zoomLevel, int durationMs) {
        moveTo(center, zoomLevel);
    }

    /**
     * Centres the box and zooms so that it fits in the view less the padding on each side. A box
     * that is not finite (e.g. built from no points) leaves the map as it is; a box of a single
     * point keeps the zoom level.
     */
    public void fitBoundingBox(SKBoundingBox boundingBox, int paddingX, int paddingY, int offsetX, int offsetY) {
        SKCoordinate topLeft = boundingBox.getTopLeft();
        SKCoordinate bottomRight = boundingBox.getBottomRight();
        double latitudeSpan = Math.abs(topLeft.getLatitude() - bottomRight.getLatitude());
        double longitudeSpan = Math.abs(bottomRight.getLongitude() - topLeft.getLongitude());

        if (Double.isInfinite(latitudeSpan) || Double.isNaN(latitudeSpan) || Double.isInfinite(longitudeSpan) || Double.isNaN(longitudeSpan)) {
            return;
        }

        SKCoordinate boxCenter = new SKCoordinate(
                (topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
        double degreesPerPixel = Math.max(
                longitudeSpan / Math.max(1, getViewWidth() - 2 * paddingX),
                latitudeSpan / Math.max(1, getViewHeight() - 2 * paddingY));
        float newZoomLevel = degreesPerPixel > 0
                ? (float) (Math.log(360 / (WORLD_SIZE_AT_ZOOM_0 * degreesPerPixel)) / Math.log(2))
                : zoomLevel;

        moveTo(boxCenter, newZoomLevel);
    }

    private void moveTo(SKCoordinate newCenter, float newZoomLevel) {
        center = new SKCoordinate(newCenter.getLatitude(), newCenter.getLongitude());
        zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, newZoomLevel));

        final SKCoordinateRegion region = getCurrentMapRegion();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SKMapSurfaceListener listener = holder.getMapSurfaceListener();

                if (listener != null) {
                    listener.onMapRegionChangeStarted(region);
                    listener.onMapRegionChanged(region);
                    listener.onMapRegionChangeEnded(region);
                }
            }
        });
    }

    //== Projection: north up, the same number of degrees per pixel in both directions

    /** The area the view shows for the region; it is not cut at the poles or the date line. */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double degreesPerPixel = degreesPerPixel(region.getZoomLevel());
        double halfLatitudeSpan = getViewHeight() / 2.0 * degreesPerPixel;
        double halfLongitudeSpan = getViewWidth() / 2.0 * degreesPerPixel;
        SKCoordinate regionCenter = region.getCenter();

        return new SKBoundingBox(
                new SKCoordinate(regionCenter.getLatitude() + halfLatitudeSpan, regionCenter.getLongitude() - halfLongitudeSpan),
                new SKCoordinate(regionCenter.getLatitude() - halfLatitudeSpan, regionCenter.getLongitude() + halfLongitudeSpan));
    }

    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double degreesPerPixel = degreesPerPixel(zoomLevel);

        return new SKScreenPoint(
                (float) (getViewWidth() / 2.0 + (coordinate.getLongitude() - center.getLongitude()) / degreesPerPixel),
                (float) (getViewHeight() / 2.0 - (coordinate.getLatitude() - center.getLatitude()) / degreesPerPixel));
    }

    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double degreesPerPixel = degreesPerPixel(zoomLevel);

        return new SKCoordinate(
                center.getLatitude() - (point.getY() - getViewHeight() / 2.0) * degreesPerPixel,
                center.getLongitude() + (point.getX() - getViewWidth() / 2.0) * degreesPerPixel);
    }

    private static double degreesPerPixel(float zoomLevel) {
        return 360 / (WORLD_SIZE_AT_ZOOM_0 * Math.pow(2, zoomLevel));
    }

    // Before the first layout the view has no size yet; the screen size stands in for it.
    private int getViewWidth() {
        int width = getWidth();

        return width > 0 ? width : Math.max(1, getResources().getDisplayMetrics().widthPixels);
    }

    private int getViewHeight() {
        int height = getHeight();

        return height > 0 ? height : Math.max(1, getResources().getDisplayMetrics().heightPixels);
    }

    public enum SKOrientationIndicatorType {
        CUSTOM_IMAGE
    }
}
