package com.garsavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

/**
 * The width and height must have a ratio based on proportions. Plus, it will maximize
 * the size, so the dimensions of the layout will be big as possible based on the space available in the parent of
 * this layout; without modifying the relative ratio of height and width.
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

    private float mWidthAspect;
    private float mHeightAspect;

    /**
     * Constructor used when this class is used via instantiation.
     *
     * @param context Context
     */
    private AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Constructor used when this class is used via instantiation.
     *
     * @param widthProportion  Proportion for the width of the layout
     * @param heightProportion Proportion for the height of the layout
     * @param context          Context
     */
    public AspectRatioRelativeLayout(Context context, float widthProportion, float heightProportion) {
        this(context);
        applyAspectRatio(widthProportion, heightProportion);
    }

    /**
     * Constructor used when this class is used via layout inflating.
     *
     * @param context Context
     * @param attrs   Set of attributes for this view
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAspectRatio(attrs);
    }

    /**
     * Constructor used when this class is used via layout inflating.
     *
     * @param context  Context
     * @param attrs    Set of attributes for this view
     * @param defStyle Extra styling attributes
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAspectRatio(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The aspects stay 0 unless set by XML or the constructor. Any non-positive value falls
        // back to plain RelativeLayout measuring, which also keeps the ratio below from dividing
        // by zero.
        if (mWidthAspect <= 0 || mHeightAspect <= 0) {
            TwLog.w(getClass().getSimpleName(),
                    "Aspect ratio not configured, or configured incorrectly. Width aspect is " + mWidthAspect + " and height aspect is " + mHeightAspect + ".\n" +
                            "Ignoring aspect ratio and falling back to standard RelativeLayout behavior.");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height;
        int width;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // If both sizes are positive, the width drives the ratio when the derived height fits,
        // otherwise the height does. If not, the non-zero one does. Example: 1080 wide, 1920 high
        // and aspect 16:9 gives width 1080 and height 1080 * 9 / 16 = 607.
        boolean widthDriven = widthSize > 0 && heightSize > 0 ? widthSize * mHeightAspect / mWidthAspect <= heightSize : widthSize >= heightSize;
        float aspectSize = widthDriven ? widthSize : heightSize;
        // When the width-derived height fits exactly, this width branch wins.
        if (widthDriven) {
            width = widthSize;
            height = (int) (aspectSize * mHeightAspect / mWidthAspect);
        } else {
            height = heightSize;
            width = (int) (aspectSize * mWidthAspect / mHeightAspect);
        }
        // Both specs are forced to EXACTLY, so children are measured against the computed box
        // whatever mode the parent passed.
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }

    protected void applyAspectRatio(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout, 0,
                0);
        // Width is read from styleable index 1 and height from index 0. Keep these indexes in step
        // with the attribute order. A missing attribute yields 0, which triggers the fallback in
        // onMeasure.
        mWidthAspect = a.getFloat(1, 0);
        mHeightAspect = a.getFloat(0, 0);
        a.recycle();
    }

    /**
     * Only stores the values. They take effect at the next measure pass.
     */
    public void applyAspectRatio(float widthRatio, float heightRatio) {
        mWidthAspect = widthRatio;
        mHeightAspect = heightRatio;
    }
}
