package com.garsavex.tutorial;

import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Tutorial}. Without a maximum display count the tutorial is shown once.
 */
public final class TutorialBuilder {

    private final String mId;
    private int mMessageResId;
    private int mDismissButtonLabelResId;
    private boolean mDismissOnTapAnywhere;
    private int mTotalMaxDisplayCount = 1;
    private final List<TutorialDisplayCondition> mDisplayConditions = new ArrayList<>();

    private TutorialBuilder(String id) {
        mId = id;
    }

    /**
     * @param id identifies the tutorial in the display counts; tutorials built with the same id
     *           share them.
     */
    public static TutorialBuilder with(String id) {
        return new TutorialBuilder(id);
    }

    public TutorialBuilder setMessageResId(@StringRes int messageResId) {
        mMessageResId = messageResId;
        return this;
    }

    public TutorialBuilder setDismissButtonLabelResId(@StringRes int dismissButtonLabelResId) {
        mDismissButtonLabelResId = dismissButtonLabelResId;
        return this;
    }

    public TutorialBuilder setDismissOnTapAnywhere(boolean dismissOnTapAnywhere) {
        mDismissOnTapAnywhere = dismissOnTapAnywhere;
        return this;
    }

    public TutorialBuilder setTotalMaxDisplayCount(int totalMaxDisplayCount) {
        mTotalMaxDisplayCount = totalMaxDisplayCount;
        return this;
    }

    /**
     * The tutorial is only shown while every condition allows it.
     */
    public TutorialBuilder addDisplayCondition(TutorialDisplayCondition condition) {
        mDisplayConditions.add(condition);
        return this;
    }

    public Tutorial build() {
        return new Tutorial(mId, mMessageResId, mDismissButtonLabelResId, mDismissOnTapAnywhere, mTotalMaxDisplayCount,
                new ArrayList<>(mDisplayConditions));
    }
}
