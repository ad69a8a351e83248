/*
 * Runs one background update of the single guide for a given language. It loads the stored guide,
 * checks the network, downloads facilities and then the guide, and only if both succeed does it
 * refresh the guide list, record the mandatory first update for the language and post a sticky
 * event. A shared "background update in progress" flag is set on entry and cleared before the
 * method returns normally or throws its own exception.
 */
package com.garsavex.singleguideapp

import android.content.Context

import com.garsavex.account.UserAccountManager
import com.garsavex.background.tasks.DownloadFacilitiesTask
import com.garsavex.background.tasks.DownloadGuideTask
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.services.download.Mode

import de.greenrobot.event.EventBus

class UpdateSingleGuide(private val language: Language, context: Context) : Runnable {

    private val applicationContext: Context

    init {
        // Only the application context is kept, so the runnable holds no reference to the caller's
        // context.
        this.applicationContext = context.applicationContext
    }

    override fun run() {
        SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(true)
        val model = SingleGuideAppUtils.getSingleGuide(applicationContext)
        // A missing model or transient guide clears the flag first, then throws.
        val guide = model?.transientGuide ?: run {
            SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(false)
            throw IllegalStateException("Could not find guide!")
        }
        if (!NetworkManager.getInstance().isActiveNetworkConnected) {
            TwLog.i(javaClass, "Internet connection currently unavailable, aborting guide download!")
            SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(false)
            return
        }
        val facilitiesTask = DownloadFacilitiesTask(guide, applicationContext).performTaskWork()
        // The guide download is attempted only after the facilities download succeeds. A failure
        // at either step skips the completion flag and the event.
        if (facilitiesTask.isSuccess) {
            val guideTask = DownloadGuideTask(guide, applicationContext, Mode.download).performTaskWork()
            if (guideTask.isSuccess) {
                GuideManager.getInstance().updateGuideList(UserAccountManager.getInstance().signedInUserId, language)
                SingleGuideAppUtils.setMandatoryFirstGuideUpdateCompleted(language, true)
                SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(false)
                TwLog.i("MINIAPPDEBUG", "Finished mandatory update for $language")
                // A sticky post lets subscribers that register later still receive the latest
                // update event.
                EventBus.getDefault().postSticky(SingleGuideAppGuideUpdatedEvent(guide))
            }
        }
        SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(false)
    }
}
