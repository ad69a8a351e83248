package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.purchase.UniversalPurchaseFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.models.PackageDeal;

/**
 * The purchase screen for the gift unlimited package: hosts the purchase fragment for the given
 * package deal, with the same extras the purchase screen reads.
 */
public class GiftUnlimitedPackageActivity extends AbstractFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_b);

        final FragmentManager fm = getSupportFragmentManager();
        final String tag = PurchaseFragment.class.getSimpleName();
        // After recreation the fragment manager restores the fragment under its tag.
        if (fm.findFragmentByTag(tag) == null)
        {
            final PackageDeal deal = (PackageDeal) getIntent().getSerializableExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM);
            final Fragment fragment = UniversalPurchaseFragment.newInstance(deal, getApplicationContext());
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(R.id.PurchaseActivity_FragmentContainer, fragment, tag).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results are handled by the fragment.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(PurchaseFragment.class.getSimpleName());
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    public static Intent newIntent(PackageDeal giftUnlimitedPackage, Context context, PurchaseSource purchaseSource)
    {
        final Intent intent = new Intent(context, GiftUnlimitedPackageActivity.class);
        intent.putExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM, giftUnlimitedPackage);
        intent.putExtra(PurchaseActivity.KEY_PURCHASE_SOURCE, purchaseSource);
        return intent;
    }
}
