/*
 * Hosts the restore purchases fragment in a single-fragment activity with a fixed title, no
 * navigation drawer and no menu handling of its own. The two newIntent overloads put the
 * return-to-guide-list and automatic-restore flags into the launch intent as boolean extras.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.RestorePurchasesFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

public class RestorePurchasesActivity extends SingleFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.common_restore_purchases);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return RestorePurchasesFragment.class;
    }

    @Override
    protected NavigationItem getNavigationItem()
    {
        // Marks this screen's entry in the navigation items even though the drawer is hidden.
        return NavigationItem.RESTORE_PURCHASES;
    }

    @Override
    protected boolean shouldShowNavigationDrawer()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Returning false for every item leaves all menu selections unconsumed here.
        return false;
    }

    public static Intent newIntent(boolean returnToGuideListAfterRestore, Context context)
    {
        // This shorter form always leaves automatic restore off.
        return newIntent(returnToGuideListAfterRestore, false, context);
    }

    public static Intent newIntent(boolean returnToGuideListAfterRestore, boolean startRestoreAutomatically, Context context)
    {
        final Intent intent = new Intent(context, RestorePurchasesActivity.class);
        // The two keys use different naming styles; whatever reads these flags must use exactly
        // these strings.
        intent.putExtra("RETURN_TO_GUIDE_LIST_AFTER_RESTORE", returnToGuideListAfterRestore);
        intent.putExtra("KEY_START_RESTORE_AUTOMATICALLY", startRestoreAutomatically);
        return intent;
    }
}
