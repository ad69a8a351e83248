// Stand-in for the Skobbler map SDK (not served): the map view holder used in layouts; holds the map view and its scale bar and reports the surface as created once resumed.
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SKMapViewHolder extends RelativeLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SKMapSurfaceView mapSurfaceView;
    private final SKMapScaleView scaleView;

    private volatile SKMapSurfaceListener mapSurfaceListener;
    private boolean surfaceCreated;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);

        mapSurfaceView = new SKMapSurfaceView(context, this);
        addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scaleView = new SKMapScaleView(context);
        addView(scaleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    SKMapSurfaceListener getMapSurfaceListener() {
        return mapSurfaceListener;
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKMapScaleView getScaleView() {
        return scaleView;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleView.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** Margins in pixels and two RelativeLayout rules, e.g. ALIGN_PARENT_LEFT (9) and ALIGN_PARENT_BOTTOM (12). */
    public void setScaleViewPosition(int x, int y, int horizontalRule, int verticalRule) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        params.setMargins(x, y, x, y);

        scaleView.setLayoutParams(params);
    }

    /** The surface is created when the view is resumed first and after each pause; the listener hears it on the main thread. */
    public void onResume() {
        if (surfaceCreated) {
            return;
        }

        surfaceCreated = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SKMapSurfaceListener listener = mapSurfaceListener;

                if (listener != null) {
                    listener.onSurfaceCreated(SKMapViewHolder.this);
                }
            }
        });
    }

    public void onPause() {
        surfaceCreated = false;
    }
}
