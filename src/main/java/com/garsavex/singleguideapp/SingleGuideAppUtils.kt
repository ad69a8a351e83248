package com.garsavex.singleguideapp

import android.app.Activity
import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity

import com.garsavex.DataController
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.Asyncer
import com.garsavex.models.Language

/**
 * Helpers of an app built around a single guide (R.integer.single_guide_app_guide_id).
 */
object SingleGuideAppUtils {

    private const val UPDATE_WAITING_DIALOG_TAG = "single_guide_app_update_waiting_dialog"

    /**
     * Set while the guide is updated in the background by [UpdateSingleGuide].
     */
    @Volatile
    private var updateInProgress = false

    /**
     * @return the id of the app's guide, 0 if the app is not a single guide app
     */
    @JvmStatic
    fun getSingleGuideId(context: Context): Int = context.resources.getInteger(R.integer.single_guide_app_guide_id)

    @JvmStatic
    fun isSingleGuideApp(context: Context): Boolean = getSingleGuideId(context) > 0

    /**
     * @return whether the app is a single guide app whose guide the user has not bought
     */
    @JvmStatic
    fun isNonValueSingleGuideApp(context: Context): Boolean =
            isSingleGuideApp(context) && !GuideManager.getInstance().currentGuideList.isValue(getSingleGuideId(context))

    /**
     * @return the app's guide as the current guide list has it, null if not listed
     */
    @JvmStatic
    fun getSingleGuide(context: Context): GuideDataModel? =
            GuideManager.getInstance().currentGuideList.getGuideDataModel(getSingleGuideId(context))

    @JvmStatic
    fun setBackgroundGuideUpdateInProgress(inProgress: Boolean) {
        updateInProgress = inProgress
    }

    @JvmStatic
    fun isUpdateInProgress(): Boolean = updateInProgress

    @JvmStatic
    fun setMandatoryFirstGuideUpdateCompleted(language: Language, completed: Boolean) {
        DataController.getInstance().userSharedPreferences.setSingleGuideAppMandatoryFirstGuideUpdateCompleted(language, completed)
    }

    /**
     * Starts the mandatory first update of the app's downloaded guide in the background, once per
     * language.
     */
    @JvmStatic
    @Synchronized
    fun updateSingleGuideIfNeeded(context: Context, language: Language) {
        if (isSingleGuideApp(context)
                && GuideManager.getInstance().currentGuideList.isDownloaded(getSingleGuideId(context), language)
                && !DataController.getInstance().userSharedPreferences.isSingleGuideAppMandatoryFirstGuideUpdateCompleted(language)
                && !updateInProgress) {
            updateInProgress = true
            Asyncer.doAsync(Runnable {
                try {
                    UpdateSingleGuide(language, context).run()
                } finally {
                    // Also clears the flag when the update throws
                    updateInProgress = false
                }
            })
        }
    }

    /**
     * Shows a waiting dialog until [dismissUpdateWaitingDialog] is called, when the update finished.
     */
    @JvmStatic
    fun showUpdateWaitingDialog(dialogManager: IDialogManager, context: Context) {
        dialogManager.show(dialogManager.buildProgress(null, context.getString(R.string.dialog_wait_text),
                IDialogManager.PROGRESS_INDETERMINATE, null, false), UPDATE_WAITING_DIALOG_TAG)
    }

    /**
     * @return whether the waiting dialog was showing in the activity
     */
    @JvmStatic
    fun dismissUpdateWaitingDialog(activity: Activity?): Boolean {
        val dialog = (activity as? FragmentActivity)?.supportFragmentManager
                ?.findFragmentByTag(UPDATE_WAITING_DIALOG_TAG) as? DialogFragment ?: return false
        dialog.dismissAllowingStateLoss()
        return true
    }
}
