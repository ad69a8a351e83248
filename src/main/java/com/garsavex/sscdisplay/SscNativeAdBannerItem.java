/*
 * Hosts a native express ad in a row that spans the full grid width. Most of the work is in the
 * view holder: it creates the ad view in code and adds it to the item's root view. It then posts a
 * task that runs once the row has a width, sets the ad unit, size and listener there, and loads
 * the ad. Binding does nothing, so each holder loads one ad when it is created and keeps it when
 * recycled. When the ad arrives, the progress bar fades out and the ad fades in.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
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

public class SscNativeAdBannerItem extends SscDisplayItem<SscNativeAdBannerItem.SscNativeAdBannerViewHolder> {

    /**
     * The parent chapter is kept only for the base item. The color 0 is passed on to the base
     * item.
     */
    public SscNativeAdBannerItem(final ServerSideChapter parentChapter) {
        super(parentChapter, null, 0);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_native_ad_banner_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view) {
        return new SscNativeAdBannerViewHolder(view);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getSpanCount(final int totalSpans) {
        return totalSpans;
    }

    @Override
    public void onBindViewHolder(final SscNativeAdBannerViewHolder holder) {
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    //
    //	H o l d e r   c l a s s
    //

    static final class SscNativeAdBannerViewHolder extends RecyclerView.ViewHolder {

        final ProgressBar loadingIndicator;
        final NativeExpressAdView adView;

        SscNativeAdBannerViewHolder(final View view) {
            super(view);
            loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
            // Built in code and added as a child of the item root, so the root must be a
            // ViewGroup. The layout params assume a RelativeLayout parent.
            adView = new NativeExpressAdView(view.getContext());
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(lp);
            ((ViewGroup) view).addView(adView);
            // Posted so it runs after layout, when getWidth no longer returns 0.
            view.post(new Runnable() {
                @Override
                public void run() {
                    adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(), AdType.NATIVE_BANNER));

                    // The width is converted from pixels to dp. For example, 1080 px at density
                    // 3.0 gives 360 dp, and the height is fixed at 80 dp.
                    adView.setAdSize(new AdSize((int) (view.getWidth() / view.getResources().getDisplayMetrics().density), 80));

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Fades the progress bar out over 300 ms, then hides it after 400 ms,
                            // once the fade is done.
                            loadingIndicator.animate().alpha(0.0f).setDuration(300).start();
                            loadingIndicator.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides the indicator only while the holder is still bound to
                                    // an adapter position.
                                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                        loadingIndicator.setVisibility(View.GONE);
                                    }
                                }
                            }, 400);
                            // The ad starts fully transparent and fades in over the same 300 ms as
                            // the indicator's fade-out.
                            adView.setAlpha(0.0f);
                            adView.animate().alpha(1.0f).setDuration(300).start();
                        }
                    });

                    final AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    adView.loadAd(adRequest);
                }
            });
        }
    }
}
