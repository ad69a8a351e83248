/*
 * Builds a MaterialDialog from the argument bundle, with a title, a message and up to three
 * buttons, each read as a String or a string resource id. Every button routes back to onClick.
 * There, a negative press cancels and any other press dismisses, and the DialogAction becomes a
 * DialogInterface button constant. That constant goes to the click listener or, failing that, to
 * the activity's callbacks under this fragment's tag. Subclasses add to the builder through
 * buildUpon before the dialog is shown.
 */
package com.garsavex.activities.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garsavex.R

open class AlertDialogFragment : AbstractDialogFragment(), MaterialDialog.SingleButtonCallback {

    /**
     * Zero until setWindowSoftInputMode is called; onCreateDialog applies whatever value is stored
     * at creation time.
     */
    private var mWindowSoftInputMode: Int = 0
    /**
     * An empty field falls back to the ARG_MSG argument, so the getter yields bundle text until
     * something non-empty is assigned.
     */
    private var messageText: String = ""
        get() = if (!TextUtils.isEmpty(field)) field else getStringFromBundle(arguments, ARG_MSG)
    /**
     * A title given through setTitle wins over ARG_TITLE; an empty one falls back to the bundle.
     */
    protected var titleText: String = ""
        get() = if (!TextUtils.isEmpty(field)) field else getStringFromBundle(arguments, ARG_TITLE)
    private var onClickListener: ((DialogInterface, Int) -> Unit)? = null

    fun setOnClickListener(onClickListener: ((DialogInterface, Int) -> Unit)?): AlertDialogFragment {
        this.retainInstance = true
        this.onClickListener = onClickListener
        return this
    }

    fun setOnClickListener(onClickListener: DialogInterface.OnClickListener?): AlertDialogFragment {
        this.retainInstance = true
        this.onClickListener = onClickListener?.let { javaCallback ->
            { d: DialogInterface, w: Int -> javaCallback.onClick(d, w) }
        }
        return this
    }

    fun setTitle(title: String) {
        this.titleText = title
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialDialog.Builder(activity)
        val args = arguments

        val positiveButtonText = getStringFromBundle(args, ARG_POSITIVE_BUTTON_TITLE)
        // -1 marks an absent color, which makes the positive button use color_accent instead.
        var positiveButtonColor = args.getInt(ARG_POSITIVE_BUTTON_COLOR, -1)
        val secondaryButtonColor = ContextCompat.getColor(activity, R.color.secondary_text_dark)
        // A button is added only when its text resolves non-empty; with no
        // ARG_NEGATIVE_BUTTON_TITLE, for example, there is no negative button.
        if (positiveButtonText.isNotEmpty()) {
            builder.positiveText(positiveButtonText)
                    .positiveColor(if (positiveButtonColor == -1) ContextCompat.getColor(activity, R.color.color_accent) else positiveButtonColor)
                    .onPositive(this)
        }
        val negativeButtonText = getStringFromBundle(args, ARG_NEGATIVE_BUTTON_TITLE)
        if (negativeButtonText.isNotEmpty()) {
            builder.negativeText(negativeButtonText).negativeColor(secondaryButtonColor).onNegative(this)
        }
        val neutralButtonRes = getStringFromBundle(args, ARG_NEUTRAL_BUTTON_TITLE)
        if (neutralButtonRes.isNotEmpty()) {
            builder.neutralText(neutralButtonRes).neutralColor(secondaryButtonColor).onNeutral(this)
        }
        if (!titleText.isEmpty()) {
            builder.title(this.titleText)
        }
        // Reloads the message from the bundle, replacing any earlier value of the field.
        this.messageText = getStringFromBundle(args, ARG_MSG)
        if (messageText.isNotEmpty()) {
            builder.content(this.messageText)
        }
        // Subclass additions are applied last, so they can override anything set above.
        val act = buildUpon(builder).show()

        val window = act.window
        window?.setSoftInputMode(mWindowSoftInputMode)

        return act
    }

    protected open fun buildUpon(builder: MaterialDialog.Builder): MaterialDialog.Builder {
        return builder
    }

    /**
     * A String is returned as it is, and an Int above zero is resolved as a string resource.
     * Anything else, including 0, a negative Int or a missing key, gives "". For example,
     * putInt(ARG_TITLE, 0) yields no title.
     */
    private fun getStringFromBundle(args: Bundle, argName: String): String {
        val obj = args.get(argName)
        return when (obj) {
            is String -> obj
            is Int -> {
                val res = obj
                if (res > 0) getString(res) else ""
            }
            else -> ""
        }
    }

    /**
     * The mode is stored for dialogs created later and also set at once on a dialog that already
     * exists.
     */
    fun setWindowSoftInputMode(windowSoftInputMode: Int) {
        mWindowSoftInputMode = windowSoftInputMode
        if (dialog != null) {
            dialog!!.window!!.setSoftInputMode(windowSoftInputMode)
        }
    }

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {

        // cancel() goes through the dialog, so a negative press also reaches the onCancel listener
        // path; the other buttons dismiss.
        if (which == DialogAction.NEGATIVE) {
            cancel()
        } else {
            dismiss()
        }

        var listener = onClickListener
        if (listener == null && callbacks != null) {
            listener = callbacks!!.getOnClickListener(tag)?.let { javaListener ->
                { d: DialogInterface, w: Int -> javaListener.onClick(d, w) }
            }
        }
        // The fragment itself is passed as the DialogInterface, since the base class implements
        // that interface.
        listener?.invoke(this, getWhich(which))
    }

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_MSG = "message"
        const val ARG_ICON_RESID = "icon_resid"
        const val ARG_POSITIVE_BUTTON_COLOR = "positive_color"
        const val ARG_POSITIVE_BUTTON_TITLE = "positive_button"
        const val ARG_NEGATIVE_BUTTON_TITLE = "negative_button"
        const val ARG_NEUTRAL_BUTTON_TITLE = "neutral_button"

        @JvmStatic
        fun newInstance(args: Bundle): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Any action other than POSITIVE or NEUTRAL maps to BUTTON_NEGATIVE.
         */
        private fun getWhich(action: DialogAction): Int {
            return when (action) {
                DialogAction.POSITIVE -> DialogInterface.BUTTON_POSITIVE
                DialogAction.NEUTRAL -> DialogInterface.BUTTON_NEUTRAL
                else -> DialogInterface.BUTTON_NEGATIVE
            }
        }
    }

}
