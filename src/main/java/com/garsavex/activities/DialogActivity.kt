/*
 * Shows a prompt over a full-screen background image and reports which button closed it. The
 * caller builds the intent with newIntent, which carries the title, message and button labels as
 * extras. onCreate passes them to DialogManager, records the last clicked button, and posts that
 * value as a DialogActivityResult on EventBus when the prompt is dismissed. The activity then
 * finishes.
 */
package com.garsavex.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.widget.ImageView

import com.garsavex.R
import com.garsavex.activities.dialogs.DialogManager
import com.garsavex.extensions.android.activity.Activities

import de.greenrobot.event.EventBus

internal class DialogActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val content = findViewById<ViewGroup>(android.R.id.content)
    val background = ImageView(this)
    // The image fills the content root, so only the cover shows behind the prompt.
    background.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT)
    background.scaleType = ImageView.ScaleType.CENTER_CROP
    background.setImageResource(R.drawable.bg_guide_cover_fallback)
    content.addView(background)

    Activities.lockOrientation(this)
    // Stays BUTTON_NEGATIVE if the prompt is dismissed without a click; otherwise it holds the
    // last button pressed.
    var result = DialogInterface.BUTTON_NEGATIVE
    DialogManager.newInstance(supportFragmentManager, this).showPromptUser(
        intent.getStringExtra(KEY_DIALOG_TITLE),
        intent.getStringExtra(KEY_DIALOG_MESSAGE),
        null,
        intent.getStringExtra(KEY_DIALOG_POSITIVE),
        intent.getStringExtra(KEY_DIALOG_NEGATIVE),
        intent.getStringExtra(KEY_DIALOG_NEUTRAL)
    ).setOnClickListener(
        { _, which -> result = which }
    ).setOnDismissListener(
        {
          // Dismissal is the single exit: orientation is unlocked, the result is posted, and the
          // activity finishes, in that order.
          Activities.unlockOrientation(this@DialogActivity)
          EventBus.getDefault().post(DialogActivityResult(result))
          finish()
        }
    )
  }

  /**
   * Posted on the default EventBus so any registered subscriber, such as
   * DeeplinkHandlerActivity.onEvent, can act on the choice.
   */
  internal data class DialogActivityResult(
    val which: Int = DialogInterface.BUTTON_NEGATIVE)

  companion object {
    private val KEY_DIALOG_TITLE = "com.garsavex.activities.DialogActivity.DIALOG_TITLE"
    private val KEY_DIALOG_MESSAGE = "com.garsavex.activities.DialogActivity.DIALOG_MESSAGE"
    private val KEY_DIALOG_POSITIVE = "com.garsavex.activities.DialogActivity.DIALOG_POSITIVE"
    private val KEY_DIALOG_NEGATIVE = "com.garsavex.activities.DialogActivity.DIALOG_NEGATIVE"
    private val KEY_DIALOG_NEUTRAL = "com.garsavex.activities.DialogActivity.DIALOG_NEUTRAL"

    fun newIntent(
      title: String?,
      message: String,
      positive: String,
      negative: String?,
      neutral: String?,
      context: Context
    ): Intent {
      val intent = Intent(context, DialogActivity::class.java)
      // NEW_TASK lets a non-activity context start this, and matches how DeeplinkHandlerActivity
      // launches it.
      intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
      intent.putExtra(KEY_DIALOG_TITLE, title)
      intent.putExtra(KEY_DIALOG_MESSAGE, message)
      intent.putExtra(KEY_DIALOG_POSITIVE, positive)
      intent.putExtra(KEY_DIALOG_NEGATIVE, negative)
      intent.putExtra(KEY_DIALOG_NEUTRAL, neutral)
      return intent
    }
  }
}
