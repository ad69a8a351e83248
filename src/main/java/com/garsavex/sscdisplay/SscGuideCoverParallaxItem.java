/*
 * Empty full-width header whose only job is to take up a set height in the grid and, when enabled,
 * pass taps on that area to the adapter. The holder has no child views; binding resizes the item
 * view itself.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.R;

public class SscGuideCoverParallaxItem extends SscDisplayItem<SscGuideCoverParallaxItem.SscGuideCoverTapDetectorHolder> {

    /**
     * Height in pixels, written into the item view's layout params at each bind.
     */
    private final int height;
    private boolean enabled;

    public SscGuideCoverParallaxItem(int height, boolean enabled) {
        super(null, null, 0);

        this.height = height;
        this.enabled = enabled;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_guide_cover_tap_detector;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscGuideCoverTapDetectorHolder(itemView);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public void onBindViewHolder(SscGuideCoverTapDetectorHolder sscGuideCoverTapDetectorHolder) {
        // The shared layout params object is changed in place and then set again, so the view
        // requests a new layout. This relies on the inflated item view already having layout
        // params.
        sscGuideCoverTapDetectorHolder.itemView.getLayoutParams().height = height;
        sscGuideCoverTapDetectorHolder.itemView.setLayoutParams(sscGuideCoverTapDetectorHolder.itemView.getLayoutParams());

        // When disabled, no tap listener is registered through the adapter.
        if (enabled) {
            getSscAdapter().listenForItemPrimaryActionClick(
                    sscGuideCoverTapDetectorHolder.itemView, sscGuideCoverTapDetectorHolder);
        }
    }

    @Override
    public int getSpanCount(int spanCount) {
        return spanCount;
    }

    protected final static class SscGuideCoverTapDetectorHolder extends RecyclerView.ViewHolder {

        public SscGuideCoverTapDetectorHolder(View itemView) {
            super(itemView);
        }

    }

}
