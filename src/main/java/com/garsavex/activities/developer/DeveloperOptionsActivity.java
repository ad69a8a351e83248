/*
 * Opens DeveloperOptionsFragment in its own activity, titled with the drawer entry's string. It
 * reports DEVELOPER_OPTIONS as its navigation item while returning false from
 * shouldShowNavigationDrawer.
 */
package com.garsavex.activities.developer;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * Shows DeveloperOptionsFragment on its own screen, opened from the navigation drawer.
 */
public class DeveloperOptionsActivity extends SingleFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.nav_drawer_developer_options);
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass()
	{
		return DeveloperOptionsFragment.class;
	}

	@Override
	protected NavigationItem getNavigationItem()
	{
		return NavigationItem.DEVELOPER_OPTIONS;
	}

	@Override
	protected boolean shouldShowNavigationDrawer()
	{
		return false;
	}
}
