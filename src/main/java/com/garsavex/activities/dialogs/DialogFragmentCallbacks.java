package com.garsavex.activities.dialogs;

import android.content.DialogInterface;

/**
 * Implemented by activities that show tagged dialog fragments: the dialog asks its host for the
 * listeners that belong to its tag. Each method may return null when the host has no listener for
 * the tag.
 */
public interface DialogFragmentCallbacks {

    DialogInterface.OnClickListener getOnClickListener(String dialogFragmentTag);

    DialogInterface.OnDismissListener getOnDismissListener(String dialogFragmentTag);

    DialogInterface.OnCancelListener getOnCancelListener(String dialogFragmentTag);
}
