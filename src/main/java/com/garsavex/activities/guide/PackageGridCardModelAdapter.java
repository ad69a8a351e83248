/*
 * Picks a layout for each card by its class: TextCardModel instances get the rounded text card,
 * and every other card gets the shared grid card. Binding a package card fills in the name, then
 * either the purchased note or the deal's formatted price, then loads the cover through Glide.
 * Each of these steps copes with a missing package or deal. The current user id should be set
 * first, as purchase status is checked against it. newSpanSizeLookup reuses the view type so that
 * text cards fill a row.
 */
package com.garsavex.activities.guide;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.PackageDeal;

/**
 * Cards of the package ("special offers") grid: text cards, which span the full row, and package
 * cards with cover image, name and price, or a note that the current user already bought the
 * package. The popup menu of a package card offers the cover's copyright.
 */
public class PackageGridCardModelAdapter extends BaseRecyclerViewAdapter<PackageGridCardModel, RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns one of these, and both onCreateViewHolder and the span lookup branch
     * on the value.
     */
    private static final int VIEW_TYPE_PACKAGE_CARD = 0;
    private static final int VIEW_TYPE_TEXT_CARD = 1;

    private long mCurrentUserId;

    public PackageGridCardModelAdapter(Activity activity) {
        super(activity);
    }

    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof TextCardModel ? VIEW_TYPE_TEXT_CARD : VIEW_TYPE_PACKAGE_CARD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TEXT_CARD) {
            return new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false));
        }
        return new GridCardViewHolder(getLayoutInflater().inflate(R.layout.activity_new_grid_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PackageGridCardModel model = getItem(position);
        // This branches on the holder's class rather than the model's, which works because the
        // holder was created for this position's view type. The cast of the model to TextCardModel
        // relies on that pairing.
        if (viewHolder instanceof TextCardViewHolder) {
            ((TextCardViewHolder) viewHolder).mText.setText(((TextCardModel) model).getText());
            return;
        }

        final GridCardViewHolder holder = (GridCardViewHolder) viewHolder;
        final PackageDataModel packageDataModel = model.getPackageDataModel();
        final PackageDeal packageDeal = packageDataModel != null ? packageDataModel.getPackageDeal() : null;

        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);
        listenForItemPopupMenuClick(holder.mPopupMenuButton, R.menu.menu_action_copyright, holder);

        holder.mTitle.setText(packageDataModel != null ? packageDataModel.getName() : null);
        // A purchased package shows the purchased note instead of its price. With no package or no
        // deal, the subtitle is null and so hidden.
        if (packageDataModel != null && packageDataModel.isPurchased(mCurrentUserId)) {
            holder.setSubtitle(getString(R.string.package_card_purchased));
        } else {
            holder.setSubtitle(packageDeal != null ? packageDeal.getFormattedPrice() : null);
        }

        // With no deal, Glide gets a null model and shows the error drawable, which is the
        // fallback cover, so a recycled card does not keep a previous cover.
        Glide.with(getApplicationContext())
                .load(packageDeal != null ? PhotoManager.getPackageCoverImageUrl(getApplicationContext(), packageDeal.getCoverMediaId()) : null)
                .apply(RequestOptions.placeholderOf(R.drawable.bg_guide_cover_fallback).error(R.drawable.bg_guide_cover_fallback))
                .into(holder.mImage);
    }

    /**
     * Package cards take one column and text cards span the full row. spanCount must match the
     * GridLayoutManager's span count.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position >= 0 && position < getItemCount() && getItemViewType(position) == VIEW_TYPE_TEXT_CARD ? spanCount : 1;
            }
        };
    }
}
