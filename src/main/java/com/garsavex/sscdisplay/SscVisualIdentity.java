package com.garsavex.sscdisplay;

import com.garsavex.R;

/**
 * The colours and icon of a chapter card, as read from the chapter colour schema by
 * {@link SscVisualIdentityManager}. A colour of -1 (which is also white) means none is set; an
 * icon of {@link R.drawable#empty} means the identity has no icon.
 */
public class SscVisualIdentity {

    private final int mChapterId;
    private final int mIconId;
    private final String mName;
    private final int mFrontColor;
    private final int mBackColor;
    private final int mIconResId;

    public SscVisualIdentity(int chapterId, int iconId, String name, int frontColor, int backColor, int iconResId) {
        mChapterId = chapterId;
        mIconId = iconId;
        mName = name;
        mFrontColor = frontColor;
        mBackColor = backColor;
        mIconResId = iconResId;
    }

    /**
     * @return the chapter id the identity is for, or -1 when it is only for an icon id.
     */
    public int getChapterId() {
        return mChapterId;
    }

    /**
     * @return the icon id the identity is for, or -1 when it is only for a chapter id.
     */
    public int getIconId() {
        return mIconId;
    }

    public String getName() {
        return mName;
    }

    public int getFrontColor() {
        return mFrontColor;
    }

    public int getBackColor() {
        return mBackColor;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public boolean hasFrontColor() {
        return mFrontColor != -1;
    }

    public boolean hasBackColor() {
        return mBackColor != -1;
    }

    public boolean hasIcon() {
        return mIconResId != R.drawable.empty;
    }
}
