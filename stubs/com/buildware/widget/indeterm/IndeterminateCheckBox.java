// Stand-in for sevar83's indeterminate-checkbox (com.buildware.widget.indeterm, not served): a check box with a third, indeterminate state (shown as checked at half opacity).
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class IndeterminateCheckBox extends CheckBox {
    private boolean indeterminate;

    public IndeterminateCheckBox(Context context) {
        super(context);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** True checked, false unchecked, null indeterminate. */
    public void setState(Boolean state) {
        setChecked(state == null || state);

        indeterminate = state == null;
        setAlpha(indeterminate ? 0.5f : 1f);
    }

    /** Checking or unchecking, by the user too, leaves the indeterminate state. */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        if (indeterminate) {
            indeterminate = false;
            setAlpha(1f);
        }
    }
}
