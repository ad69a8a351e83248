package com.garsavex.background.events;

import com.garsavex.background.tasks.IGuideTask;

/**
 * The sticky events a guide task posts while it runs.
 */
public final class GuideTaskEvent {

    private GuideTaskEvent() {
    }

    /**
     * Base of the events; carries the task.
     */
    public abstract static class AbstractTaskEvent {
        private final IGuideTask mTask;

        AbstractTaskEvent(final IGuideTask task) {
            mTask = task;
        }

        public IGuideTask getTask() {
            return mTask;
        }
    }

    /**
     * Posted when the task starts.
     */
    public static class TaskStartEvent extends AbstractTaskEvent {
        public TaskStartEvent(final IGuideTask task) {
            super(task);
        }
    }

    /**
     * Posted when the task made progress.
     */
    public static class TaskProgressEvent extends AbstractTaskEvent {
        public TaskProgressEvent(final IGuideTask task) {
            super(task);
        }
    }

    /**
     * Posted when the task finished, successfully or not.
     */
    public static class TaskFinishEvent extends AbstractTaskEvent {
        public TaskFinishEvent(final IGuideTask task) {
            super(task);
        }
    }
}
