// Stand-in for the Skobbler map SDK (not served): the map's scale bar, a plain view that keeps its settings.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKMaps;

/**
 * Draws nothing in this stub, unlike the SDK's scale bar; the unit and colours are only stored.
 */
public class SKMapScaleView extends View {
    private SKMaps.SKDistanceUnitType distanceUnit = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
    private int darkerColor;
    private int lighterColor;
    private int textColor;
    private boolean fadeOutEnabled = true;

    public SKMapScaleView(Context context) {
        super(context);
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public void setDarkerColor(int darkerColor) {
        this.darkerColor = darkerColor;
    }

    public void setLighterColor(int lighterColor) {
        this.lighterColor = lighterColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setFadeOutEnabled(boolean fadeOutEnabled) {
        this.fadeOutEnabled = fadeOutEnabled;
    }
}
