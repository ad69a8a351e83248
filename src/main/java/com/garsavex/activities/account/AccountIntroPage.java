/*
 * Describes one intro slide of the signed-out account screen by four resource ids, each read at
 * the slide's position from one of four parallel typed arrays. The getters return these ids, which
 * do not change after construction.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.garsavex.R;

/**
 * A slide of the signed out account screen. The slides are defined by position in the
 * account_intro_slide_* arrays.
 */
public final class AccountIntroPage {

    private final int mColorResId;
    private final int mTitleResId;
    private final int mIconResId;
    private final int mMessageResId;

    /**
     * Private, so pages are built only through newInstance.
     */
    private AccountIntroPage(final int colorResId, final int titleResId, final int iconResId, final int messageResId) {
        mColorResId = colorResId;
        mTitleResId = titleResId;
        mIconResId = iconResId;
        mMessageResId = messageResId;
    }

    /**
     * @param pagePosition the number of the slide, starting at 1
     */
    public static AccountIntroPage newInstance(final int pagePosition, final Context context) {
        final Resources resources = context.getResources();
        // The four lookups use the same position, so the colour, title, icon and message arrays
        // must keep their entries in the same order, one entry per slide.
        return new AccountIntroPage(
                getResourceId(resources, R.array.account_intro_slide_colors, pagePosition),
                getResourceId(resources, R.array.account_intro_slide_titles, pagePosition),
                getResourceId(resources, R.array.account_intro_slide_icons, pagePosition),
                getResourceId(resources, R.array.account_intro_slide_messages, pagePosition));
    }

    private static int getResourceId(final Resources resources, final int arrayResId, final int pagePosition) {
        final TypedArray array = resources.obtainTypedArray(arrayResId);
        try {
            // Positions start at 1, so position 1 reads index 0 and position 4 reads index 3. An
            // entry without a resource id gives 0.
            return array.getResourceId(pagePosition - 1, 0);
        } finally {
            // The typed array is recycled in finally, after the id has been read, also when
            // reading it throws.
            array.recycle();
        }
    }

    public int getColorResId() {
        return mColorResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }
}
