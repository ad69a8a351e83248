/*
 * Shows the restore purchases result as a RecyclerView of two card kinds: text cards, and purchase
 * cards for restored guides or packages. The view type is chosen from the model's class. A
 * purchase card shows the name, the formatted purchase date and, under some conditions, the e-mail
 * of the account the purchase is linked to, judged against the current user id.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.guide.TextCardViewHolder;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.helpers.DateHelper;

import java.util.Date;

/**
 * Cards of the restore purchases result: text cards (e.g. the result message) and one card per
 * restored guide or package with its name and purchase date. A purchase linked to another account
 * than the current user's shows that account's e-mail address.
 */
public class RestorePurchasesListAdapter extends BaseRecyclerViewAdapter<RestoredPurchaseCardModel, RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and matched in onCreateViewHolder to pick the layout.
     */
    private static final int VIEW_TYPE_TEXT_CARD = 0;
    private static final int VIEW_TYPE_RESTORED_PURCHASE_CARD = 1;

    static class RestoredPurchaseCardViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mDate;
        final TextView mLinkedAccount;

        RestoredPurchaseCardViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.RestoredPurchaseCard_Title);
            mDate = (TextView) itemView.findViewById(R.id.RestoredPurchaseCard_Date);
            mLinkedAccount = (TextView) itemView.findViewById(R.id.RestoredPurchaseCard_LinkedAccount);
        }
    }

    /**
     * Stays 0 until setCurrentUserId is called; until then, any purchase with a nonzero linked id
     * and an e-mail shows the linked account line.
     */
    private long mCurrentUserId;

    public RestorePurchasesListAdapter(Activity activity) {
        super(activity);
    }

    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    @Override
    public int getItemViewType(int position) {
        // Any model that is not a TextCardModel gets the purchase card layout.
        return getItem(position) instanceof TextCardModel ? VIEW_TYPE_TEXT_CARD : VIEW_TYPE_RESTORED_PURCHASE_CARD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TEXT_CARD) {
            return new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false));
        }
        return new RestoredPurchaseCardViewHolder(getLayoutInflater().inflate(R.layout.item_new_restored_purchase_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RestoredPurchaseCardModel model = getItem(position);
        // Branches on the holder type, which matches the model type because both come from
        // getItemViewType.
        if (holder instanceof TextCardViewHolder) {
            ((TextCardViewHolder) holder).mText.setText(((TextCardModel) model).getText());
            return;
        }

        final String name;
        final long linkedUserId;
        final String linkedUserEmail;
        // Every non-guide model is treated as a package purchase; a model of any other class would
        // fail this cast.
        if (model instanceof GuideRestoredPurchaseCardModel) {
            final GuideRestoredPurchase purchase = ((GuideRestoredPurchaseCardModel) model).getGuideRestoredPurchase();
            name = purchase.getName();
            linkedUserId = purchase.getLinkedUserId();
            linkedUserEmail = purchase.getLinkedUserEmail();
        } else {
            final PackageRestoredPurchase purchase = ((PackageRestoredPurchaseCardModel) model).getPackageRestoredPurchase();
            name = purchase.getName();
            linkedUserId = purchase.getLinkedUserId();
            linkedUserEmail = purchase.getLinkedUserEmail();
        }

        final RestoredPurchaseCardViewHolder cardHolder = (RestoredPurchaseCardViewHolder) holder;
        cardHolder.mTitle.setText(name);
        final Date purchaseDate = model.getPurchaseDate();
        // A missing purchase date leaves the date text blank instead of keeping an old value on a
        // recycled holder.
        cardHolder.mDate.setText(purchaseDate != null ? DateHelper.getFormattedDate(getApplicationContext(), purchaseDate) : "");
        // A linked user id of 0 means the purchase is not linked to any account.
        if (linkedUserId != 0 && linkedUserId != mCurrentUserId && linkedUserEmail != null && !linkedUserEmail.isEmpty()) {
            // Reached only for a purchase linked to an account other than the current user's and
            // carrying a non-empty e-mail. For example, with current user 42, linked id 42 hides
            // the line, and linked id 7 with an e-mail shows it.
            cardHolder.mLinkedAccount.setText(getString(R.string.restored_purchase_card_linked_account, linkedUserEmail));
            cardHolder.mLinkedAccount.setVisibility(View.VISIBLE);
        } else {
            // Hidden on every other bind, so a recycled holder never keeps an earlier card's
            // account line.
            cardHolder.mLinkedAccount.setVisibility(View.GONE);
        }
    }
}
