/*
 * Supplies the fragment class that the single-fragment host shows, and builds the explicit intent
 * that opens this screen without any extras.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Shows the Mastercard Austria notice after a guide download.
 */
public class MastercardAustriaPostDownloadDialogActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return MastercardAustriaPostDownloadDialogFragment.class;
    }

    /**
     * The caller only serves as the context of the intent.
     */
    public static Intent newIntent(Activity caller)
    {
        return new Intent(caller, MastercardAustriaPostDownloadDialogActivity.class);
    }
}
