/*
 * Turns a mixed list of grid models into three kinds of holders. getItemViewType maps each model's
 * class to a view type, onCreateViewHolder inflates the layout for that type, and onBindViewHolder
 * casts both the holder and the model back by the same type, so all three must agree on the
 * constants. List cards load hero images asynchronously with Glide and are the only one-column
 * cells. newSpanSizeLookup reuses getItemViewType to widen every other card to the full row.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.guide.TextCardViewHolder;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.helpers.ColorManager;

/**
 * Adapter for the grid of lists: one card per list, plus full-width text cards and the sign-in
 * prompt. The view type for each position is derived from the model's class.
 */
public class PlaceListGridCardModelAdapter extends BaseRecyclerViewAdapter<PlaceListGridCardModel, RecyclerView.ViewHolder> {
    /**
     * These three constants are the only view types. A new model class needs a constant here plus
     * a case in getItemViewType, onCreateViewHolder and onBindViewHolder, or those methods throw
     * IllegalArgumentException.
     */
    private static final int VIEW_TYPE_PLACE_LIST_CARD = 0;
    private static final int VIEW_TYPE_TEXT_CARD = 1;
    private static final int VIEW_TYPE_SIGN_IN_PROMPT_CARD = 2;

    public PlaceListGridCardModelAdapter(Activity activity) {
        super(activity);
        // The ids are the models' hash codes, which depend only on their ids.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_CARD:
                // Inflating with the parent but without attaching gives the view the parent's
                // layout params; RecyclerView attaches the view itself.
                return new PlaceListCardViewHolder(getLayoutInflater().inflate(R.layout.trip_place_list_card, parent, false));

            case VIEW_TYPE_TEXT_CARD:
                return new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false));

            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                return new SignInPromptCardViewHolder(getLayoutInflater().inflate(R.layout.sign_in_prompt_card, parent, false));

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's type rather than the model's class; the two match because
        // RecyclerView binds a holder only to positions of its own view type.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_PLACE_LIST_CARD:
                onBindPlaceListCardViewHolder((PlaceListCardViewHolder) holder, (PlaceListCardModel) getItem(position));
                break;

            case VIEW_TYPE_TEXT_CARD:
                ((TextCardViewHolder) holder).mText.setText(((TextCardModel) getItem(position)).getText());
                break;

            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                SignInPromptCardViewHolder signInHolder = (SignInPromptCardViewHolder) holder;
                signInHolder.mText.setText(((SignInPromptCardModel) getItem(position)).getText());
                // Attached again on every bind, since a reused holder may now stand for a
                // different position.
                listenForItemPrimaryActionClick(signInHolder.mText, signInHolder);
                break;

            default:
                // Unreachable for holders built by onCreateViewHolder, which only creates the
                // three known types.
                throw new IllegalArgumentException("Unknown view type: " + holder.getItemViewType());
        }
    }

    /**
     * Card of one list. Only these cards can be dragged.
     */
    public class PlaceListCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder. The class is an inner class, so the adapter's bind
         * method can read these private fields.
         */
        private final View mImageContainer;
        private final ImageView mHeroImageView;
        private final View mImageLoadingProgress;
        private final ImageView mMapShape;
        private final ImageView mMapIcon;
        private final View mContentContainer;
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final View mPrimaryActionSelector;
        private final View mPopupMenuButton;
        private final View mUnavailableOverlay;
        private final TextView mSyncState;

        public PlaceListCardViewHolder(View itemView) {
            super(itemView);
            mImageContainer = itemView.findViewById(R.id.PlaceListItemCard_ImageContainer);
            mHeroImageView = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_HeroImage);
            mImageLoadingProgress = itemView.findViewById(R.id.PlaceListItemCard_ImageLoadingIndicator);
            mMapShape = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_MapShape);
            mMapIcon = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_MapIcon);
            mContentContainer = itemView.findViewById(R.id.PlaceListItemCard_ContentContainer);
            mTitle = (TextView) itemView.findViewById(R.id.PlaceListItemCard_Title);
            mSubtitle = (TextView) itemView.findViewById(R.id.PlaceListItemCard_Subtitle);
            mPrimaryActionSelector = itemView.findViewById(R.id.PlaceListItemCard_PrimaryTapDetector);
            mPopupMenuButton = itemView.findViewById(R.id.PlaceListItemCard_PopupMenuButton);
            mUnavailableOverlay = itemView.findViewById(R.id.PlaceListItemCard_UnavailableOverlay);
            mSyncState = (TextView) itemView.findViewById(R.id.TripPlaceListCard_SyncState);
        }
    }

    /**
     * Every view is set on every bind because holders are reused for other lists.
     */
    private void onBindPlaceListCardViewHolder(final PlaceListCardViewHolder holder, final PlaceListCardModel item) {
        // Only the tap detector view triggers the primary action, not the whole card.
        listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);

        // A menu resource id of 0 means the card has no popup menu.
        if (item.getContextMenuResId() != 0) {
            holder.mPopupMenuButton.setVisibility(View.VISIBLE);
            // The card's own menu resource is passed along, so the popup shows that card's menu.
            listenForItemPopupMenuClick(holder.mPopupMenuButton, item.getContextMenuResId(), holder);
        } else {
            holder.mPopupMenuButton.setVisibility(View.GONE);
        }

        holder.mContentContainer.setBackgroundColor(item.getColor());

        if (!TextUtils.isEmpty(item.getHeroImagePath())) {
            // Clears the previous image first, so that a reused holder does not show another
            // list's picture while the new one loads.
            holder.mHeroImageView.setImageResource(R.drawable.empty);
            // The container is tinted from the list color while the image loads.
            holder.mImageContainer.setBackgroundColor(ColorManager.getWithAlpha(item.getColor(), 0.75f));
            holder.mImageLoadingProgress.setVisibility(View.VISIBLE);
            // The application context ties the request to the app's lifetime rather than to the
            // activity's.
            Glide.with(getApplicationContext())
                    .load(item.getHeroImagePath())
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            // Fall back to the static image
                            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
                            // Returning true tells Glide the failure is handled, so Glide does not
                            // set its own error drawable and the static image set just above
                            // stays.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            // Returning false lets Glide put the drawable into the view itself,
                            // with the 300 ms cross-fade.
                            return false;
                        }
                    })
                    .into(holder.mHeroImageView);
        } else {
            // Cancels any pending load into this view, so that a late result for the previous list
            // cannot overwrite the static image.
            Glide.with(getApplicationContext()).clear(holder.mHeroImageView);
            holder.mImageLoadingProgress.setVisibility(View.GONE);
            // With no path, the static drawable is shown directly.
            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
        }

        // R.drawable.empty serves as the "no map shape" value, so the view is hidden rather than
        // drawing an empty image.
        if (item.getMapShapeResId() != R.drawable.empty) {
            holder.mMapShape.setVisibility(View.VISIBLE);
            holder.mMapShape.setImageResource(item.getMapShapeResId());
        } else {
            holder.mMapShape.setVisibility(View.GONE);
        }

        if (item.getMapIconResId() != R.drawable.empty) {
            holder.mMapIcon.setVisibility(View.VISIBLE);
            holder.mMapIcon.setImageResource(item.getMapIconResId());
            // MULTIPLY tints the icon with the list color.
            holder.mMapIcon.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.mMapIcon.setVisibility(View.GONE);
        }

        holder.mTitle.setText(item.getTitle());

        if (!TextUtils.isEmpty(item.getSubtitle())) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(item.getSubtitle());
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        // List cards never show the unavailable overlay.
        holder.mUnavailableOverlay.setVisibility(View.GONE);

        // Synced lists show no badge.
        PlaceListSyncState syncState = item.getPlaceListSyncState();
        // SYNCED and a null state both fall through to the last branch and hide the badge.
        if (syncState == PlaceListSyncState.UNSYNCED) {
            holder.mSyncState.setVisibility(View.VISIBLE);
            holder.mSyncState.setText(R.string.trip_planner_sync_state_unsynced);
        } else if (syncState == PlaceListSyncState.NEVER_SYNCED) {
            holder.mSyncState.setVisibility(View.VISIBLE);
            holder.mSyncState.setText(R.string.trip_planner_sync_state_never_synced);
        } else {
            holder.mSyncState.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        PlaceListGridCardModel model = getItem(position);

        if (model instanceof PlaceListCardModel) {
            return VIEW_TYPE_PLACE_LIST_CARD;
        } else if (model instanceof TextCardModel) {
            return VIEW_TYPE_TEXT_CARD;
        } else if (model instanceof SignInPromptCardModel) {
            return VIEW_TYPE_SIGN_IN_PROMPT_CARD;
        } else {
            // A model of any other class fails here, when the grid first asks for its type.
            throw new IllegalArgumentException("Unhandled view type for model class: " + model.getClass().getSimpleName());
        }
    }

    /**
     * List cards take one column and every other card spans the full row. spanCount must match the
     * GridLayoutManager's span count.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        // Example: with spanCount 2 and items [text, list A, list B, list C], the text card fills
        // row one, A and B share row two, and C takes one column of row three.
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions outside the adapter can be queried while items change.
                if (position < 0 || position >= getItemCount()) {
                    // Out-of-range positions get one column instead of calling getItem on a
                    // missing index.
                    return 1;
                }
                return getItemViewType(position) == VIEW_TYPE_PLACE_LIST_CARD ? 1 : spanCount;
            }
        };

        // Span sizes depend on the current items, so cached span indexes would go stale.
        lookup.setSpanIndexCacheEnabled(false);
        return lookup;
    }
}
