/*
 * Sizes the dialog window to a fixed width when it starts, and routes dismiss and cancel events to
 * a listener. A listener set through the setters is used first. When none is set, the hosting
 * activity is asked for one by the fragment's tag, provided it implements DialogFragmentCallbacks.
 * Each setter turns on retainInstance and returns the fragment, so calls can be chained.
 * onDestroyView clears the dismiss message of a retained dialog before the view is torn down.
 */
package com.garsavex.activities.dialogs

import android.content.DialogInterface
import android.support.v4.app.DialogFragment
import com.garsavex.R
import com.garsavex.helpers.TwLog

abstract class AbstractDialogFragment : DialogFragment(), DialogInterface {

    private var onDismissListener: ((DialogInterface) -> Unit)? = null

    private var onCancelListener: ((DialogInterface) -> Unit)? = null

    /**
     * Defaults to the width_dialog dimension in pixels and is applied in onStart; subclasses may
     * override it to size their window differently.
     */
    protected open val desiredWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.width_dialog)

    /**
     * Returns the activity when it implements DialogFragmentCallbacks and null when detached;
     * otherwise it throws unless the tag is exactly "no_callback_fragment_tag", so an attached
     * fragment with a null tag also throws.
     */
    protected val callbacks: DialogFragmentCallbacks?
        get() = when {
            activity is DialogFragmentCallbacks -> activity as DialogFragmentCallbacks
            activity != null && "no_callback_fragment_tag" != tag -> throw RuntimeException("HoldingActivity: " + activity +
                    "; must implement " + DialogFragmentCallbacks::class.java.name + " interface if you provide tag for dialog fragment")
            else -> null
        }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Asserts that a shown dialog always has a window; only the width attribute is changed
            // and written back.
            val window = it.window!!
            val params = window.attributes
            params.width = desiredWidth
            window.attributes = params
        }
    }

    override fun onDestroyView() {
        dialog?.let {
            // Only retained fragments clear the message, so tearing down their view does not send
            // the dialog's dismiss message.
            if (retainInstance) {
                it.setDismissMessage(null)
            }
        }

        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        TwLog.i(javaClass, "Dialog onDismiss: $this")
        var listener = onDismissListener
        // The activity fallback is consulted only when no listener was set directly; its Java
        // listener is wrapped as a lambda.
        if (listener == null && callbacks != null) {
            listener = callbacks!!.getOnDismissListener(tag)?.let { javaCb -> { d: DialogInterface -> javaCb.onDismiss(d) } }
        }
        listener?.invoke(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        TwLog.i(javaClass, "Dialog onCancel: $this")
        var listener = onCancelListener
        if (listener == null && callbacks != null) {
            listener = callbacks!!.getOnCancelListener(tag)?.let { javaCb -> { d: DialogInterface -> javaCb.onCancel(d) } }
        }
        listener?.invoke(dialog)
    }

    /**
     * Retaining the instance keeps the stored lambda across configuration changes, since a lambda
     * cannot be put in arguments.
     */
    fun setOnDismissListener(onDismissListener: ((DialogInterface) -> Unit)?): AbstractDialogFragment {
        this.retainInstance = true
        this.onDismissListener = onDismissListener
        return this
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?): AbstractDialogFragment {
        this.retainInstance = true
        this.onDismissListener = onDismissListener?.let { javaListener -> { d: DialogInterface -> javaListener.onDismiss(d) } }
        return this
    }

    fun setOnCancelListener(onCancelListener: ((DialogInterface) -> Unit)?): AbstractDialogFragment {
        this.retainInstance = true
        this.onCancelListener = onCancelListener
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener?): AbstractDialogFragment {
        this.retainInstance = true
        this.onCancelListener = onCancelListener?.let { javaListener -> { d: DialogInterface -> javaListener.onCancel(d) } }
        return this
    }

    /**
     * Does nothing when no dialog exists yet or any more.
     */
    override fun cancel() {
        if (dialog != null) {
            dialog!!.cancel()
        }
    }
}
