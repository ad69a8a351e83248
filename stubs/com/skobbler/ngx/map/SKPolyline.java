// Stand-in for the Skobbler map SDK (not served): a line overlay through a list of coordinates.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {
    List<SKCoordinate> nodes;
    float[] color;
    float[] outlineColor;
    int lineSize;
    int identifier;

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = nodes;
    }

    /** RGBA, each 0..1. */
    public void setColor(float[] color) {
        this.color = color;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }
}
