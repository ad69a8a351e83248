package com.garsavex.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the vertical scrolling of a target view (e.g. a ScrollView) through its view tree. The
 * delta is positive when the content moves down, as in {@link RecyclerViewScrollDetector}; the
 * accumulated value is the target's current scroll position ({@link View#getScrollY()}).
 */
public class ViewTreeScrollDetector implements ViewTreeObserver.OnScrollChangedListener {

    public interface ViewTreeScrollListener {
        void onScrollChanged(View targetView, float scrollDelta, float accumulatedScrollDelta);
    }

    private final ViewTreeScrollListener mListener;

    private View mTargetView;
    private int mLastScrollY;

    public ViewTreeScrollDetector(ViewTreeScrollListener listener) {
        mListener = listener;
    }

    /**
     * Starts listening to the scrolling of the given view, replacing any previous target.
     */
    public void setTargetView(View targetView) {
        removeFromViewTreeObserver();
        mTargetView = targetView;
        if (mTargetView != null) {
            mLastScrollY = mTargetView.getScrollY();
            mTargetView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    /**
     * Stops listening; a registration the caller added itself then reports nothing either.
     */
    public void removeFromViewTreeObserver() {
        if (mTargetView != null) {
            final ViewTreeObserver observer = mTargetView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(this);
            }
            mTargetView = null;
        }
    }

    /**
     * Unchanged scroll positions are not reported, so a second registration on the same view tree
     * reports nothing twice.
     */
    @Override
    public void onScrollChanged() {
        if (mTargetView == null) {
            return;
        }
        final int scrollY = mTargetView.getScrollY();
        if (scrollY != mLastScrollY) {
            final float scrollDelta = mLastScrollY - scrollY;
            mLastScrollY = scrollY;
            mListener.onScrollChanged(mTargetView, scrollDelta, scrollY);
        }
    }
}
