package com.garsavex.view;

import android.view.View;
import android.widget.AbsListView;

/**
 * Reports the vertical scrolling of a ListView or GridView, with the same signs as
 * {@link RecyclerViewScrollDetector}: the delta is positive when the content moves down and the
 * accumulated delta is the sum of all deltas.
 */
public class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    public interface AbsListViewScrollListener {
        void onScroll(AbsListView absListView, float scrollDelta, float accumulatedScrollDelta);
    }

    private final AbsListViewScrollListener mListener;

    private int mLastFirstVisibleItem = -1;
    private int mLastFirstVisibleItemTop;
    private int mLastFirstVisibleItemHeight;
    private float mAccumulatedScrollDelta;

    public AbsListViewScrollDetector(AbsListViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final View firstChild = view.getChildAt(0);
        if (firstChild == null) {
            return;
        }
        final int top = firstChild.getTop();
        final int height = firstChild.getHeight();
        if (mLastFirstVisibleItem >= 0) {
            float scrollDelta;
            if (firstVisibleItem == mLastFirstVisibleItem) {
                scrollDelta = top - mLastFirstVisibleItemTop;
            } else if (firstVisibleItem > mLastFirstVisibleItem) {
                // The previous first item scrolled out at the top.
                scrollDelta = top - (mLastFirstVisibleItemTop + mLastFirstVisibleItemHeight);
            } else {
                // A new item scrolled in at the top.
                scrollDelta = (top + height) - mLastFirstVisibleItemTop;
            }
            if (scrollDelta != 0) {
                mAccumulatedScrollDelta += scrollDelta;
                mListener.onScroll(view, scrollDelta, mAccumulatedScrollDelta);
            }
        }
        mLastFirstVisibleItem = firstVisibleItem;
        mLastFirstVisibleItemTop = top;
        mLastFirstVisibleItemHeight = height;
    }
}
