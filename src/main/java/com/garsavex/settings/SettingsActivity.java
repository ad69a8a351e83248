/*
 * Shows the settings fragment in a single-fragment activity that uses the settings title and the
 * settings navigation item.
 */
package com.garsavex.settings;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

public class SettingsActivity extends SingleFragmentActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.nav_drawer_settings);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SettingsFragment.class;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.SETTINGS;
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        // Returning false turns the navigation drawer off for this screen, even though a
        // navigation item is still reported.
        return false;
    }
}
