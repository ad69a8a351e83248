/*
 * Shows a native express ad as a grid card that fills one column, sized to whatever space its cell
 * is given. The static canFit check works from a RecyclerView's measured width, span count and gap
 * size, and reports whether a single cell reaches a minimum width in dp, for any number of
 * columns. The view holder creates the ad view in code and posts its setup until after layout, so
 * it can read the real pixel size, convert it to dp for the ad size and load once. On success the
 * loading indicator fades out and the ad fades in. Binding does no work, so a holder keeps its
 * first ad.
 */
package com.garsavex.sscdisplay;

import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.models.ServerSideChapter;

public class SscNativeAdSingleSpanCardItem extends SscDisplayItem<SscNativeAdSingleSpanCardItem.SscNativeAdSingleSpanCardViewHolder> {

    /**
     * Minimum width in dp that one cell must reach for canFit to return true.
     */
    private static final int MIN_NATIVE_AD_CARD_WIDTH_DP = 280;

    public SscNativeAdSingleSpanCardItem(ServerSideChapter chapter) {
        super(chapter, null, 0);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_native_ad_single_span_card_item;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getSpanCount(int totalSpanCount) {
        // Always takes one column, whatever the grid's total span count.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscNativeAdSingleSpanCardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscNativeAdSingleSpanCardViewHolder viewHolder) {

    }

    /**
     * dimensionToSubtract is a dimension resource for the gap between columns; padding adds that
     * gap at each outer edge. A non-grid layout manager counts as one column spanning the whole
     * measured width.
     */
    public static boolean canFit(RecyclerView rv, int dimensionToSubtract, boolean padding) {
        final Resources res = rv.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        int spanCount = 1;
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        int space = res.getDimensionPixelSize(dimensionToSubtract);

        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) rv.getLayoutManager()).getSpanCount();
        }

        // e.g. 1 column, 48px gap, padding: 0 + 96 = 96px; with 2 columns it would be 48 + 96 =
        // 144px.
        int totalSpace = (spanCount - 1) * space + (space * 2 * (padding ? 1 : 0));
        int baseCellWidth = ((rv.getMeasuredWidth() - totalSpace) / spanCount);

        // For conversion from px to dp
        final float density = dm.density;

        // At 1080px and density 3, one column gives 984px, 328 dp, so true; two columns give 936 /
        // 2 = 468px, 156 dp, so false.
        double cellWidth = Math.floor(baseCellWidth / density);

        if (cellWidth >= MIN_NATIVE_AD_CARD_WIDTH_DP) {
            return true;
        }

        return false;
    }

    static final class SscNativeAdSingleSpanCardViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar loadingIndicator;
        final NativeExpressAdView adView;

        SscNativeAdSingleSpanCardViewHolder(View itemView) {
            super(itemView);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
            // The ad view fills the item and is added to the layout root, which the cast requires
            // to be a ViewGroup.
            adView = new NativeExpressAdView(itemView.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(params);
            ((ViewGroup) itemView).addView(adView);

            // Posted so it runs after the item is laid out, when the ad view has a real size.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // For conversion from px to dp
                    float density = adView.getResources().getDisplayMetrics().density;

                    adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(),
                            AdType.NATIVE_CARD));
                    int itemHeight = adView.getHeight();

                    // Falls back to the item's height if the ad view still reports none.
                    if (itemHeight <= 0) itemHeight = SscNativeAdSingleSpanCardViewHolder.this.itemView.getHeight();

                    // Pixels become whole dp, rounded down; unit and size are set before loadAd,
                    // since the request uses them.
                    AdSize adSize = new AdSize((int) Math.floor(adView.getWidth() / density),
                            (int) Math.floor(itemHeight / density));

                    adView.setAdSize(adSize);

                    // Only success is handled, so after a failed load the indicator stays visible.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            loadingIndicator
                                    .animate()
                                    .alpha(0f)
                                    .setDuration(300l)
                                    .start();

                            // Hides the indicator once its 300 ms fade has ended, and only while
                            // the holder still has an adapter position.
                            loadingIndicator.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                                        SscNativeAdSingleSpanCardViewHolder.this.loadingIndicator.setVisibility(View.GONE);
                                }
                            }, 400);

                            adView.setAlpha(0f);
                            adView.animate().alpha(1f).setDuration(300l).start();
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();

                    adView.loadAd(adRequest);
                }
            });
        }
    }
}
