/*
 * Shows an HTML notification page either in a dialog or as a full activity, depending on screen
 * height. show builds a single intent through the fragment's newIntent; in the dialog case only
 * its extras are handed to a container dialog, otherwise the intent starts this activity. In the
 * activity case the fragment container's margins are removed and the app bar shadow is hidden so
 * the page fills the screen.
 */
package com.garsavex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.helpers.ActivityHelper;

public class WebViewNotificationActivity extends SingleFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both views are looked up and null-checked because the layout may lack them.
        final View fragmentView = findViewById(R.id.SingleFragmentActivity_FragmentContainer);
        if(fragmentView != null)
        {
            ((ViewGroup.MarginLayoutParams)fragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        final View appBarShadow = findViewById(R.id.SingleFragmentActivity_AppBarShadow);
        if(appBarShadow != null)
            appBarShadow.setVisibility(View.GONE);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return WebViewNotificationFragment.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Returning false for every item leaves menu selections unconsumed here.
        return false;
    }

    public static void show(String htmlFileUrl, AbstractFragmentActivity caller)
    {
        final DisplayMetrics displayMetrics = caller.getResources().getDisplayMetrics();
        // A dialog is used only when the screen height is at least 1.25 times the dialog content
        // height. For example, a 400 px dimension gives a 500 px threshold, so an 800 px tall
        // screen gets the dialog.
        final boolean useDialog = displayMetrics.heightPixels >= caller.getResources().getDimensionPixelSize(R.dimen.promo_dialog_content_height) * 1.25;

        final Intent intent = WebViewNotificationFragment.newIntent(htmlFileUrl, useDialog, caller, WebViewNotificationActivity.class);
        if(useDialog)
        {
            final ContainerDialogFragment dialog = new ContainerDialogFragment();
            // The intent's extras become the nested fragment's arguments, so both paths give the
            // fragment the same data.
            dialog.setNestedFragmentType(WebViewNotificationFragment.class, intent.getExtras());
            final IDialogManager dialogManager = caller.getDialogManager();
            // Any dialog already showing is dismissed first, so the new one replaces it.
            if(dialogManager.isShowingDialog())
                dialogManager.dismissDialog();
            caller.getDialogManager().show(dialog);
        }
        else
        {
            caller.startActivity(intent);
            // Runs right after startActivity so the new screen slides up.
            ActivityHelper.transitionSlideUp(caller);
        }
    }
}
