package com.garsavex.background;

import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link IDownloadManager} running the tasks one after the other on a single worker thread.
 */
public final class DownloadManager implements IDownloadManager {

    private final ExecutorService mExecutorService;
    private final SerialExecutor mSerialExecutor;

    private DownloadManager() {
        mExecutorService = Executors.newSingleThreadExecutor();
        mSerialExecutor = new SerialExecutor(mExecutorService);
    }

    public static IDownloadManager newInstance() {
        return new DownloadManager();
    }

    @Override
    public void postTask(final AbstractGuideTask task) {
        mSerialExecutor.execute(task);
    }

    /**
     * The queue runs the tasks of one guide at a time, so cancelling the guide's tasks drops the
     * whole queue and cancels the running task.
     */
    @Override
    public void cancelTasks(final Guide guide) {
        TwLog.i(getClass(), "Cancelling tasks, requested for guide: " + guide);
        mSerialExecutor.clear(true);
    }

    @Override
    public void shutdown() {
        mSerialExecutor.clear(true);
        mExecutorService.shutdown();
    }
}
