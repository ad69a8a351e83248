/*
 * Decides when to show an in-app rating dialog, shows it, and also hosts two standalone prompts: a
 * push-notification warning and an account advertisement. The public handle methods either bump a
 * stored counter or call showPrompt, and most of them first ask suppressDisplay, which checks
 * resource flags, the locale blacklist, stored opt-out and rated flags, server config and a
 * hold-off window. showPrompt builds a three-button dialog and records the display time. Its
 * listeners write preferences, log analytics and, after a 3500 ms delay, open a store link or a
 * feedback screen. The finishOnDismiss field links handleGuideUpgrade to the dismiss listener.
 */
package com.garsavex.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.garsavex.AppState
import com.garsavex.DataController
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.IActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.EventAction
import com.garsavex.extensions.android.handler.Handlers
import com.garsavex.network.NetworkManager
import com.garsavex.network.NetworkManagerInterface
import java.util.concurrent.TimeUnit

/**
 * This class is responsible for handling any "prompt the user" functionality.
 */
class AppPrompter(private val activity: AbstractFragmentActivity) {

    private val resources: Resources
    private val ratingHandler: Handler
    private val preferences: UserSharedPreferences
    /**
     * Set only by handleGuideUpgrade and never cleared, so once it is set, dismissing any later
     * prompt from this instance also finishes the activity.
     */
    private var finishOnDismiss: Boolean = false

    val isDeviceBlackListedFromRating: Boolean

    init {
        resources = activity.resources
        // The no-argument Handler binds to the looper of the constructing thread, so this class
        // must be built on a thread that has one, normally the main thread.
        ratingHandler = Handler()
        preferences = DataController.getInstance().userSharedPreferences
        // Matches the system locale's language code against the blacklist array. It is read once
        // here, so a locale change during this instance's life is not picked up.
        isDeviceBlackListedFromRating = resources.getStringArray(R.array.app_rating_device_language_blacklist).contains(Resources.getSystem().configuration.locale.language)
    }

    /**
     * Displays the appropriate dialog when the user views a POI.
     */
    fun handlePoiView(): Boolean {
        var showed = false
        if (!suppressDisplay()) {
            val poiCount = preferences.poiViewCount
            val poiLimit = resources.getInteger(R.integer.app_prompter_poi_limit)

            // The prompt fires on the call that finds the count at limit minus one. With a limit
            // of 5, calls at counts 0 to 3 raise it to 4, and the next call shows the dialog. The
            // count is not reset, so each later view prompts again unless the hold-off or the
            // flags suppress it.
            if (poiCount < poiLimit - 1) {
                preferences.incrementPoiViewCount()
            } else {
                showPrompt(R.string.app_prompt_dialog_general_rate_title,
                        R.string.app_prompt_dialog_poi_rate_text, true)
                showed = true
            }
        }

        return showed
    }

    /**
     * Displays the appropriate dialog when the user opens the Guide.
     */
    fun handleGuideOpen(): Boolean {
        var showed = false

        if (!suppressDisplay()) {
            val guideCount = preferences.guideOpenCount
            val guideLimit = resources.getInteger(R.integer.app_prompter_guide_open_count)
            // Same counter scheme as handlePoiView, with its own stored count and limit, and the
            // same title and text.
            if (guideCount < guideLimit - 1) {
                preferences.incrementGuideOpenCount()
            } else {
                showPrompt(R.string.app_prompt_dialog_general_rate_title,
                        R.string.app_prompt_dialog_poi_rate_text, true)
                showed = true
            }
        }

        return showed
    }

    /**
     * Handles a guide upgrade; the activity is finished once the prompt is dismissed.
     */
    fun handleGuideUpgrade(): Boolean {
        var handled = false
        if (!suppressDisplay()) {
            // Set before showPrompt so the dismiss listener reads true when the user closes this
            // dialog.
            finishOnDismiss = true
            showPrompt(R.string.app_prompt_dialog_general_rate_title,
                    R.string.app_prompt_dialog_poi_rate_text, true)
            handled = true
        }
        return handled
    }

    /**
     * A generic rating dialog, shown without the "never ask again" checkbox.
     */
    fun handleGeneralRateDialog(): Boolean {
        var trigger = false
        // Only the enabled flag is checked here. Opt-out, rated, blacklist, server config and
        // hold-off do not apply, yet showPrompt still stamps the display time, which delays
        // counter-driven prompts.
        if (resources.getBoolean(R.bool.app_prompter_enabled)) {
            showPrompt(R.string.app_prompt_dialog_general_rate_title,
                    R.string.app_prompt_dialog_poi_rate_text, false)
            trigger = true
        }
        return trigger
    }

