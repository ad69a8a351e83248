// Stand-in for MaterialRangeBar's RangeBar (com.appyvet.materialrangebar, not served), shaped to the app's Kotlin call sites: a slider with two pins on evenly spaced ticks.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two pins on evenly spaced ticks, drawn with plain lines and circles. The ticks are
 * counted from tickStart, tickEnd and tickInterval. Touch moves the pins by index, and their
 * values are read back as text. Setters redraw through invalidate, and the tick setters put the
 * pins back on the first and last tick.
 */
public class RangeBar extends View {
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private boolean drawTicks = true;
    private int selectorColor = 0xFF0099CC;
    private int connectingLineColor = 0xFF0099CC;
    private int pinColor = 0xFF0099CC;

    private int leftIndex;
    private int rightIndex;

    private PinTextFormatter pinTextFormatter;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener onRangeBarChangeListener;

    /** The pin being dragged: -1 none, 0 left, 1 right. */
    private int draggedPin = -1;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only View sees attrs here, so range bar attributes set in XML, such as the tick start or the
     * colours, have no effect, unlike the library, which reads them.
     */
    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        density = getResources().getDisplayMetrics().density;
        rightIndex = getTickCount() - 1;
    }

    //== Ticks: from tickStart in steps of tickInterval; the last one reaches or passes tickEnd.
    //== Changing them puts the pins back on the first and the last tick.

    public float getTickStart() {
        return tickStart;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public float getTickInterval() {
        return tickInterval;
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    private int getTickCount() {
        if (tickInterval <= 0 || tickEnd <= tickStart) {
            return 1;
        }

        // The small margin keeps a float quotient such as 10.000001 at 10 steps.
        return (int) Math.ceil((tickEnd - tickStart) / tickInterval - 1e-4) + 1;
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
        invalidate();
    }

    //== Colours

    public int getSelectorColor() {
        return selectorColor;
    }

    public void setSelectorColor(int selectorColor) {
        this.selectorColor = selectorColor;
        invalidate();
    }

    public int getConnectingLineColor() {
        return connectingLineColor;
    }

    public void setConnectingLineColor(int connectingLineColor) {
        this.connectingLineColor = connectingLineColor;
        invalidate();
    }

    public int getPinColor() {
        return pinColor;
    }

    public void setPinColor(int pinColor) {
        this.pinColor = pinColor;
        invalidate();
    }

    //== Pin texts: the tick value through the formatter, then the pin text formatter

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setPinTextFormatter(PinTextFormatter pinTextFormatter) {
        this.pinTextFormatter = pinTextFormatter;
        invalidate();
    }

    private String getTickValue(int index) {
        float value = tickStart + index * tickInterval;

        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    private String getPinText(int index) {
        String text = getTickValue(index);

        if (formatter != null) {
            text = formatter.format(text);
        }

        return pinTextFormatter != null ? pinTextFormatter.getText(text) : text;
    }

    //== Pins

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** Puts the pins on the ticks nearest the values. The listener is not called: it hears the user's moves only. */
    public void setRangePinsByValue(long leftPinValue, long rightPinValue) {
        int left = toIndex(leftPinValue);
        int right = toIndex(rightPinValue);

        leftIndex = Math.min(left, right);
        rightIndex = Math.max(left, right);
        invalidate();
    }

    private int toIndex(float value) {
        int index = tickInterval > 0 ? Math.round((value - tickStart) / tickInterval) : 0;

        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener onRangeBarChangeListener) {
        this.onRangeBarChangeListener = onRangeBarChangeListener;
    }

    //== Touch: the pin nearest the touch follows the finger from tick to tick

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();

                draggedPin = Math.abs(x - getTickX(leftIndex)) < Math.abs(x - getTickX(rightIndex))
                        || (leftIndex == rightIndex && x < getTickX(leftIndex)) ? 0 : 1;

                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                movePin(x);

                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(event.getX());

                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPin = -1;

                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void movePin(float x) {
        if (draggedPin == -1) {
            return;
        }

        int count = getTickCount();
        float barWidth = getBarRight() - getBarLeft();
        int index = count > 1 && barWidth > 0 ? Math.round((x - getBarLeft()) / barWidth * (count - 1)) : 0;

        index = Math.max(0, Math.min(count - 1, index));

        int newLeft = draggedPin == 0 ? Math.min(index, rightIndex) : leftIndex;
        int newRight = draggedPin == 1 ? Math.max(index, leftIndex) : rightIndex;

        if (newLeft != leftIndex || newRight != rightIndex) {
            leftIndex = newLeft;
            rightIndex = newRight;
            invalidate();

            if (onRangeBarChangeListener != null) {
                onRangeBarChangeListener.onRangeChangeListener(this, leftIndex, rightIndex, getTickValue(leftIndex), getTickValue(rightIndex));
            }
        }
    }

    //== Drawing

    private float getBarLeft() {
        return getPaddingLeft() + 16 * density;
    }

    private float getBarRight() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float getBarY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.65f;
    }

    private float getTickX(int index) {
        int count = getTickCount();

        return count > 1 ? getBarLeft() + (getBarRight() - getBarLeft()) * index / (count - 1) : getBarLeft();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + 64 * density);

        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float barY = getBarY();
        float leftX = getTickX(leftIndex);
        float rightX = getTickX(rightIndex);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(getBarLeft(), barY, getBarRight(), barY, paint);

        if (drawTicks) {
            paint.setStyle(Paint.Style.FILL);

            for (int i = 0, count = getTickCount(); i < count; i++) {
                canvas.drawCircle(getTickX(i), barY, 2 * density, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(connectingLineColor);
        canvas.drawLine(leftX, barY, rightX, barY, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectorColor);
        // Pins are plain circles with their text drawn above them, where the library draws a pin
        // shape holding the value.
        canvas.drawCircle(leftX, barY, 8 * density, paint);
        canvas.drawCircle(rightX, barY, 8 * density, paint);

        paint.setColor(pinColor);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getPinText(leftIndex), leftX, barY - 16 * density, paint);
        canvas.drawText(getPinText(rightIndex), rightX, barY - 16 * density, paint);
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }
}
