/*
 * Runs guide download and deletion requests on the service's worker looper, one message at a time.
 * Each message carries a Bundle with a guide and a mode, and the handler runs the matching task.
 * It reports start and end progress codes through the service's progress receiver proxy and, in a
 * finally block, tells the service the request is done. After a successful download it queues a
 * delayed follow-up that fetches the guide's facilities, refreshes the signed-in user's guide list
 * and posts a sticky finish event.
 */
package com.garsavex.services.download;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.background.tasks.DownloadFacilitiesTask;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractServiceHandler;

import de.greenrobot.event.EventBus;

/**
 * Handler of incoming messages for {@link DownloadService} server thread.
 */
class DownloadServiceHandler extends AbstractServiceHandler {

    private final DownloadService mService;
    /**
     * Holds the guide of the message being handled and is overwritten by each new message, so the
     * delayed facilities task reads a local copy instead.
     */
    private Guide mCurrentGuide;

    DownloadServiceHandler(final Looper mLooper, final DownloadService mService) {
        super(mLooper);
        this.mService = mService;
    }

    @Override
    public void handleMessage(final Message msg) {
        // These reads sit before the try block, so the catch and finally below cover only the work
        // that follows them.
        final Bundle arguments = (Bundle) msg.obj;
        mCurrentGuide = (Guide) arguments.getSerializable("guide");
        final Mode currentMode = (Mode) arguments.getSerializable("mode");

        try {
            TwLog.i(getClass(), "Message: " + msg);
            // The guide may be absent and is logged only when present.
            if (mCurrentGuide != null) {
                TwLog.i(getClass(), "Guide: " + mCurrentGuide.getLocationId());
            }

            // A null mode makes this switch throw, and the catch reports that as a failure; a mode
            // not listed here does nothing but still reaches onRequestDone.
            switch (currentMode) {
                case delete_guide:
                    final AbstractGuideTask mDeleteTask = new DeleteGuideTask(mCurrentGuide, mService.getApplicationContext());
                    mService.sendProgressMessage(mService.getProgressReceiverProxy(), 18, 0, 100, mCurrentGuide);
                    mDeleteTask.setProgressHandler(mService.getProgressReceiverProxy());
                    mDeleteTask.performTaskWork();
                    // Progress ends at 100 of 100, with one of two codes chosen by the task's
                    // isSuccess result.
                    mService.sendProgressMessage(mService.getProgressReceiverProxy(), mDeleteTask.isSuccess() ? 22 : 23, 100, 100, mCurrentGuide);
                    break;

                case download:
                case update:
                case upgrade:
                    // All three modes build the same task with Mode.download, whatever mode was
                    // requested.
                    final DownloadGuideTask downloadGuideTask = new DownloadGuideTask(mCurrentGuide, mService, Mode.download);
                    downloadGuideTask.setProgressHandler(mService.getProgressReceiverProxy());
                    mService.sendProgressMessage(mService.getProgressReceiverProxy(), 5, 0, 100, mCurrentGuide);
                    // performTaskWork returns the task, so its success flag is read in the same
                    // expression.
                    final boolean downloadSuccessful = downloadGuideTask.performTaskWork().isSuccess();

                    if (downloadSuccessful) { // DOWNLOAD SUCCESS
                        mService.sendProgressMessage(mService.getProgressReceiverProxy(), 6, 100, 100, mCurrentGuide);
                        // This sends a second code right after the success code, so a successful
                        // download emits two 100-of-100 messages.
                        downloadOperationDone(mCurrentGuide);

                        // facilities are fetched a moment later on this handler's thread
                        final Guide downloadedGuide = mCurrentGuide;
                        // This only enqueues the runnable to run 1000 ms later on this handler's
                        // looper, so onRequestDone in finally runs before it.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DownloadFacilitiesTask task = new DownloadFacilitiesTask(downloadedGuide, mService);
                                task.performTaskWork();
                                GuideManager.getInstance().updateGuideList(UserAccountManager.getInstance().getSignedInUserId(), downloadedGuide.getLanguage());
                                // The event is sticky, so subscribers that register later still
                                // receive the latest finish event.
                                EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(task));
                            }
                        }, 1000);

                    } else { // DOWNLOAD FAILED
                        mService.sendProgressMessage(mService.getProgressReceiverProxy(), 7, 100, 100, mCurrentGuide);
                    }
                    break;
            }

        } catch (final Exception e) {
            TwLog.e(getClass(), " action failed: " + currentMode, e);
            // An exception in either branch is reported with the same code as a failed download.
            mService.sendProgressMessage(mService.getProgressReceiverProxy(), 7, 100, 100, mCurrentGuide);
        } finally {
            mService.onRequestDone(msg);
        }
    }


    private void downloadOperationDone(final Guide mGuide) {
        mService.sendProgressMessage(mService.getProgressReceiverProxy(), 25, 100, 100, mGuide);
    }

}
