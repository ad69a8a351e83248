// Stand-in for the Skobbler map SDK (not served): what real reach area to show, a range around a location.
package com.skobbler.ngx.map.realreach;

import com.skobbler.ngx.SKCoordinate;

public class SKRealReachSettings {
    private SKCoordinate location;
    private SKRealReachMeasurementUnit measurementUnit = SKRealReachMeasurementUnit.METER;
    private float range;
    private SKRealReachVehicleType transportMode = SKRealReachVehicleType.PEDESTRIAN;

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public void setMeasurementUnit(SKRealReachMeasurementUnit measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    /** In the measurement unit (meters). */
    public float getRange() {
        return range;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setTransportMode(SKRealReachVehicleType transportMode) {
        this.transportMode = transportMode;
    }

    public enum SKRealReachMeasurementUnit {
        METER
    }

    public enum SKRealReachVehicleType {
        PEDESTRIAN
    }
}
