/*
 * Shows a native express ad as a grid card that spans two columns, sized to whatever space its
 * cell is given. The static canFit check works from a RecyclerView's measured width, span count
 * and gap size, and reports whether two neighbouring cells and the gap between them reach a
 * minimum width in dp. The view holder creates the ad view in code and posts its setup until after
 * layout, so it can read the real pixel size, convert it to dp for the ad size and load once. A
 * listener then fades the loading indicator out and the ad in. Binding does no work, so each
 * holder keeps the ad it loaded when it was created.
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

public class SscNativeAdDoubleSpanCardItem extends SscDisplayItem<SscNativeAdDoubleSpanCardItem.SscNativeAdDoubleSpanCardViewHolder> {

    /**
     * Minimum width in dp that canFit requires of two cells plus the gap between them.
     */
    private static final int MIN_NATIVE_AD_CARD_WIDTH_DP = 280;

    public SscNativeAdDoubleSpanCardItem(ServerSideChapter chapter) {
        super(chapter, null, 0);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_native_ad_double_span_card_item;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getSpanCount(int totalSpanCount) {
        // Always takes two columns, whatever the grid's total span count.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscNativeAdDoubleSpanCardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscNativeAdDoubleSpanCardViewHolder viewHolder) {

    }

    /**
     * dimensionToSubtract is a dimension resource for the gap between columns; padding adds that
     * gap once more at each outer edge. rv must already be measured, because a zero measured width
     * gives a zero or negative cell width and so false.
     */
    public static boolean canFit(RecyclerView rv, int dimensionToSubtract, boolean padding) {
        final Resources res = rv.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        int spanCount = 1;
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        int space = res.getDimensionPixelSize(dimensionToSubtract);

        // Any other layout manager counts as a single column, which canFit then rejects.
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) rv.getLayoutManager()).getSpanCount();
        }

        // Gaps between columns plus, with padding, one gap at each edge; e.g. 3 columns, 32px gap,
        // padding: 2*32 + 64 = 128px.
        int totalSpace = (spanCount - 1) * space + (space * 2 * (padding ? 1 : 0));
        // Integer division drops any leftover pixels; e.g. (1600 - 128) / 3 = 490px.
        int baseCellWidth = ((rv.getMeasuredWidth() - totalSpace) / spanCount);

        // For conversion from px to dp
        final float density = dm.density;

        // Rounded down to whole dp, so 490px at density 2 gives 245.
        double cellWidth = Math.floor(baseCellWidth / density);

        // Needs more than two columns, so a two-column grid always returns false. With the numbers
        // above, 112*2 + 16/3 = about 229 stays under 280.
        if (spanCount > 2 && (cellWidth * 2) + (space / density) >= MIN_NATIVE_AD_CARD_WIDTH_DP) {
            // With the example above, 245*2 + 32/2 = 506 dp, so a three-column grid of that width
            // fits the card.
            return true;
        }

        return false;
    }

    static final class SscNativeAdDoubleSpanCardViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar loadingIndicator;
        final NativeExpressAdView adView;

        SscNativeAdDoubleSpanCardViewHolder(View itemView) {
            super(itemView);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
            // The ad view fills the item and is added to the layout root, which the cast requires
            // to be a ViewGroup.
            adView = new NativeExpressAdView(itemView.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(params);
            ((ViewGroup) itemView).addView(adView);

            // Posted so it runs after the item is laid out, when the ad view has a real width and
            // height to size the request from.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // For conversion from px to dp
                    float density = adView.getResources().getDisplayMetrics().density;

                    adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(),
                            AdType.NATIVE_CARD));
                    int itemHeight = adView.getHeight();

                    // Falls back to the item's height if the ad view still reports none.
                    if (itemHeight <= 0) itemHeight = SscNativeAdDoubleSpanCardViewHolder.this.itemView.getHeight();

                    // Pixels become whole dp, rounded down; e.g. 1012x600px at density 2 gives
                    // 506x300. Unit and size are set before loadAd, since the request uses them.
                    AdSize adSize = new AdSize((int) Math.floor(adView.getWidth() / density),
                            (int) Math.floor(itemHeight / density));

                    adView.setAdSize(adSize);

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
                                        SscNativeAdDoubleSpanCardViewHolder.this.loadingIndicator.setVisibility(View.GONE);
                                }
                            }, 400);

                            adView.setAlpha(0f);
                            adView.animate().alpha(1f).setDuration(300l).start();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            // A failed load leaves the loading indicator visible and the ad view
                            // empty.
                            super.onAdFailedToLoad(i);
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();

                    adView.loadAd(adRequest);
                }
            });
        }
    }
}
