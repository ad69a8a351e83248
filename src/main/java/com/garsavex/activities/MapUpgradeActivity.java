package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;

/**
 * The maps upgrade wizard that MapUpgradeFragment.checkForMapsUpgrade starts when old maps are
 * installed.
 */
public class MapUpgradeActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return MapUpgradeFragment.class;
    }
}
