/*
 * The activity takes a PackageDeal and a PurchaseSource as extras built by newIntent, titles
 * itself from the deal and hosts GiftUnlimitedPackageFragment, which reads the deal from its
 * arguments under the same key. The fragment shows the deal's title, description and included
 * items. It requests store information for the deal's in-app product id, then shows the price and
 * keeps that information. A click on the action starts store billing when online. A successful
 * purchase hands the deal, the signed-in user id, the store information and the last known
 * location to GuideManager.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.PackageDeal;

import java.util.Collections;
import java.util.List;

/**
 * The purchase screen of the gift unlimited package: what the package includes, its store price
 * and the action that buys it in the store.
 */
public class GiftUnlimitedPackageActivity extends SingleFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast expects the PackageDeal put in by newIntent; without that extra this throws
        // NullPointerException.
        setTitle(((PackageDeal) getIntent().getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM)).getTitle());
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return GiftUnlimitedPackageFragment.class;
    }

    /**
     * Both extras use PurchaseActivity's keys, which this screen's fragment reads back.
     */
    public static Intent newIntent(PackageDeal giftUnlimitedPackage, Context context, PurchaseSource purchaseSource)
    {
        final Intent intent = new Intent(context, GiftUnlimitedPackageActivity.class);
        intent.putExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM, giftUnlimitedPackage);
        intent.putExtra(PurchaseActivity.KEY_PURCHASE_SOURCE, purchaseSource);
        return intent;
    }

    /**
     * A store purchase of the package is reported to the server as a mobile sale, as packages are.
     */
    public static class GiftUnlimitedPackageFragment extends AbstractGuideBillingFragment
    {
        private PackageDeal mGiftPackage;
        /**
         * Null until onInAppInformationRetrieved sees this package's product id;
         * onSuccessfulPurchase falls back to a minimal object while it is null.
         */
        private InAppPurchaseInformation mStoreInformation;

        @Override
        protected int getContentViewResourceId()
        {
            return R.layout.fragment_gift_unlimited_package;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            mGiftPackage = (PackageDeal) getArguments().getSerializable(PurchaseActivity.KEY_PURCHASABLE_ITEM);
            // The same deal also goes into the inherited mItemToPurchase field.
            mItemToPurchase = mGiftPackage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);
            ((TextView) findViewById(R.id.title)).setText(mGiftPackage.getTitle());
            // The description is optional; without it the description text and included items stay
            // as the layout has them.
            if (mGiftPackage.getDescription() != null)
            {
                ((TextView) findViewById(R.id.description)).setText(mGiftPackage.getDescription().intro);
                DecorationHelper.populateWhatsIncluded(mGiftPackage.getDescription().items, (ViewGroup) findViewById(R.id.info));
            }
            findViewById(R.id.action).setOnClickListener(this);
            // Asks for store data of this one product only; the answer comes back through
            // onInAppInformationRetrieved.
            updateInAppPurchaseInformation(Collections.singletonList(mGiftPackage.getInAppProductId()));
            return mContentView;
        }

        @Override
        public void onClick(View v)
        {
            // A purchase starts only for the action view and only with a connection; the check is
            // given the offline message.
            if (v.getId() == R.id.action && isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable)))
            {
                startMarketBilling(mGiftPackage);
            }
        }

        @Override
        public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList)
        {
            super.onInAppInformationRetrieved(inAppInfoList);
            for (InAppPurchaseInformation information : inAppInfoList)
            {
                // Matched by product id; once the view is destroyed, neither the price nor
                // mStoreInformation is set.
                if (information.getInAppProductId().equals(mGiftPackage.getInAppProductId()) && !isViewDestroyed())
                {
                    mStoreInformation = information;
                    ((TextView) findViewById(R.id.price)).setText(information.getPrice());
                }
            }
        }

        @Override
        public void onSuccessfulPurchase(String sku, String orderId, String purchaseToken)
        {
            // If store data never arrived, a minimal object is built from the sku alone, so the
            // order id and purchase token are still passed on.
            final InAppPurchaseInformation information = mStoreInformation != null ? mStoreInformation
                    : new InAppPurchaseInformation(sku, null, null, null);
            information.setOrderId(orderId);
            information.setPurchaseToken(purchaseToken);
            GuideManager.getInstance().acquirePackageAsync(mGiftPackage, UserAccountManager.getInstance().getSignedInUserId(),
                    0, 0, true, information, LocationManager.getInstance().getLastKnownLocation());
        }

        /**
         * Nothing on this screen is refreshed after a purchase.
         */
        @Override
        public void refreshAfterPurchase(Bundle args)
        {
        }
    }
}
