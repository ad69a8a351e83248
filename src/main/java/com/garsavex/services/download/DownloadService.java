package com.garsavex.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractLocalBinder;

/**
 * Downloads, updates and deletes guides for a bound client, one request at a time on its own
 * thread. Progress goes to the client's handler as message codes (see DownloadProgressHandler).
 * The service keeps itself started while requests are pending, so they finish when the client
 * unbinds.
 */
public class DownloadService extends Service {

    /**
     * The message code of a request on the service's handler.
     */
    private static final int REQUEST = 1;

    private HandlerThread mHandlerThread;
    private DownloadServiceHandler mServiceHandler;
    /**
     * The handler of the bound client, null while none is bound.
     */
    private volatile Handler mProgressReceiver;
    /**
     * The id of the latest start command, so a stop does not cancel a newer start.
     */
    private volatile int mLastStartId;

    /**
     * Hands progress messages on to the bound client's handler, on the main thread.
     */
    private final Handler mProgressReceiverProxy = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final Handler progressReceiver = mProgressReceiver;
            if (progressReceiver != null) {
                progressReceiver.sendMessage(Message.obtain(msg));
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends AbstractLocalBinder {
        /**
         * Gives same-process clients direct access to the service object.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mServiceHandler = new DownloadServiceHandler(mHandlerThread.getLooper(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mProgressReceiver = null;
        return false;
    }

    @Override
    public void onDestroy() {
        mHandlerThread.quit();
        super.onDestroy();
    }

    /**
     * @param progressReceiver the bound client's handler for progress messages, null when it
     *                         unbinds
     */
    void setProgressReceiver(final Handler progressReceiver) {
        mProgressReceiver = progressReceiver;
    }

    /**
     * Queues a request for the guide.
     */
    void addRequest(final Guide guide, final Mode mode) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable("guide", guide);
        arguments.putSerializable("mode", mode);
        startService(new Intent(this, DownloadService.class));
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(REQUEST, arguments));
    }

    /**
     * Drops the requests that have not started yet; the running one is finished.
     */
    void cancelRequests() {
        mServiceHandler.removeMessages(REQUEST);
    }

    Handler getProgressReceiverProxy() {
        return mProgressReceiverProxy;
    }

    void sendProgressMessage(final Handler handler, final int what, final int arg1, final int arg2, final Guide guide) {
        StorageHelper.sendProgressMessage(handler, what, arg1, arg2, guide);
    }

    /**
     * Called after every request; the service stops once no request is left and no client is
     * bound.
     */
    void onRequestDone(final Message msg) {
        if (!mServiceHandler.hasMessages(REQUEST)) {
            stopSelf(mLastStartId);
        }
    }
}
