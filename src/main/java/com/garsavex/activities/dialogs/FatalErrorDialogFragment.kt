/*
 * Shows an alert dialog built from the given argument bundle, and finishing the hosting activity
 * whenever the dialog is dismissed, by any means.
 */
package com.garsavex.activities.dialogs

import android.content.DialogInterface
import android.os.Bundle

class FatalErrorDialogFragment : AlertDialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): FatalErrorDialogFragment {
            val fragment = FatalErrorDialogFragment().apply {
                arguments = args
            }
            return fragment
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        activity.finish()
    }

}
