package com.garsavex.view;

import android.support.v7.widget.RecyclerView;

/**
 * Reports the vertical scrolling of a RecyclerView. The delta is positive when the content moves
 * down (the user scrolls up) and negative when it moves up; the accumulated delta is the sum of
 * all deltas since the detector was attached, so it is 0 at the top and negative below.
 */
public class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

    public interface RecyclerViewScrollListener {
        void onScroll(RecyclerView recyclerView, float scrollDelta, float accumulatedScrollDelta);
    }

    private final RecyclerViewScrollListener mListener;

    private float mAccumulatedScrollDelta;

    public RecyclerViewScrollDetector(RecyclerViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        final float scrollDelta = -dy;
        mAccumulatedScrollDelta += scrollDelta;
        mListener.onScroll(recyclerView, scrollDelta, mAccumulatedScrollDelta);
    }
}
