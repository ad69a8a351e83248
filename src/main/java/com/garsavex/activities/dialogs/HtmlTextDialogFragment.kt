/*
 * Shows a message written in HTML: the message argument is parsed into styled text with a list tag
 * handler and dropped from the arguments, so the parent shows it above its custom view.
 */
package com.garsavex.activities.dialogs

import android.os.Bundle
import android.text.Html
import com.garsavex.helpers.ListTagHandler

class HtmlTextDialogFragment : CustomViewDialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): HtmlTextDialogFragment {
            val fragment = HtmlTextDialogFragment().apply {
                text = Html.fromHtml(args.getString("message", ""), null, ListTagHandler())
                args.remove("message")
                arguments = args
            }
            return fragment
        }
    }

}
