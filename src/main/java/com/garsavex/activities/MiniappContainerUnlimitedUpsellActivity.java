package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Offers the container app's unlimited package to users of the mini app.
 */
public class MiniappContainerUnlimitedUpsellActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return MiniappContainerUnlimitedUpsellFragment.class;
    }

    public static Intent newIntent(Context context)
    {
        return new Intent(context, MiniappContainerUnlimitedUpsellActivity.class);
    }
}
