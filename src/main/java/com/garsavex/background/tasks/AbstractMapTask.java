package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.models.Guide;

/**
 * Base of the tasks that work on a guide's offline map.
 */
public abstract class AbstractMapTask extends AbstractGuideTask {

    protected AbstractMapTask(Guide guide, Context context) {
        super(guide, context);
    }

    /**
     * Performs the map operation and sets the task's success.
     */
    abstract void performMapOperation();

    @Override
    public AbstractGuideTask performTaskWork() {
        performMapOperation();
        return this;
    }
}
