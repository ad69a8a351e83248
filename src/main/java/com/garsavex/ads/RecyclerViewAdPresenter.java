package com.garsavex.ads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Banner ads below a {@link RecyclerView}: while a banner is shown, the list gets extra bottom
 * padding of the banner's height, so its last item can still be scrolled into view.
 */
public class RecyclerViewAdPresenter extends BannerAdRotationPresenter {

    private final RecyclerView mRecyclerView;
    private final int mOriginalPaddingBottom;

    public RecyclerViewAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter, ViewGroup bannerAdContainer, RecyclerView recyclerView,
            boolean showAds, boolean rotateWhileStarted, long adRotationIntervalMillis) {
        super(activity, guide, bannerAdContainer, showAds, rotateWhileStarted, adRotationIntervalMillis);
        mRecyclerView = recyclerView;
        mOriginalPaddingBottom = recyclerView.getPaddingBottom();
    }

    @Override
    protected boolean animateAdShown(ViewGroup bannerAdContainer) {
        int height = bannerAdContainer.getMeasuredHeight();

        // start with the banner moved below its final position
        bannerAdContainer.setTranslationY(height);
        bannerAdContainer.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();

        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(),
                mOriginalPaddingBottom + height);
        return true;
    }

    @Override
    protected boolean animateAdHidden(ViewGroup bannerAdContainer) {
        bannerAdContainer.animate().translationY(bannerAdContainer.getMeasuredHeight()).setDuration(getHideAdAnimationDuration()).start();
        return true;
    }

    @Override
    protected void resetViewChanges() {
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(),
                mOriginalPaddingBottom);
    }
}
