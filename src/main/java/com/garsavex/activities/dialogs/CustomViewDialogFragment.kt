package com.garsavex.activities.dialogs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garsavex.R
import com.garsavex.extensions.android.fragment.dpToPx

/**
 * Shows an optional message above a caller-supplied view, both wrapped in one container.
 */
open class CustomViewDialogFragment : AlertDialogFragment() {
    protected var customView: View? = null
    protected var text: CharSequence = ""
        get() = if (field.isNotEmpty()) field else arguments?.getString(ARG_CUSTOM_VIEW_MSG, "") ?: ""
    private val paddingTop: Int by lazy {
        dpToPx(16f)
    }
    private var rootView: View? = null

    companion object {
        /** The message shown above the custom view, kept in the arguments for a recreated dialog. */
        private const val ARG_CUSTOM_VIEW_MSG = "custom_view_message"

        @JvmStatic
        fun newInstance(args: Bundle, customView: View?): CustomViewDialogFragment {
            // The message is moved to its own key in the args only when a custom view is given.
            // Otherwise it stays in the args and text stays empty.
            val text = customView?.let {
                val msg = args.getString("message", "")
                args.remove("message")
                args.putString(ARG_CUSTOM_VIEW_MSG, msg)
                msg
            } ?: ""

            val fragment = CustomViewDialogFragment().apply {
                arguments = args
                this.text = text
                this.customView = customView
            }
            return fragment
        }
    }

    @SuppressLint("InflateParams")
    override fun buildUpon(builder: MaterialDialog.Builder): MaterialDialog.Builder {
        if (text.isNotEmpty()) {
            rootView = LayoutInflater.from(context).inflate(R.layout.custom_view_dialog_container, null, false)
            // The container layout must have a TextView with this id, or this throws.
            val textView = rootView?.findViewById<TextView>(R.id.message)!!
            // Without a title the message needs its own top spacing
            val paddingTopChanged = if (titleText.isNotEmpty()) {
                0
            } else {
                paddingTop
            }
            textView.setPadding(0, paddingTopChanged, textView.paddingRight, textView.paddingBottom)
            textView.text = text
            customView?.let {
                val viewGroup = rootView!! as ViewGroup
                viewGroup.addView(it)
            }
        } else {
            // Without a message the custom view is used bare. If it is also null, no custom view
            // is set.
            rootView = customView
        }
        rootView?.let {
            builder.customView(it, true)
        }
        return super.buildUpon(builder)
    }

    /**
     * Detach the shared view so a later rebuild can add it to a new parent; addView throws if the
     * child still has one.
     */
    override fun onDestroyView() {

        if (customView != null) {
            val parent = customView?.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(customView)
            }
        }
        super.onDestroyView()
    }
}
