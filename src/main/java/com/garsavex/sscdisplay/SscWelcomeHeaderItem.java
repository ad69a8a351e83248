/*
 * Full-width header row for the welcome guide list, showing a title and an action label. It shows
 * either an explanatory text or a bottom shadow, depending on whether the list has items. The
 * three values are fixed at construction, and each bind copies them into views that the view
 * holder looks up once.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

public class SscWelcomeHeaderItem extends SscDisplayItem<SscWelcomeHeaderItem.SscWelcomeHeaderViewHolder>
{
    private String title;
    private String action;
    /**
     * Decides which one of the text and the bottom shadow is visible. The other is always GONE.
     */
    private boolean hasItems;

    public SscWelcomeHeaderItem(String title, String action, boolean hasItems)
    {
        super(null, null, 0);
        this.title = title;
        this.action = action;
        this.hasItems = hasItems;
    }

    @Override
    public int getItemLayoutId()
    {
        return R.layout.welcome_guide_header;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view)
    {
        return new SscWelcomeHeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscWelcomeHeaderViewHolder holder)
    {
        // The holder is passed along with the tap view so the adapter can tell which item was
        // tapped.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        holder.title.setText(title);
        holder.actionButton.setText(action);
        // With hasItems true the text is VISIBLE and the shadow GONE. With false it is the
        // reverse, so exactly one of them shows.
        holder.text.setVisibility( hasItems ? View.VISIBLE : View.GONE );
        holder.bottomShadow.setVisibility( !hasItems ? View.VISIBLE : View.GONE );
    }

    @Override
    public boolean isHeader()
    {
        return true;
    }

    /**
     * Returning the full count makes the header fill the whole row, so a grid of 3 columns gives
     * the header all 3.
     */
    @Override
    public int getSpanCount(int maxSpanCount)
    {
        return maxSpanCount;
    }

    /**
     * Looks up the views once when the holder is created, so repeated binds only set text and
     * visibility.
     */
    protected static final class SscWelcomeHeaderViewHolder extends RecyclerView.ViewHolder
    {
        final View primaryTapDetector;
        final TextView title, text;
        final TextView actionButton;
        final View bottomShadow;

        public SscWelcomeHeaderViewHolder(View itemView)
        {
            super(itemView);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
            title = (TextView) itemView.findViewById(R.id.WelcomeHeader_Title);
            text = (TextView) itemView.findViewById(R.id.WelcomeHeader_Text);
            actionButton = (TextView) itemView.findViewById(R.id.WelcomeHeader_ActionButton);
            bottomShadow = itemView.findViewById(R.id.WelcomeHeader_Shadow_Bottom);
        }
    }
}
