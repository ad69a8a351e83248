/*
 * Shows a dialog whose custom view is a progress bar, optionally with a message above it.
 * onCreateDialog reads the maximum and cancelable flag from the arguments, buildUpon picks a
 * spinner or horizontal bar from them, and the parent places the bar in the dialog. After that,
 * progress and setMax update the live bar.
 */
package com.garsavex.activities.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.afollestad.materialdialogs.MaterialDialog
import com.garsavex.R

class ProgressDialogFragment : CustomViewDialogFragment() {
    /**
     * -1 means no maximum was given; it selects the indeterminate spinner layout and its own
     * dialog width.
     */
    private var maxProgress = 0
    private var progressBar: ProgressBar? = null;
    /**
     * Until buildUpon inflates the bar, only the field changes.
     */
    var progress: Int = 0
        set(value) {
            progressBar?.progress = value
            field = value
        }
    private var cancelableArg: Boolean = false

    companion object {
        const val ARG_MAX_PROGRESS = "max_progress"
        const val ARG_CANCELABLE = "is_cancelable"

        @JvmStatic
        fun newInstance(args: Bundle): ProgressDialogFragment {
            val fragment = ProgressDialogFragment().apply {
                text = args.getString("message", "")
                args.remove("message")
                arguments = args
            }
            return fragment
        }
    }

    override val desiredWidth: Int get() = if (maxProgress == -1) {
        resources.getDimensionPixelSize(R.dimen.width_progress_dialog_indeterminate)
    } else {
        super.desiredWidth
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Defaults: no maximum gives -1 (indeterminate), and the dialog is not cancelable unless
        // the arguments ask for it.
        maxProgress = arguments.getInt(ARG_MAX_PROGRESS, -1)
        cancelableArg = arguments.getBoolean(ARG_CANCELABLE,false)

        return super.onCreateDialog(savedInstanceState)
    }


    @SuppressLint("InflateParams")
    override fun buildUpon(builder: MaterialDialog.Builder): MaterialDialog.Builder {
        progressBar = if (maxProgress == -1) {
            activity.layoutInflater.inflate(R.layout.dialog_progress_indeterminate, null) as ProgressBar
        } else {
            activity.layoutInflater.inflate(R.layout.dialog_progress_horizontal, null) as ProgressBar
        }
        // With a message the parent adds the bar below the text; without one the bar is the whole
        // content.
        customView = progressBar
        builder.cancelable(cancelableArg)
        progressBar!!.max = maxProgress

        setCancelable(cancelableArg)

        return super.buildUpon(builder)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.let {
            // Also applied to touches outside the dialog, which builder.cancelable does not cover
            // here.
            it.setCancelable(cancelableArg)
            it.setCanceledOnTouchOutside(cancelableArg)
        }
    }

    /**
     * Only changes the bar's maximum; the spinner or horizontal layout chosen in buildUpon stays.
     */
    fun setMax(max: Int) {
        maxProgress = max
        progressBar?.max = maxProgress
    }
}
