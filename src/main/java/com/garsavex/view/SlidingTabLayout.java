/*
 * Keeps a horizontally scrolling row of tabs in step with a ViewPager. setViewPager moves one
 * internal page-change listener onto the pager and builds one tab per adapter page, and each tab's
 * click sets the pager's current item. As the pager moves, the internal listener passes position
 * and fraction to the inner strip, which redraws its indicator between two tabs, scrolls the bar
 * to keep the tab in view, and then forwards each callback to the optional outside listener. The
 * custom tab view and even distribution are read only while tabs are built, so they apply from the
 * next setViewPager call.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal tab bar for a {@link ViewPager}: one tab per page titled by
 * {@link PagerAdapter#getPageTitle(int)}, an indicator under the selected tab that follows the
 * swipe, and a tap on a tab selects its page. Page changes of the pager are forwarded to the
 * listener set with {@link #setOnPageChangeListener(ViewPager.OnPageChangeListener)}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * In density-independent pixels; the constructor converts it once into mTitleOffset, the gap
     * left before the selected tab when the bar scrolls.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    /**
     * Used only for default tabs; custom tab layouts keep their own padding and text size.
     */
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * The only child of this scroll view, so its width sets the scroll range.
     */
    private final SlidingTabStrip mTabStrip;
    /**
     * Pixel value, e.g. 24 dp at density 3.0 gives 72 px.
     */
    private final int mTitleOffset;

    /**
     * 0 means no custom layout, so populateTabStrip builds default TextView tabs.
     */
    private int mTabViewLayoutId;
    /**
     * Looked up inside each inflated tab; when absent, the title is set only if the tab root is
     * itself a TextView.
     */
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * One instance for the lifetime of the bar, so setViewPager can remove exactly this listener
     * from the previous pager.
     */
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the whole width when its tabs are narrower than the bar.
        setFillViewport(true);
        // The cast truncates, e.g. density 1.5 gives 36 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new SlidingTabStrip(context);
        // With setFillViewport, MATCH_PARENT lets evenly distributed tabs share the visible width.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Tabs are inflated from the given layout, and their titles go into the TextView with the
     * given id.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Colors of the selection indicator, one per tab position, repeating when fewer are given.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // The strip ignores null or empty arrays and otherwise redraws at once, so no rebuild is
        // needed.
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * All tabs get the same width when true.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs for the pager's pages. Calling it again rebuilds them, e.g. after the page
     * titles changed.
     */
    public void setViewPager(ViewPager viewPager) {
        // Cleared before anything else, so passing null leaves an empty bar with no pager
        // attached.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            // Removing first means passing the same pager again does not register the listener
            // twice.
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            // Must come after mViewPager is assigned, since populateTabStrip reads the pager's
            // adapter and current item.
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // Same padding on all four sides, e.g. 16 dp at density 2.0 gives 32 px.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        // Without an adapter no tabs are built and the strip's indicator position is left as it
        // was.
        if (adapter == null) {
            return;
        }
        final int currentItem = mViewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (mTabViewLayoutId != 0) {
                // Passing the strip as parent with attach false gives the inflated root the
                // strip's layout params; addView below attaches it.
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            // Lets a custom layout whose root is a TextView work without a matching id.
            if (tabTitleView == null && tabView instanceof TextView) {
                tabTitleView = (TextView) tabView;
            }

            if (mDistributeEvenly) {
                // Zero width with weight 1 splits the strip equally, e.g. three tabs in a 900 px
                // bar get 300 px each.
                tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }

            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            // A final copy of the loop index, so each click listener keeps its own page number.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going through the pager makes its callbacks update the indicator, selection
                    // and scroll, so the click needs no direct UI work.
                    mViewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == currentItem);
            mTabStrip.addView(tabView);
        }
        // Places the indicator fully under the current tab before any page scroll is reported.
        mTabStrip.onViewPagerPageChanged(currentItem, 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Repeated on attach so the bar shows the pager's current tab when it becomes visible.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset here is in pixels, not the 0 to 1 fraction the pager reports.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Positions with no tab, such as after an empty rebuild, leave the scroll unchanged.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // E.g. tab 2 with left 400 and offset 60 gives 460, and subtracting a 72 px title
            // offset gives 388.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest keeps its exact left edge, so the bar scrolls fully to the
            // start.
            if (tabIndex > 0 || positionOffset > 0) {
                // Leaves part of the previous tab visible.
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private void setSelectedTab(int position) {
        // Exactly one tab ends up selected, or none if the position has no tab.
        for (int i = 0, count = mTabStrip.getChildCount(); i < count; i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which equals ViewPager.SCROLL_STATE_IDLE, so a selection before any scroll
         * counts as idle.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount != 0 && position >= 0 && position < tabStripChildCount) {
                // The strip gets the raw fraction and interpolates the indicator towards the next
                // tab itself.
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                // Turns the fraction into pixels of the current tab, e.g. 0.5 of a 200 px tab
                // gives 100 px.
                int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
                scrollToTab(position, extraOffset);
            }
            if (mViewPagerPageChangeListener != null) {
                // Forwarded even when the position has no tab.
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell a swipe from a jump.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the indicator smoothly; moving
            // it here too would make it jump ahead.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Selected without a swipe (e.g. a tab tap): move the indicator at once.
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection state is updated in every scroll state.
            setSelectedTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Row of tabs that draws the selection indicator under the selected tab, blending towards the
     * next tab while the pager is swiped.
     */
    private static class SlidingTabStrip extends LinearLayout {

        /**
         * Converted in the constructor, e.g. 3 dp at density 2.0 gives 6 px.
         */
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

        private final int mSelectedIndicatorThickness;
        /**
         * Reused for every draw, with only its color changed.
         */
        private final Paint mSelectedIndicatorPaint = new Paint();
        /**
         * White until setSelectedIndicatorColors gives a non-empty array.
         */
        private int[] mIndicatorColors = new int[]{Color.WHITE};

        /**
         * Index of the tab the indicator starts from; the tab to its right is the blend target.
         */
        private int mSelectedPosition;
        /**
         * Fraction from 0 to 1 of the way towards the next tab.
         */
        private float mSelectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            // A LinearLayout does not draw itself by default, so without this onDraw would never
            // run.
            setWillNotDraw(false);
            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void setSelectedIndicatorColors(int... colors) {
            if (colors != null && colors.length > 0) {
                // The array is kept as passed, not copied.
                mIndicatorColors = colors;
                invalidate();
            }
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            // Not range-checked here; onDraw skips drawing when the position has no tab.
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int childCount = getChildCount();
            if (childCount == 0 || mSelectedPosition >= childCount) {
                return;
            }
            final int height = getHeight();
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = getIndicatorColor(mSelectedPosition);

            // The last tab has no right neighbour, so any offset there leaves the indicator under
            // it.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                int nextColor = getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is weighted by the offset, e.g. 0.25 gives a quarter of the next
                    // color.
                    color = blendColors(nextColor, color, mSelectionOffset);
                }
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear interpolation of the edges, e.g. offset 0.25 from left 0 to next left 200
                // gives 50.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }

            mSelectedIndicatorPaint.setColor(color);
            // Fills the bottom mSelectedIndicatorThickness pixels of the strip between the
            // interpolated edges.
            canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
        }

        private int getIndicatorColor(int position) {
            // Colors repeat by position, e.g. with two colors tab 3 uses index 1.
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        /**
         * Blends two colors: ratio 1 gives color1, 0 gives color2.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRatio = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            // Alpha is dropped and each channel is truncated, e.g. 255 and 0 at ratio 0.5 give
            // 127.
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
