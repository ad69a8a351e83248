/*
 * Supplies what SingleFragmentActivity asks for: the fragment class to host, the navigation item
 * and that no drawer is shown. onCreate adds the title once the superclass is set up.
 */
package com.garsavex.activities;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.fragments.AboutUsFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * Shows AboutUsFragment on its own screen, opened from the navigation drawer.
 */
public class AboutUsActivity extends SingleFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_dialog_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return AboutUsFragment.class;
    }

    @Override
    protected NavigationItem getNavigationItem()
    {
        return NavigationItem.ABOUT_US;
    }

    @Override
    protected boolean shouldShowNavigationDrawer()
    {
        // ABOUT_US is still reported as the navigation item even though the drawer is hidden.
        return false;
    }
}
