package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the handlers that do a service's work on the service's own thread.
 */
public abstract class AbstractServiceHandler extends Handler {

    /**
     * @param looper the looper of the service's worker thread
     */
    protected AbstractServiceHandler(final Looper looper) {
        super(looper);
    }
}
