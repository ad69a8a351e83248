/*
 * Feeds a RecyclerView a mixed list of place-list cards. getItemViewType maps each model class,
 * plus the separator flag on PlaceListItemCardModel, to one of five view-type constants.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item back to its
 * model class and hands it to a per-type bind method. newSpanSizeLookup lets a GridLayoutManager
 * give a full row to every card except regular place cards. These four switches share the
 * constants, so adding a card type means extending every one of them.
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

import java.text.DateFormat;
import java.util.Date;

public class PlaceListItemGridCardModelAdapter extends BaseRecyclerViewAdapter<PlaceListItemGridCardModel, RecyclerView.ViewHolder> {
    /**
     * View-type ids. The same values are matched in getItemViewType, onCreateViewHolder,
     * onBindViewHolder and the span lookup.
     */
    private static final int VIEW_TYPE_PLACE_LIST_ITEM_CARD = 0;
    private static final int VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD = 1;
    private static final int VIEW_TYPE_TEXT_CARD = 2;
    private static final int VIEW_TYPE_SIGN_IN_PROMPT_CARD = 3;
    private static final int VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD = 4;

    public PlaceListItemGridCardModelAdapter(Activity activity) {
        super(activity);
        // With stable ids on, RecyclerView expects getItemId to return a consistent id for each
        // item. This class does not override getItemId.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        // The viewType comes from getItemViewType. Any value it does not produce falls to the
        // default and throws.
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD:
                holder = new PlaceListItemSeparatorCardViewHolder(getLayoutInflater().inflate(R.layout.place_list_item_separator_card, parent, false));
                break;

            case VIEW_TYPE_TEXT_CARD:
                holder = new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false));
                break;

            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                holder = new SignInPromptCardViewHolder(getLayoutInflater().inflate(R.layout.sign_in_prompt_card, parent, false));
                break;

            case VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD:
                holder = new PlaceListDateRangeCardViewHolder(getLayoutInflater().inflate(R.layout.place_list_date_range_card, parent, false));
                break;

            case VIEW_TYPE_PLACE_LIST_ITEM_CARD:
                holder = new PlaceListItemCardViewHolder(getLayoutInflater().inflate(R.layout.place_list_item_card, parent, false));
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the type the holder was created with. The cast below only holds if getItemViewType
        // still returns that type for this position.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD:
                // Separator rows reuse PlaceListItemCardModel and differ only by isSeparator(), so
                // the model cast is the same as for regular place cards.
                onBindPlaceListItemSeparatorCardViewHolder((PlaceListItemSeparatorCardViewHolder) holder, (PlaceListItemCardModel) getItem(position));
                break;

            case VIEW_TYPE_TEXT_CARD:
                onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
                break;

            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                onBindSignInPromptCardHolder((SignInPromptCardViewHolder) holder, (SignInPromptCardModel) getItem(position));
                break;

            case VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD:
                onBindPlaceListDateRangeCardHolder((PlaceListDateRangeCardViewHolder) holder, (TripDateRangeCardModel) getItem(position));
                break;

            case VIEW_TYPE_PLACE_LIST_ITEM_CARD:
                onBindPlaceListItemCardViewHolder((PlaceListItemCardViewHolder) holder, (PlaceListItemCardModel) getItem(position));
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    /**
     * Builds one line of text from whichever dates are present and makes it tappable.
     */
    private void onBindPlaceListDateRangeCardHolder(PlaceListDateRangeCardViewHolder holder, TripDateRangeCardModel item) {

        // Medium date format in the device's locale and settings, taken from the application
        // context.
        java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());

        Date startDate = item.startDate;
        Date endDate = item.endDate;

        // With both dates the text is "start heading + start date", then "  -  ", then "end
        // heading + end date". With only one date there is no spacer. With neither date the text
        // is empty.
        holder.text.setText(
                // Start date
                (startDate != null ? getString(R.string.edit_trip_fragment_start_date_heading) + " " + df.format(startDate) : "") +
                        // Spacer
                        (startDate != null && endDate != null ? "  -  " : "") +
                        // End date
                        (endDate != null ? getString(R.string.edit_trip_fragment_end_date_heading) + " " + df.format(endDate) : ""));

        // The date card is the only non-place card here besides the sign-in prompt that reports a
        // primary action click.
        listenForItemPrimaryActionClick(holder.text, holder);
    }

    /**
     * Separators show only the title. Image, map and menu fields are ignored.
     */
    private void onBindPlaceListItemSeparatorCardViewHolder(PlaceListItemSeparatorCardViewHolder holder, PlaceListItemCardModel item) {
        holder.mTitle.setText(item.getTitle());
    }


    private void onBindTextCardHolder(TextCardViewHolder holder, TextCardModel model) {
        holder.mText.setText(model.getText());
    }

    /**
     * The prompt text is the HTML Spanned built by SignInPromptCardModel, and tapping it reports a
     * primary action.
     */
    private void onBindSignInPromptCardHolder(final SignInPromptCardViewHolder holder, SignInPromptCardModel item) {
        holder.mText.setText(item.getText());
        listenForItemPrimaryActionClick(holder.mText, holder);
    }

    /**
     * Looks up every child view of the place card once, so binds can reuse the references when the
     * holder is recycled.
     */
    class PlaceListItemCardViewHolder extends RecyclerView.ViewHolder {
        private View mImageContainer;
        private ImageView mHeroImageView;
        private View mImageLoadingProgress;
        private ImageView mMapShape;
        private ImageView mMapIcon;
        private View mContentContainer;
        private TextView mTitle;
        private TextView mSubtitle;
        private View mPrimaryActionSelector;
        private View mPopupMenuButton;
        /**
         * Shown over the card when the model reports it as unavailable.
         */
        private View mUnavailableOverlay;

        public PlaceListItemCardViewHolder(View itemView) {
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
        }

    }

    /**
     * Binds a full place card: click wiring, colours, the hero image (remote path or static
     * fallback), optional map shape and icon, title, subtitle and unavailable overlay.
     */
    public void onBindPlaceListItemCardViewHolder(final PlaceListItemCardViewHolder holder, final PlaceListItemCardModel item) {
        listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);

        // A menu resource id of 0 means the card has no popup menu, so the button gets no
        // listener.
        if (item.getContextMenuResId() != 0) {
            listenForItemPopupMenuClick(holder.mPopupMenuButton, item.getContextMenuResId(), holder);
        }

        holder.mContentContainer.setBackgroundColor(item.getColor());

        // Load the hero image...
        if (!TextUtils.isEmpty(item.getHeroImagePath())) {
            // Set starting state
            holder.mHeroImageView.setImageResource(R.drawable.empty);
            // While the remote image loads, the container shows the card colour at 75% alpha
            // behind an empty drawable and a progress indicator.
            holder.mImageContainer.setBackgroundColor(ColorManager.getWithAlpha(item.getColor(), 0.75f));
            holder.mImageLoadingProgress.setVisibility(View.VISIBLE);
            // Load
            Glide.with(getApplicationContext())
                    .load(item.getHeroImagePath())
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning true tells Glide the failure is handled, so it sets
                            // nothing on the target. The static fallback resource is shown
                            // instead.
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            // Fall back to the static image
                            holder.mHeroImageView.setImageResource(item.getHeroImageResId());

                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into the view itself,
                            // using the 300 ms cross-fade.
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.mHeroImageView);
        } else {
            // The fallback is a static image; show it immediately
            Glide.with(getApplicationContext()).clear(holder.mHeroImageView);
            holder.mImageLoadingProgress.setVisibility(View.GONE);
            // The Glide clear above cancels any load still pending from an earlier bind of this
            // recycled holder, so it cannot overwrite this static image.
            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
        }

        // Set map shape resource
        if (item.getMapShapeResId() != R.drawable.empty) {
            // R.drawable.empty acts as the "no shape" marker. Any other resource id is shown.
            holder.mMapShape.setVisibility(View.VISIBLE);
            holder.mMapShape.setImageResource(item.getMapShapeResId());
        } else {
            // Not everything gets a shape; if not set then we should hide the view
            holder.mMapShape.setVisibility(View.GONE);
        }

        // Set map icon resource
        if (item.getMapIconResId() != R.drawable.empty) {
            holder.mMapIcon.setVisibility(View.VISIBLE);
            holder.mMapIcon.setImageResource(item.getMapIconResId());
            // MULTIPLY tints the icon with the card colour, so a white icon takes that colour.
            holder.mMapIcon.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            // Not everything gets an icon; if not set then we should hide the view
            holder.mMapIcon.setVisibility(View.GONE);
        }

        // An empty or null title hides the view, so it takes no layout space.
        if (!TextUtils.isEmpty(item.getTitle())) {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(item.getTitle());
        } else {
            holder.mTitle.setVisibility(View.GONE);
        }

        // Same rule as the title: an empty or null subtitle hides the view.
        if (!TextUtils.isEmpty(item.getSubtitle())) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(item.getSubtitle());
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        // Set on every bind so a recycled holder never keeps the overlay from an earlier item.
        holder.mUnavailableOverlay.setVisibility(item.showAsUnavailable() ? View.VISIBLE : View.GONE);
    }


    @Override
    public int getItemViewType(int position) {
        // Decides the type from the model's runtime class. A PlaceListItemCardModel yields either
        // the separator type or the regular card type.
        PlaceListItemGridCardModel model = getItem(position);
        int viewType;

        if (model instanceof PlaceListItemCardModel) {
            viewType = ((PlaceListItemCardModel) model).isSeparator() ? VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD : VIEW_TYPE_PLACE_LIST_ITEM_CARD;
        } else if (model instanceof TextCardModel) {
            viewType = VIEW_TYPE_TEXT_CARD;
        } else if (model instanceof SignInPromptCardModel) {
            viewType = VIEW_TYPE_SIGN_IN_PROMPT_CARD;
        } else if (model instanceof TripDateRangeCardModel) {
            viewType = VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD;
        } else {
            // Any other model class throws, so each new card model needs a branch here.
            throw new IllegalArgumentException("Unhandled view type for model class: " + model.getClass().getSimpleName());
        }

        return viewType;
    }

    /**
     * Example with spanCount 2: place cards sit two to a row, while separators, text, sign-in and
     * date cards each fill a whole row.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize;
                // Positions outside the current item range get size 1 rather than calling getItem
                // with a bad index.
                if (position < 0 || position >= getItemCount()) {
                    spanSize = 1;
                } else {
                    int itemType = getItemViewType(position);
                    switch (itemType) {
                        case VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD:
                        case VIEW_TYPE_TEXT_CARD:
                        case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                        case VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD:
                            spanSize = spanCount;
                            break;

                        default:
                            spanSize = 1;
                            break;
                    }
                }

                return spanSize;
            }
        };

        // Turns off span index caching, so span indexes are always computed from the current item
        // types.
        lookup.setSpanIndexCacheEnabled(false);
        return lookup;
    }
}
