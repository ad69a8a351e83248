/*
 * Makes every tap toggle the checked state and reports only real changes of that state to one
 * listener.
 */
package com.garsavex.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

/**
 * CheckedTextView that toggles its checked state when tapped and reports each change.
 */
public class ClickableCheckedTextView extends AppCompatCheckedTextView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ClickableCheckedTextView view, boolean isChecked);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public ClickableCheckedTextView(Context context) {
        super(context);
        // Each constructor makes the view clickable, so a tap reaches performClick even without a
        // click listener.
        setClickable(true);
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        // Toggling before super means click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Compared before super changes the state: setting the current value again, such as
        // setChecked(true) when already checked, calls no listener.
        final boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }
}
