package com.garsavex.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsavex.helpers.TwLog;

/**
 * Binds a client to one of the app's local services and unbinds it again.
 *
 * @param <S> the service
 * @param <B> the binder the service hands to its clients
 */
public class ServiceBindHelper<S extends Service, B extends IBinder> {

    private final Class<S> mServiceClass;
    private final Context mContext;
    private final ServiceConnection mServiceConnection;
    private boolean mIsBound;

    public ServiceBindHelper(final Class<S> serviceClass, final Context context, final ServiceConnection serviceConnection) {
        mServiceClass = serviceClass;
        mContext = context;
        mServiceConnection = serviceConnection;
    }

    /**
     * Binds to the service, creating it if needed. Does nothing if already bound.
     */
    public void doBindService() {
        if (!mIsBound) {
            mIsBound = mContext.bindService(new Intent(mContext, mServiceClass), mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!mIsBound) {
                TwLog.e(getClass(), "Could not bind to service " + mServiceClass.getSimpleName());
            }
        }
    }

    /**
     * Unbinds from the service. Does nothing if not bound.
     */
    public void doUnbindService() {
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }
}
