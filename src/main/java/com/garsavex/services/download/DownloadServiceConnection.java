/*
 * Connects a client to DownloadService and passes its guide requests on. addGuide hands a request
 * to the service once it is connected and queues it before then. onServiceConnected registers the
 * client's progress handler and then replays the queue in order. cancelRequest drops the queued
 * requests and the service's pending ones.
 */
package com.garsavex.services.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsavex.activities.DownloadProgressHandler;
import com.garsavex.models.Guide;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection of a client to the {@link DownloadService}. Requests made before the service is
 * connected are queued and sent once it is.
 */
public class DownloadServiceConnection implements ServiceConnection {

    private final DownloadProgressHandler mProgressHandler;
    /**
     * Each entry is {Guide, Mode}; replaying in list order keeps the order of the addGuide calls.
     */
    private final List<Object[]> mQueuedRequests = new ArrayList<>();
    private DownloadService mService;

    public DownloadServiceConnection(final DownloadProgressHandler progressHandler) {
        mProgressHandler = progressHandler;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        mService = ((DownloadService.LocalBinder) binder).getService();
        // The handler is registered before the replay so that progress from replayed requests
        // reaches the client.
        mService.setProgressReceiver(mProgressHandler);
        for (Object[] request : mQueuedRequests) {
            mService.addRequest((Guide) request[0], (Mode) request[1]);
        }
        mQueuedRequests.clear();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // From here on, addGuide queues again, and the queue is replayed on the next connection.
        mService = null;
    }

    public void addGuide(final Guide guide, final Mode mode) {
        if (mService != null) {
            mService.addRequest(guide, mode);
        } else {
            mQueuedRequests.add(new Object[]{guide, mode});
        }
    }

    /**
     * Drops the requests that have not started yet.
     */
    public void cancelRequest() {
        mQueuedRequests.clear();
        if (mService != null) {
            mService.cancelRequests();
        }
    }
}
