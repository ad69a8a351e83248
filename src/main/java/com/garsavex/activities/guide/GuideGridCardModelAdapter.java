/*
 * Turns guide grid cards into views. A card with a guide gets its name, an optional subtitle
 * listing the e-mails of another linked account, and a cover loaded through Glide. A card with no
 * guide is reset to empty text and the fallback cover. The current user id should be set before
 * binding, because it decides which linked accounts count as another account. newSpanSizeLookup
 * gives the grid layout the matching column widths.
 */
package com.garsavex.activities.guide;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.image.PhotoManager;

/**
 * Guide cards of the guide grid: cover image, name and, for a guide linked to another account than
 * the current user's, that account's e-mail addresses. The popup menu offers the cover's copyright.
 */
public class GuideGridCardModelAdapter extends BaseRecyclerViewAdapter<GuideGridCardModel, RecyclerView.ViewHolder> {

    /**
     * Compared with each guide's linked user id. It stays 0 until setCurrentUserId is called, and
     * 0 is already excluded as "no user", so until then every linked guide counts as another
     * account's.
     */
    private long mCurrentUserId;

    public GuideGridCardModelAdapter(Activity activity) {
        super(activity);
    }

    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GridCardViewHolder(getLayoutInflater().inflate(R.layout.activity_new_grid_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final GridCardViewHolder holder = (GridCardViewHolder) viewHolder;
        final GuideDataModel guide = getItem(position).getGuideDataModel();

        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);
        listenForItemPopupMenuClick(holder.mPopupMenuButton, R.menu.menu_action_copyright, holder);

        if (guide == null) {
            holder.mTitle.setText(null);
            holder.setSubtitle(null);
            // Clearing the Glide request first stops a load started for the holder's previous
            // guide from later replacing the fallback image.
            Glide.with(getApplicationContext()).clear(holder.mImage);
            holder.mImage.setImageResource(R.drawable.bg_guide_cover_fallback);
            return;
        }

        holder.mTitle.setText(guide.getName());
        // -1: not linked to any user, 0: no user
        final long linkedUserId = guide.getLinkedUserId();
        // Example: with current user 42, a guide linked to user 7 that has one e-mail gets a
        // subtitle. A guide linked to 42, -1 or 0, or one with no e-mails, gets none.
        if (linkedUserId != -1L && linkedUserId != 0L && linkedUserId != mCurrentUserId
                && !guide.getLinkedUserEmails().isEmpty()) {
            holder.setSubtitle(getString(R.string.guide_card_linked_account, TextUtils.join(", ", guide.getLinkedUserEmails())));
        } else {
            holder.setSubtitle(null);
        }

        Glide.with(getApplicationContext())
                .load(PhotoManager.getGuideCoverImagePath(getApplicationContext(), guide.getGuideId()))
                .apply(RequestOptions.placeholderOf(R.drawable.bg_guide_cover_fallback).error(R.drawable.bg_guide_cover_fallback))
                .into(holder.mImage);
    }

    /**
     * Guide cards take one column; any other card spans the full row. spanCount must match the
     * GridLayoutManager's span count.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position >= 0 && position < getItemCount() && getItem(position).getGuideDataModel() == null ? spanCount : 1;
            }
        };
    }
}
