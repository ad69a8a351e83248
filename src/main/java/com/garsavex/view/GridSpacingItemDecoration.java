/*
 * Gives each grid item offsets so that gaps between columns, and between rows, equal the spacing.
 * The span lookup is taken from the layout manager on the first getItemOffsets call and reused
 * after that. Items that fill a whole row follow their own rules; other items are spaced by
 * column, with isInFirstRow or the span group deciding the top gap.
 */
package com.garsavex.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.helpers.TwLog;

/**
 * GridSpacingItemDecoration for use in RecyclerView to set even spacing in the 'GridLayoutManager'.
 */
@SuppressWarnings("SameParameterValue")
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only VERTICAL is compared against, so any other orientation value behaves like HORIZONTAL.
     */
    public static final int VERTICAL   = 1;
    public static final int HORIZONTAL = 1 << 1;

    private int     spanCount;
    private int     spacing;
    private boolean includeEdges;
    private boolean isVertical;
    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    /**
     * Note this will default to spacing the vertical direction.
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges) {
        this(spanCount, spacing, includeEdges, VERTICAL);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges, int spacingOrientation) {
        this.spanCount = spanCount;
        this.spacing       = spacing;
        this.includeEdges  = includeEdges;
        this.isVertical    = spacingOrientation == VERTICAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Cached on first use; a layout manager that is not a GridLayoutManager gets a lookup that
        // gives every item one span.
        if (mSpanSizeLookup == null) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            mSpanSizeLookup = layoutManager instanceof GridLayoutManager
                              ? ((GridLayoutManager) layoutManager).getSpanSizeLookup()
                              : new ListSpanSizeLookup(spanCount);
        }

        int position    = parent.getChildAdapterPosition(view); // item position
        // A view being removed has no adapter position, so it gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            TwLog.w(getClass(), "The item is no longer in the adapter.");
            return;
        }

        int spanSize = mSpanSizeLookup.getSpanSize(position);
        // An item whose span equals spanCount fills its row, so the column arithmetic does not
        // apply to it.
        if (spanSize == spanCount) {
            // Item takes a full row.
            if (includeEdges) {
                outRect.left   = spacing;
                outRect.right  = (isVertical || position == parent.getAdapter().getItemCount() - 1) ? spacing : 0;
                outRect.top    = (!isVertical || isInFirstRow(position)) ? spacing : 0;
                outRect.bottom = spacing;
            } else {
                outRect.left   = (isVertical || position == 0) ? 0 : spacing;
                outRect.right  = 0;
                outRect.top    = (!isVertical || position == 0) ? 0 : spacing;
                outRect.bottom = 0;
            }
        } else {
            int column = mSpanSizeLookup.getSpanIndex(position, spanCount);

            if (includeEdges) {
                // With edges, spacing 30 and 3 columns give left/right of 30/10, 20/20 and 10/30,
                // so each inner gap is 10 + 20 = 30 and both outer edges get 30.
                outRect.left = spacing - spacing * column / spanCount;
                outRect.right = spacing * (column + 1) / spanCount;

                outRect.top    = isInFirstRow(position) ? spacing : 0;
                outRect.bottom = spacing;
            } else {
                // Without edges, the same numbers give 0/20, 10/10 and 20/0, which keeps inner
                // gaps at 30 and outer edges at 0.
                outRect.left = spacing * column / spanCount;
                outRect.right  = spacing - spacing * (column + 1) / spanCount;
                // Only rows after the first get a top gap here.
                int spanGroup = mSpanSizeLookup.getSpanGroupIndex(position, spanCount);
                if (spanGroup > 0) {
                    outRect.top = spacing;
                }
            }

        }
    }

    /**
     * True while the spans of all earlier items do not yet fill a row. With 3 columns and one span
     * each, positions 0-2 are in the first row and position 3 is not.
     */
    private boolean isInFirstRow(int position) {
        int spanUsed = 0;
        for (int i = 0; i < position; i++) {
            spanUsed += mSpanSizeLookup.getSpanSize(i);
            if (spanUsed >= spanCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every item takes one span, so positions fill the columns left to right in order.
     */
    private static class ListSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        final int spanCount;

        private ListSpanSizeLookup(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }
}
