/*
 * Lets the signed-in user request an email change: the fragment shows the current address,
 * validates the typed one live, and sends it through UserAccountManager. Input text is restored
 * from saved state or arguments, and the send button is enabled only while the trimmed text is a
 * valid email pattern. A send locks orientation and shows a waiting dialog, then the EventBus
 * success or failure events dismiss it and unlock orientation. Success opens CheckEmailActivity
 * and finishes this activity, while failure shows an inline or generic error.
 */
package com.garsavex.activities.account

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.garsavex.R
import com.garsavex.account.SendEmailChangeEmailFailedEvent
import com.garsavex.account.SendEmailChangeEmailSuccessfulEvent
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.helpers.ActivityHelper
import de.greenrobot.event.EventBus

class ChangeEmailFragment : AbstractFragment(), View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {

    companion object {
        private const val KEY_USER_EMAIL = "USER_EMAIL"
    }

    override fun getContentViewResourceId(): Int = R.layout.fragment_change_email

    /**
     * Lazy view lookups resolve on first use, so they must not be touched before onViewCreated;
     * the !! throws if the view is absent.
     */
    private val scrollView by lazy {
        view?.findViewById<ScrollView>(R.id.change_email_fragment_scroll_view)!!
    }

    private val emailInputLayout by lazy {
        view?.findViewById<TextInputLayout>(R.id.change_email_fragment_text_input_layout_email)!!
    }

    private val emailInput by lazy {
        view?.findViewById<EditText>(R.id.change_email_fragment_input_email)!!
    }

    private val sendButton by lazy {
        view?.findViewById<Button>(R.id.change_email_fragment_button_send)!!
    }

    /**
     * Initial field text, taken from saved state or arguments; a missing key gives "".
     */
    private var email: String = ""

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before setText below so that the restored text is shown.
        parseArguments(savedInstanceState)

        // set description
        val text = getView()?.findViewById<TextView>(R.id.change_email_fragment_description)
        text?.let {
            // Requires a signed-in user, since !! throws otherwise.
            text.text = getString(R.string.change_email_fragment_description, UserAccountManager.getInstance().signedInUser!!.email)
        }

        emailInput.setText(email)
        sendButton.setOnClickListener(this)
        emailInput.setOnFocusChangeListener(this)
        emailInput.addTextChangedListener(this)
        emailInput.setOnEditorActionListener(this)
        // Sets the initial enabled state, because the text watcher only reacts to later edits.
        updateSendButtonState()
        showSoftTouchKeyboard(emailInput)
        // Paired with the unregister in onDestroyView, so events are only delivered while this
        // view exists.
        EventBus.getDefault().register(this)
    }

    private fun parseArguments(savedInstanceState: Bundle?) {
        // Saved state takes priority over arguments, so text typed before a recreation wins over
        // the initial value; arguments must then be non-null.
        val extras: Bundle = savedInstanceState ?: arguments!!
        email = extras.getString(KEY_USER_EMAIL, "")
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stores the trimmed text under the same key that parseArguments reads.
        outState?.putString(KEY_USER_EMAIL, emailInput.text.toString().trim())
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        val viewId = v.id
        when (viewId) {
            R.id.change_email_fragment_button_send -> {
                sendEmailChangeEmail(emailInput.text.toString().trim())
            }
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                hideKeyboardAndClearFocus()
                // The keyboard Done path bypasses the disabled button, so validity is checked
                // again here.
                if (hasEmail()) {
                    sendEmailChangeEmail(emailInput.text.toString().trim())
                }
            }
        }

        // Returning false leaves the action reported as not consumed.
        return false
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (v == emailInput && hasFocus) {
            smoothScrollToEmailInput()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateSendButtonState()
        // Any edit clears an error shown by a failed request.
        emailInputLayout.error = ""
    }

    override fun afterTextChanged(s: Editable) {

    }

    private fun hasEmail(): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(emailInput.text.toString().trim()).matches()
    }

    private fun updateSendButtonState() {
        sendButton.isEnabled = hasEmail()
    }

    private fun hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null)
        emailInput.clearFocus()

        // Moving focus to the container keeps the field from taking focus back.
        val container = findViewById(R.id.change_email_fragment_main_container)!!
        container.requestFocus()
    }

    private val scrollToEmailInputRunnable = Runnable {
        // Rechecked because the delayed call can run after the view is destroyed.
        if (!isViewDestroyed()) {
            scrollView.smoothScrollTo(0, findViewById(R.id.change_email_fragment_text_input_layout_email)!!.top)
        }
    }

    private fun smoothScrollToEmailInput() {
        if (!isViewDestroyed()) {
            // Removing the pending callback first leaves at most one scroll queued, which fires
            // 1000 ms after the latest focus gain.
            scrollView.removeCallbacks(scrollToEmailInputRunnable)
            scrollView.postDelayed(scrollToEmailInputRunnable, 1000)
        }
    }

    private fun sendEmailChangeEmail(email: String) {
        // Orientation stays locked until a result event unlocks it, and every handler branch below
        // does so.
        ActivityHelper.lockOrientation(activity)
        showWaitingDialog()
        UserAccountManager.getInstance().sendEmailChangeEmailAsync(email, language)
    }

    @Suppress("unused")
    fun onEventMainThread(event: SendEmailChangeEmailSuccessfulEvent) {
        dialogManager.dismissDialog()
        val activity = getActivity()
        ActivityHelper.unlockOrientation(activity)

        // Reads the current field text rather than the value that was sent.
        val intent = CheckEmailActivity.newIntent(CheckEmailActivity.Action.CHANGE_EMAIL, emailInput.text.toString().trim(), activity)
        startActivity(Intent(intent))
        ActivityHelper.transitionSlideUp(activity)
        activity.finish()
    }

    @Suppress("unused")
    fun onEventMainThread(event: SendEmailChangeEmailFailedEvent) {
        dialogManager.dismissDialog()

        val errorMessage = event.errorMessage
        if (errorMessage != null) {
            // Only code 1010 with a message shows it inline on the field; any other code, or a
            // null message, gives a generic toast.
            when (event.errorCode) {
                1010 -> {
                    emailInputLayout.error = errorMessage
                    showSoftTouchKeyboard(emailInput)
                    ActivityHelper.unlockOrientation(activity)
                }

                else -> {
                    ActivityHelper.unlockOrientation(activity)
                    showGenericErrorToast()
                }
            }
        } else {
            ActivityHelper.unlockOrientation(activity)
            showGenericErrorToast()
        }
    }
}
