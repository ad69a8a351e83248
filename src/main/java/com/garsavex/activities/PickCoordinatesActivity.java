package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Lets the user pick a point on the map; the result comes back through
 * PickCoordinatesFragment.getActivityResult.
 */
public class PickCoordinatesActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return PickCoordinatesFragment.class;
    }

    public static Intent newIntent(double latitude, double longitude, String locationName, Context context)
    {
        return PickCoordinatesFragment.newIntent(latitude, longitude, locationName, context, PickCoordinatesActivity.class);
    }
}
