/*
 * Shows a tutorial only when the tracker allows it, then records that showing. The overlay is a
 * full-window view added to the activity's decor view and removed again on dismiss. The returned
 * ViewTutorialOverlay holds that decor view while showing, and a null window reference is what
 * marks it as not showing. HighlightFrameLayout paints the tinted background with the hole, and
 * the message column goes to the top or bottom, away from the target.
 */
package com.garsavex.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a tutorial as a view laid over the activity's window: the background colour covers the
 * screen except a circle around the target view, with the message and a dismiss button on the
 * side of the screen away from the target. The overlay takes all taps, so the screen below cannot
 * be used while it shows.
 */
class ViewTutorialOverlayProvider implements TutorialOverlayProvider {

    /**
     * The overlay lets the screen show through a little.
     */
    private static final int BACKGROUND_ALPHA = 0xE6;
    /**
     * Padding of the message column on each side; the dismiss button uses it sideways and half of
     * it vertically.
     */
    private static final int PADDING_DP = 24;
    private static final int HIGHLIGHT_MARGIN_DP = 8;

    private final TutorialDisplayCountTracker mTracker;

    ViewTutorialOverlayProvider(TutorialDisplayCountTracker tracker) {
        mTracker = tracker;
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View target, Activity activity, int backgroundColor, int messageTextColor,
                                               int dismissButtonTextColor, int highlightRadius, TutorialOverlayListener listener) {
        // Created even when the tutorial is not allowed, so callers always get an object; never
        // shown, its isShowing stays false and dismiss returns false.
        ViewTutorialOverlay overlay = new ViewTutorialOverlay(tutorial, listener);
        if (mTracker.shouldDisplay(tutorial)) {
            overlay.show(activity, target, backgroundColor, messageTextColor, dismissButtonTextColor, highlightRadius);
            // Counted only after a real show, so the total count and each condition's own count
            // rise once per display.
            mTracker.onDisplayed(tutorial);
        }
        return overlay;
    }

    @Override
    public TutorialDisplayCountTracker getTutorialDisplayCountTracker() {
        return mTracker;
    }

    /**
     * Converts density-independent pixels to pixels and truncates the fraction: 24 dp at density
     * 1.5 gives 36 px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static final class ViewTutorialOverlay implements TutorialOverlay {

        private final Tutorial mTutorial;
        /**
         * Not final because destroy clears it, after which a user dismissal no longer reaches the
         * listener.
         */
        private TutorialOverlayListener mListener;
        private ViewGroup mWindowView;
        private View mOverlayView;

        ViewTutorialOverlay(Tutorial tutorial, TutorialOverlayListener listener) {
            mTutorial = tutorial;
            mListener = listener;
        }

        /**
         * Reads the target's size and position at call time, so the target must already be laid
         * out; otherwise its width and height are 0 and the circle sits at its corner.
         */
        void show(Activity activity, View target, int backgroundColor, int messageTextColor, int dismissButtonTextColor, int highlightRadius) {
            int[] targetLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            // The centre is in window coordinates, the same space as the decor view the overlay
            // fills, so the circle lands on the target.
            float centerX = targetLocation[0] + target.getWidth() / 2f;
            float centerY = targetLocation[1] + target.getHeight() / 2f;
            // Without a given radius it is half the larger side plus HIGHLIGHT_MARGIN_DP: a 100 by
            // 60 px target at density 2 gets 50 + 16 = 66 px.
            float radius = highlightRadius > 0 ? highlightRadius
                    : Math.max(target.getWidth(), target.getHeight()) / 2f + dpToPx(activity, HIGHLIGHT_MARGIN_DP);

            FrameLayout overlayView = new HighlightFrameLayout(activity, backgroundColor, centerX, centerY, radius);
            // Clickable so the overlay takes every tap, even when tapping anywhere does not
            // dismiss it.
            overlayView.setClickable(true);
            overlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTutorial.isDismissOnTapAnywhere()) {
                        dismissByUser();
                    }
                }
            });

            int padding = dpToPx(activity, PADDING_DP);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            content.setPadding(padding, padding, padding, padding);

            TextView message = new TextView(activity);
            message.setText(mTutorial.getMessageResId());
            message.setTextColor(messageTextColor);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            message.setGravity(Gravity.CENTER);
            content.addView(message);

            TextView dismissButton = new TextView(activity);
            dismissButton.setText(mTutorial.getDismissButtonLabelResId());
            dismissButton.setTextColor(dismissButtonTextColor);
            dismissButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dismissButton.setAllCaps(true);
            dismissButton.setPadding(padding, padding / 2, padding, padding / 2);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissByUser();
                }
            });
            content.addView(dismissButton);

            // The text goes to the half of the screen the target is not in.
            ViewGroup windowView = (ViewGroup) activity.getWindow().getDecorView();
            // A target centred at y 300 in a 1920 px high window lies in the upper half, so the
            // text is placed at the bottom.
            boolean targetInUpperHalf = centerY < windowView.getHeight() / 2f;
            overlayView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    targetInUpperHalf ? Gravity.BOTTOM : Gravity.TOP));

            windowView.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWindowView = windowView;
            mOverlayView = overlayView;
        }

        /**
         * Calls the listener only when this call actually removed the overlay, so a second tap
         * after dismissal stays silent.
         */
        private void dismissByUser() {
            TutorialOverlayListener listener = mListener;
            if (dismiss() && listener != null) {
                listener.onTutorialOverlayDismissed(mTutorial);
            }
        }

        @Override
        public boolean dismiss() {
            if (!isShowing()) {
                return false;
            }
            mWindowView.removeView(mOverlayView);
            // Only the window reference is dropped; the view is kept until destroy, and clearing
            // either makes isShowing false.
            mWindowView = null;
            return true;
        }

        @Override
        public boolean destroy() {
            dismiss();
            mOverlayView = null;
            mListener = null;
            return true;
        }

        @Override
        public boolean isShowing() {
            return mWindowView != null && mOverlayView != null;
        }
    }

    /**
     * Fills itself with the background colour, leaving a transparent circle.
     */
    private static final class HighlightFrameLayout extends FrameLayout {

        private final int mBackgroundColor;
        private final float mCenterX;
        private final float mCenterY;
        private final float mRadius;
        private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HighlightFrameLayout(Context context, int backgroundColor, float centerX, float centerY, float radius) {
            super(context);
            // Keeps the colour's red, green and blue but replaces its alpha with BACKGROUND_ALPHA,
            // so any input gets the same translucency.
            mBackgroundColor = Color.argb(BACKGROUND_ALPHA, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
            mCenterX = centerX;
            mCenterY = centerY;
            mRadius = radius;
            // CLEAR makes the pixels under the circle fully transparent instead of painting over
            // them.
            mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Clearing pixels needs an offscreen layer, or the circle would punch through the
            // whole window.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            // FrameLayout skips onDraw by default; without this neither the background nor the
            // hole would be drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fill first, then clear, because the circle can only cut into what is already drawn.
            canvas.drawColor(mBackgroundColor);
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mClearPaint);
        }
    }
}
