// Stand-in for Google's FlexboxLayoutManager (com.google.android.flexbox; only the AndroidX build is served): lays the items out in rows, left to right, wrapping onto a new row when one is full, and scrolls vertically.
package com.google.android.flexbox;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the items out in rows, left to right, wrapping to a new row when one is full, as the
 * library does by default for this constructor. Each item keeps its measured size, and no grow,
 * shrink or alignment is applied. onLayoutChildren records every item's frame in content
 * coordinates. fill and the scroll methods then attach only the items that are in view, shifted by
 * the scroll offset.
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    /** Each item's place, in content coordinates (before scrolling), from the last layout pass. */
    private final List<Rect> itemFrames = new ArrayList<>();
    private int contentHeight;
    private int scrollOffset;

    public FlexboxLayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        itemFrames.clear();

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int rowTop = getPaddingTop();
        int rowHeight = 0;

        // Every item is measured once per layout pass to find its row.
        for (int position = 0, count = state.getItemCount(); position < count; position++) {
            View view = recycler.getViewForPosition(position);

            addView(view);
            measureChildWithMargins(view, 0, 0);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int width = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
            int height = getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;

            if (x > left && x + width > right) {
                x = left;
                rowTop += rowHeight;
                rowHeight = 0;
            }

            itemFrames.add(new Rect(x, rowTop, x + width, rowTop + height));
            x += width;
            rowHeight = Math.max(rowHeight, height);

            detachAndScrapView(view, recycler);
        }

        contentHeight = rowTop + rowHeight + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));

        fill(recycler);
    }

    /** Attaches the items that are in view, at their places less the scroll offset; the rest go back to the recycler. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);

        int top = scrollOffset;
        int bottom = scrollOffset + getHeight();

        for (int position = 0; position < itemFrames.size(); position++) {
            Rect frame = itemFrames.get(position);

            if (frame.bottom <= top || frame.top >= bottom) {
                continue;
            }

            View view = recycler.getViewForPosition(position);

            addView(view);
            measureChildWithMargins(view, 0, 0);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

            layoutDecoratedWithMargins(view, frame.left, frame.top - scrollOffset,
                    frame.left + getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin,
                    frame.top - scrollOffset + getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin);
        }

        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int newOffset = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int scrolled = newOffset - scrollOffset;

        if (scrolled != 0) {
            scrollOffset = newOffset;
            fill(recycler);
        }

        return scrolled;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position >= 0 && position < itemFrames.size()) {
            scrollOffset = itemFrames.get(position).top;
            requestLayout();
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }
}
