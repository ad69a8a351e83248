package com.garsavex.tutorial;

import android.support.annotation.StringRes;

import java.util.Collections;
import java.util.List;

/**
 * A coach mark: a message pointing at one view, shown over the screen until the user dismisses
 * it. Built with {@link TutorialBuilder}. How often it is shown is counted per tutorial id.
 */
public final class Tutorial {

    private final String mId;
    @StringRes
    private final int mMessageResId;
    @StringRes
    private final int mDismissButtonLabelResId;
    private final boolean mDismissOnTapAnywhere;
    private final int mTotalMaxDisplayCount;
    private final List<TutorialDisplayCondition> mDisplayConditions;

    Tutorial(String id, int messageResId, int dismissButtonLabelResId, boolean dismissOnTapAnywhere, int totalMaxDisplayCount,
             List<TutorialDisplayCondition> displayConditions) {
        mId = id;
        mMessageResId = messageResId;
        mDismissButtonLabelResId = dismissButtonLabelResId;
        mDismissOnTapAnywhere = dismissOnTapAnywhere;
        mTotalMaxDisplayCount = totalMaxDisplayCount;
        mDisplayConditions = Collections.unmodifiableList(displayConditions);
    }

    public String getId() {
        return mId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }

    public int getDismissButtonLabelResId() {
        return mDismissButtonLabelResId;
    }

    /**
     * Whether a tap anywhere on the overlay dismisses it, not only a tap on its button.
     */
    public boolean isDismissOnTapAnywhere() {
        return mDismissOnTapAnywhere;
    }

    /**
     * How often the tutorial is shown at most, over all screens and guides.
     */
    public int getTotalMaxDisplayCount() {
        return mTotalMaxDisplayCount;
    }

    public List<TutorialDisplayCondition> getDisplayConditions() {
        return mDisplayConditions;
    }
}
