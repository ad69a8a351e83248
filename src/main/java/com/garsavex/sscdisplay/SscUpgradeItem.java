/*
 * Represents a non-header grid cell that shows an upgrade slide for a guide. Binding routes the
 * cell's tap area to the adapter, decorates the item view through PreviewRestrictionInfoFragment
 * with a rotating slide variant and the guide, then sets the upgrade title. The rotation counter
 * is static, so every instance shares it.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.PreviewRestrictionInfoFragment;
import com.garsavex.models.Guide;

import java.util.concurrent.atomic.AtomicInteger;

public class SscUpgradeItem extends SscDisplayItem<SscUpgradeItem.SscUpgradeItemViewHolder>
{
    private final Guide mGuide;
    /**
     * Shared by all instances. Each bind advances it, so a counter starting at 0 gives variants 2,
     * 3, 1, 2, and so on.
     */
    private static final AtomicInteger CURRENT_ITEM = new AtomicInteger(0);

    public SscUpgradeItem(Guide guide)
    {
        super(null, null, 0);
        mGuide = guide;
    }

    @Override
    public int getItemLayoutId()
    {
        return R.layout.ssc_upgrade_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view)
    {
        return new SscUpgradeItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscUpgradeItemViewHolder holder)
    {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        final View slideView = holder.itemView;
        // The variant follows bind order, not adapter position, so a rebind of the same cell after
        // recycling may show a different variant.
        PreviewRestrictionInfoFragment.decorateStandardSlide((CURRENT_ITEM.incrementAndGet() % 3) + 1, slideView, mGuide);
        // Set after decorateStandardSlide, so this text replaces any title that call may have
        // written.
        holder.title.setText(slideView.getContext().getString(R.string.data_mgmt_download_btn_upgrade));
        // Stores the holder on the item view so code holding only the view can reach it.
        slideView.setTag(holder);
    }

    @Override
    public boolean isHeader()
    {
        return false;
    }

    public static class SscUpgradeItemViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final View primaryTapDetector;

        public SscUpgradeItemViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.PreviewRestrictionSlide_Title);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
