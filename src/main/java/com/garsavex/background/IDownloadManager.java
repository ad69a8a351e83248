package com.garsavex.background;

import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.models.Guide;

/**
 * Runs guide tasks in the background.
 */
public interface IDownloadManager {

    /**
     * Queues the task, unless an equal one is already queued or running.
     */
    void postTask(AbstractGuideTask task);

    /**
     * Cancels the tasks of the guide.
     */
    void cancelTasks(Guide guide);

    /**
     * Cancels all tasks and releases the worker thread.
     */
    void shutdown();
}
