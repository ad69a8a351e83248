/*
 * Shows a fixed loading row that spans the full grid width. It has no chapter and no color, and
 * binding changes nothing, so the layout alone defines what appears.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.R;

public class SscLoadingIndicatorItem extends SscDisplayItem<SscLoadingIndicatorItem.SscLoadingIndicatorViewHolder> {

    public SscLoadingIndicatorItem() {
        // No chapter or image data. The -1 is passed on as the parent color.
        super(null, null, -1);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_loading_indicator_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view) {
        return new SscLoadingIndicatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscLoadingIndicatorViewHolder holder) {
        // empty on purpose
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getSpanCount(final int totalSpans) {
        // Takes every span, so the indicator sits alone on its row.
        return totalSpans;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    //
    //	H o l d e r   c l a s s
    //

    static class SscLoadingIndicatorViewHolder extends RecyclerView.ViewHolder {

        private SscLoadingIndicatorViewHolder(final View view) {
            super(view);
        }

    }
}
