/*
 * Acts as a short-lived trampoline for an incoming deeplink. The caller builds it with newIntent,
 * which packs the source intent's data, extras, action and categories. onCreate rebuilds that
 * intent to start MainActivity, then hands the deeplink to DeeplinkManager and registers on
 * EventBus. DeeplinkManager calls onProcessed, which either starts the routed intent and finishes,
 * or opens DialogActivity and keeps the intent. The button result DialogActivity posts arrives in
 * onEvent, which starts the kept intent on a positive click and finishes.
 */
package com.garsavex.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.garsavex.deeplink.DeeplinkListener
import com.garsavex.deeplink.DeeplinkManager
import com.garsavex.extensions.android.activity.Activities

import de.greenrobot.event.EventBus

/**
 * Lives only until the routed intent starts or the dialog result arrives.
 */
internal class DeeplinkHandlerActivity : AppCompatActivity(), DeeplinkListener {

  /**
   * Set by the first onResume; a later resume finishes the activity.
   */
  private var wasResumed: Boolean = false
  /**
   * Non-null only when a dialog was shown for an intent that is not dialog-only.
   */
  private var deeplinkIntent: Intent? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A recreated instance finishes at once, so MainActivity is not started and the deeplink is
    // not handled a second time.
    if (savedInstanceState != null) {
      finish()
      return
    }
    Activities.lockOrientation(this)

    // Start the main activity with the action, categories and data of the original intent.
    val mainIntent = Intent(applicationContext, MainActivity::class.java)
    mainIntent.putExtras(intent)
    mainIntent.action = intent.getStringExtra(KEY_ACTION)
    val categories = intent.getStringArrayExtra(KEY_CATEGORIES)
    // newIntent always stores an array here, empty when the source had no categories.
    for (category in categories) {
      mainIntent.addCategory(category)
    }
    val dataString = intent.getStringExtra(KEY_DATA)
    val data = if (dataString != null) Uri.parse(dataString) else null
    mainIntent.data = data
    startActivity(mainIntent)

    // This activity serves as both Context and listener, so the result comes back through
    // onProcessed.
    DeeplinkManager.get().handleDeeplink(intent, this, this)
    EventBus.getDefault().register(this)
  }

  override fun onProcessed(intent: Intent?) {
    if (intent == null) {
      return
    }
    // The fragment manager is destroyed once the activity is gone, so nothing is started from a
    // dead activity.
    if (supportFragmentManager.isDestroyed) {
      return
    }
    // A missing SHOW_DIALOG flag counts as false, so the routed intent starts directly.
    if (!intent.getBooleanExtra("com.garsavex.deeplink.IntentRouter.SHOW_DIALOG", false)) {
      this.startActivity(intent)
      this.finish()
      return
    }

    // Show a dialog; unless it is dialog-only, keep the deeplink intent to start once the
    // prompt is confirmed.
    val title = intent.getStringExtra("com.garsavex.deeplink.IntentRouter.DIALOG_TITLE")
    val message = intent.getStringExtra("com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE")
    val positive = intent.getStringExtra("com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE")
    val negative = intent.getStringExtra("com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE")
    val neutral = intent.getStringExtra("com.garsavex.deeplink.IntentRouter.DIALOG_NEUTRAL")
    this.startActivity(DialogActivity.newIntent(title, message, positive, negative, neutral, this))

    // Defaults to true, so a missing flag means show the dialog only and never start the intent.
    val onlyPrompt = intent.getBooleanExtra("com.garsavex.deeplink.IntentRouter.DIALOG_ONLY", true)
    if (!onlyPrompt) {
      // NEW_TASK is needed because onEvent starts this intent from the application context rather
      // than an activity.
      intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
      this.deeplinkIntent = intent
    }
  }

  fun onEvent(result: DialogActivity.DialogActivityResult) {
    // Other buttons, and a dismissal with no click (reported as negative), only finish.
    if (result.which == DialogInterface.BUTTON_POSITIVE && deeplinkIntent != null && deeplinkIntent!!.getBooleanExtra("com.garsavex.deeplink.IntentRouter.DIALOG_ONLY", true) == false) {
      applicationContext.startActivity(deeplinkIntent)
    }
    finish()
  }

  override fun onDestroy() {
    // Paired with the register call at the end of onCreate.
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    // Finish when resumed a second time.
    if (wasResumed) {
      finish()
    }
    wasResumed = true
  }

  companion object {
    private const val KEY_DATA = "com.garsavex.activities.DeeplinkHandlerActivity.KEY_DATA"
    private const val KEY_ACTION = "com.garsavex.activities.DeeplinkHandlerActivity.KEY_ACTION"
    private const val KEY_CATEGORIES =
        "com.garsavex.activities.DeeplinkHandlerActivity.KEY_CATEGORIES"

    @JvmStatic
    fun newIntent(sourceIntent: Intent, context: Context): Intent {
      val intent = Intent(context.applicationContext, DeeplinkHandlerActivity::class.java)
      intent.data = sourceIntent.data
      // This reads the data set on the line above, so the source URI is also carried as a string
      // extra for onCreate to re-parse.
      intent.putExtra(KEY_DATA, intent.dataString)

      intent.putExtras(sourceIntent)
      intent.putExtra(KEY_ACTION, sourceIntent.action)
      // Stored as an array because Intent cannot carry a category set as one extra.
      intent.putExtra(KEY_CATEGORIES, sourceIntent.categories?.toTypedArray() ?: emptyArray())
      intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_ANIMATION
      return intent
    }
  }
}
