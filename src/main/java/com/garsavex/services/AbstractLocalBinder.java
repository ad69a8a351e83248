package com.garsavex.services;

import android.app.Service;
import android.os.Binder;

/**
 * Base of the binders of the app's local services: bound clients in the same process get the
 * service object itself.
 */
public abstract class AbstractLocalBinder extends Binder {

    /**
     * @return the service this binder belongs to
     */
    public abstract Service getService();
}