    /**
     * Checks to see if we can display a rating prompt to the user by evaluating
     * several factors.
     *
     * @return Whether the user must not be prompted by any method.
     */
    private fun suppressDisplay(): Boolean {
        // Checks run from local resource flags to stored preferences to server config, and any one
        // of them returning true suppresses the prompt.
        if (!resources.getBoolean(R.bool.app_prompter_enabled) || isDeviceBlackListedFromRating) {
            return true
        }

        if (preferences.appPromptOptedOut() || preferences.appPromptAlreadyRated) {
            return true
        }

        val config = AppState.getInstance().serverConfig
        if (!config.isEnhancedRatingEnabled) {
            return true
        }

        val holdoffHours = resources.getInteger(R.integer.app_prompter_holdoff_hours)

        val lastDisplayed = preferences.appPromptLastDisplayed
        // Hours become milliseconds. A 72-hour hold-off adds 259,200,000 ms to the last display
        // time.
        val earliestAllowedPromptTime = lastDisplayed + TimeUnit.MILLISECONDS.convert(holdoffHours.toLong(), TimeUnit.HOURS)

        val now = System.currentTimeMillis()
        // Strict comparison, so a prompt is allowed from the exact millisecond the hold-off ends.
        return now < earliestAllowedPromptTime
    }

    /**
     * Shows the "enhanced" rating prompt, which redirects the user to the App Store if they like it,
     * and otherwise prompts them for written feedback.
     */
    @SuppressLint("InflateParams")
    private fun showPrompt(titleResId: Int, textResId: Int, promptedByPoinum: Boolean) {
        val text = resources.getString(textResId)

        //The dialog is a dialog_warning layout with a checkbox
        val view = activity.layoutInflater.inflate(R.layout.dialog_warning, null)
        view.findViewById<TextView>(R.id.Dialog_Warning_Text).text = text
        val checkBox = view.findViewById<CheckBox>(R.id.Dialog_Warning_CheckBox)

        // Prompts from the general rate dialog hide the opt-out checkbox. Prompts from the
        // counters and from guide upgrades keep it.
        if (!promptedByPoinum) {
            checkBox.visibility = View.GONE
        }

        val prefs = preferences

        //Whether one of the dialog buttons was clicked
        var clicked = false

        // The click listener below tells the neutral button and the positive button apart. Every
        // other button falls into the "needs work" branch.
        val alertBuilder = activity.dialogManager.showPromptUser(resources.getString(titleResId),
                null, view,
                resources.getString(R.string.app_prompt_dialog_button_rate_like_it),
                resources.getString(R.string.app_prompt_dialog_button_rate_needs_work),
                resources.getString(R.string.app_prompt_dialog_button_rate_not_now))

        // Marking clicked stops the dismiss listener from logging a second, neutral event for the
        // same dialog.
        alertBuilder.setOnClickListener { _, which ->
            clicked = true
            if (checkBox.isChecked) {
                prefs.setAppPromptOptedOut()
            }
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.NEUTRAL_CLICKED, if (promptedByPoinum) "prompt" else "menu")
            } else {
                // Any non-neutral choice, including "needs work", marks the app as rated, so
                // suppressDisplay blocks all later counter-driven prompts.
                prefs.setAppPromptAlreadyRated()

                //Likes it
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.POSITIVE_CLICKED, if (promptedByPoinum) "prompt" else "menu")
                    prefs.setAppPromptAlreadyRated()

                    val intent = ActivityHelper.createExternalUrlIntent(
                            resources.getString(R.string.app_store_app_link) + "com.garsavex.miniapp_298511_free")
                    // The new-task flag is required because the intent is started from the
                    // application context rather than from an activity.
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    ViewHelper.showLongToast(activity.applicationContext, resources.getString(R.string.app_prompt_rate_like_it_call_to_action), 3500)

