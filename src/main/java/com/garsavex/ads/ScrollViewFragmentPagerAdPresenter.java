package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Presentation logic for banner ads. It is {@link android.support.v4.view.ViewPager} aware.
 */
public class ScrollViewFragmentPagerAdPresenter extends BannerAdRotationPresenter {

    /*
     * The following fields are shared by the UI and background threads.
     */
    /**
     * The currently displayed scroll view. Note that updating this must be synchronized in order to prevent UI anomalies.
     */
    private volatile ScrollView mCurrentScrollView;

    /*
     * The following fields shall be accessed only on the UI thread.
     */
    /**
     * The scroll view's original bottom padding.
     */
    private int mOriginalScrollViewPaddingBottom;

    /**
     * The scroll view's rectangle, reused for performance reasons.
     */
    private Rect mScrollViewRect;
    /**
     * The last child of the scroll view's rectangle, reused for performance reasons.
     */
    private Rect mLastChildRect;

    /**
     * The current ad's view height.
     */
    private int mCurrentAdHeight;

    /**
     * The pager must be non-null and use a non-empty FragmentPagerAdapter or
     * FragmentStatePagerAdapter whose item 0 is an AbstractFragment, otherwise
     * IllegalArgumentException. Only item 0 is checked here.
     */
    public ScrollViewFragmentPagerAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter, ViewGroup bannerAdContainer, final ViewPager viewPager, boolean showAds,
            long adRotationIntervalMillis) {
        super(activity, guide,
                bannerAdContainer, showAds,
                true, adRotationIntervalMillis);

        if (viewPager == null) {
            throw new IllegalArgumentException("The pager must not be null!");
        }

        if (viewPager.getAdapter() == null) {
            throw new IllegalArgumentException("The pager adapter must not be null!");
        }

        final PagerAdapter adapter = viewPager.getAdapter();
        if (!(adapter instanceof FragmentPagerAdapter) && !(adapter instanceof FragmentStatePagerAdapter)) {
            throw new IllegalArgumentException("The pager adapter must be an instance of FragmentPagerAdapter or FragmentStatePagerAdapter!");
        }

        if (adapter.getCount() == 0) {
            throw new IllegalArgumentException("The pager adapter must not be empty!");
        }

        final Fragment fragment;
        if (adapter instanceof FragmentPagerAdapter) {
            fragment = ((FragmentPagerAdapter) adapter).getItem(0);
        } else {
            fragment = ((FragmentStatePagerAdapter) adapter).getItem(0);
        }

        if(!(fragment instanceof AbstractFragment)) {
            throw new IllegalArgumentException("The adapter items must be instances of AbstractFragment!");
        }

        mScrollViewRect = new Rect();
        mLastChildRect = new Rect();

        // Attach to the first displayed page once a layout pass has been done.
        ViewTreeObserver observer = viewPager.getViewTreeObserver();
        if (!observer.isAlive()) {
            TwLog.w(getClass(), "The ViewPager's ViewTreeObserver has been killed, can't attach to first page!");
        } else {
            // Runs once, because the listener removes itself on its first layout pass. If the
            // current page has no main scrollable view, nothing is attached until onPageSelected
            // is called.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Find the current displayed fragment's scroll view and base the presentation on it.
                    int currentItemIndex = viewPager.getCurrentItem();
                    final AbstractFragment currFragment;
                    if (adapter instanceof FragmentPagerAdapter) {
                        currFragment = (AbstractFragment) ((FragmentPagerAdapter) adapter).getItem(currentItemIndex);
                    } else {
                        currFragment = (AbstractFragment) ((FragmentStatePagerAdapter) adapter).getItem(currentItemIndex);
                    }
                    View scrollView = currFragment.getMainScrollableView();

                    // remove the listener since we don't need it anymore
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // If the scroll view is not null and a ScrollView, update the current banner ad position.
                    if (scrollView != null) {
                        if (!(scrollView instanceof ScrollView)) {
                            throw new IllegalArgumentException("The page fragments' main view must be an instance of ScrollView!");
                        }

                        onPageSelected((ScrollView) scrollView);
                    }
                }
            });
        }
    }

    @Override
    protected boolean animateAdShown(ViewGroup containerView) {
        boolean animated = false;

        // The measured height is also the extra bottom padding given to the scroll view, so an
        // unmeasured container adds no gap.
        mCurrentAdHeight = containerView.getMeasuredHeight();

        // start with the banner moved below its final position
        containerView.setTranslationY(mCurrentAdHeight);

        // updateScrollViewPosition reads the last child, so it needs a scroll view with at least
        // one child. Without one, false is returned and the banner stays translated out of view.
        if (mCurrentScrollView != null && mCurrentScrollView.getChildCount() != 0) {
            containerView.animate()
                    .translationY(0)
                    .setDuration(getShowAdAnimationDuration()).start();

            // ensure the banner does not hide the last element of the scroll view
            updateScrollViewPosition();

            animated = true;
        }

        return animated;
    }

    @Override
    protected boolean animateAdHidden(final ViewGroup containerView) {
        // Slides the banner down by its full height; the scroll view's padding is not touched
        // here.
        containerView.animate()
                .translationY(containerView.getMeasuredHeight())
                .setDuration(getHideAdAnimationDuration());

        // return true, because we have started animation
        return true;
    }

    @Override
    protected void resetViewChanges() {
        // Restores only the bottom padding captured in onPageSelected; the other sides keep their
        // current values.
        if (mCurrentScrollView != null) {
            mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(), mCurrentScrollView.getPaddingTop(), mCurrentScrollView.getPaddingRight(),
                    mOriginalScrollViewPaddingBottom);
        }
    }

    /**
     * Updates the {@link #mCurrentScrollView}'s position, so that the banner does not hide the last child. Must be UI thread safe!
     */
    private void updateScrollViewPosition() {
        // move scroll view's content above the banner ad (if needed)
        mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(), mCurrentScrollView.getPaddingTop(), mCurrentScrollView.getPaddingRight(),
                mOriginalScrollViewPaddingBottom + mCurrentAdHeight);

        // Requires a non-null mCurrentScrollView with a child. Both rects use global coordinates,
        // so their bottoms compare directly.
        mCurrentScrollView.getGlobalVisibleRect(mScrollViewRect);
        mCurrentScrollView.getChildAt(mCurrentScrollView.getChildCount() - 1).getGlobalVisibleRect(mLastChildRect);

        final int childDistanceFromBottom = mScrollViewRect.bottom - mLastChildRect.bottom;
        // Scrolls only when the last child ends inside the band the banner covers. E.g. view
        // bottom 1000, child bottom 960, ad height 150: distance 40, scroll by 190.
        if (childDistanceFromBottom > 0 && childDistanceFromBottom < mCurrentAdHeight) {
            mCurrentScrollView.smoothScrollBy(0, mCurrentAdHeight + childDistanceFromBottom);
        }
    }

    /**
     * Sets up the banner ad for the given scroll view. Must be thread-safe.
     *
     * @param currentScrollView the newly show scroll view
     */
    public synchronized void onPageSelected(ScrollView currentScrollView) {
        // A null current view marks the first attach, and rotation is restarted only then.
        final boolean isFirstPage = mCurrentScrollView == null;

        if (!isFirstPage) {
            // The old page loses its extra padding before the reference is replaced, or it would
            // keep the banner gap.
            resetViewChanges();
        }

        // set the new selected page
        mCurrentScrollView = currentScrollView;
        // Captured before updateScrollViewPosition adds the ad height on top. mCurrentAdHeight is
        // 0 until an ad has been shown, so no gap is added before then.
        mOriginalScrollViewPaddingBottom = mCurrentScrollView.getPaddingBottom();

        if (isFirstPage) {
            stopAdRotation();
            startAdRotation();
        } else {
            updateScrollViewPosition();
        }
    }
}