                    // The delay matches the toast's 3500 ms so the call to action is visible
                    // first. The application context lets the launch proceed even if the activity
                    // has gone.
                    Handlers.post(ratingHandler, 3500, TimeUnit.MILLISECONDS) {
                        activity.applicationContext.startActivity(intent)
                    }
                }
                //Needs work
                else {
                    ViewHelper.showLongToast(activity.applicationContext, resources.getString(R.string.app_prompt_rate_needs_work_call_to_action), 3500)
                    // Connectivity is checked when the delayed task runs, not at click time.
                    Handlers.post(ratingHandler, 3500, TimeUnit.MILLISECONDS) {
                        //Feedback needs to go online.
                        if (NetworkManager.getInstance().status != NetworkManagerInterface.Status.CONNECTED) {
                            // A finishing activity can no longer host a dialog, so the message
                            // falls back to a toast.
                            if (activity.isFinishing) {
                                ViewHelper.showLongToast(activity.applicationContext, resources.getString(R.string.dialog_need_to_go_online), 3500)
                            } else {
                                activity.dialogManager.showInfo(resources.getString(R.string.dialog_need_to_go_online))
                            }
                        } else {
                            val feedbackIntent = ActivityHelper.getSendFeedbackIntent(activity)
                            feedbackIntent.flags = feedbackIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.applicationContext.startActivity(feedbackIntent)
                        }
                    }
                    // Logged right away at click time, while the feedback screen opens 3500 ms
                    // later.
                    AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.NEGATIVE_CLICKED, if (promptedByPoinum) "prompt" else "menu")
                }
            }
        }
        // A dismissal with no button click is logged as neutral.
        alertBuilder.setOnDismissListener { _ ->
            if (!clicked) {
                AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.NEUTRAL_CLICKED, if (promptedByPoinum) "prompt" else "menu")
            }
            if (finishOnDismiss) {
                activity.finish()
            }
        }
        // The time is stamped as soon as the dialog is requested, before any answer, so the
        // hold-off starts even if the user ignores the dialog.
        prefs.setAppPromptLastDisplayed(System.currentTimeMillis())
    }

    companion object {

        /**
         * Shows the warning on every call while the stored flag allows it. Only pressing OK with
         * the box checked turns it off, and closing the dialog any other way keeps it on.
         */
        @JvmStatic
        @SuppressLint("InflateParams")
        fun showPushNotificationAlert(activity: IActivity) {
            val prefs = DataController.getInstance().userSharedPreferences

            if (prefs.shouldShowPushWarning()) {
                //Inflate a view that has a checkbox in it.
                val view = activity.activity.layoutInflater.inflate(R.layout.dialog_warning, null)
                view.findViewById<TextView>(R.id.Dialog_Warning_Text).setText(R.string.notifications_prompt_warning)
                val checkBox = view.findViewById<CheckBox>(R.id.Dialog_Warning_CheckBox)

                val dialogManager = activity.dialogManager
                val builder = dialogManager.showPromptUser(activity.getString(R.string.dialog_info_title), null, view, activity.getString(R.string.dialog_ok), null, null)

                builder.setOnClickListener{_, _ ->
                    if (checkBox.isChecked) {
                        prefs.setShowPushWarning(false)
                    }
                }
            }
        }

        /**
         * Opens the account intro with a message, only when the feature flag is on, nobody is
         * signed in and the hold-off has passed.
         */
        @JvmStatic
        fun showTripcloudAdvertisement(activity: Activity, message: String) {
            if (activity.resources.getBoolean(R.bool.enable_tripcloud_advertisement_prompts)) {
                val isUserSignedIn = UserAccountManager.getInstance().signedInUser != null
                if (!isUserSignedIn) {
                    val prefs = DataController.getInstance().userSharedPreferences
                    val currentTime = System.currentTimeMillis()
                    val lastDiaspayTime = prefs.tripcloudAdvertisementLastDisplayedTime
                    // TimeUnit.convert truncates, so 48 h 59 min counts as 48. With a hold-off of
                    // 48, the strict comparison needs at least 49 whole hours.
                    val hoursPassed = TimeUnit.HOURS.convert(currentTime - lastDiaspayTime, TimeUnit.MILLISECONDS)
                    val holdOffHours = activity.resources.getInteger(R.integer.tripcloud_advertisement_hold_off_hours)
                    if (hoursPassed > holdOffHours) {
                        // The time is stored before launching, so a quick repeat call inside the
                        // hold-off does not open the screen twice.
                        prefs.setTripcloudAdvertisementLastDisplayedTime(currentTime)
                        val accountIntro = AccountActivity.newIntent(activity, activity.resources.getIntArray(R.array.account_intro_slide_order_for_tripcloud_advertisement), message)
                        activity.startActivity(accountIntro)
                    }
                }
            }
        }
    }
}
