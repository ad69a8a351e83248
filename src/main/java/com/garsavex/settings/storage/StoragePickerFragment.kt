/*
 * Lists every storage root the device offers, plus the user's preferred path, as cards, and
 * relocates the app's data to the root the user picks. Picking a card first runs changeStoragePath
 * as a dry run on a background pool. The dry run only checks the space budget. Depending on that
 * result, the fragment then runs the real move, asks the user to accept a partial move, or reports
 * the shortfall. changeStoragePath handles guide databases first, then writes the preferred path,
 * then maps, then photos. It draws every step from one running free-byte budget and records which
 * components fit in a StorageChangeResult.
 */
package com.garsavex.settings.storage

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.bumptech.glide.Glide
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.java.file.Files
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.StorageHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.image.PhotoManager
import com.garsavex.map.provider.MapProvider
import com.garsavex.map.provider.MapProviderFactory

import java.io.File
import java.io.IOException
import java.sql.SQLException
import java.util.concurrent.CountDownLatch

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.run
import kotlinx.coroutines.experimental.android.UI

/**
 * Screen fragment whose list shows each candidate root and whose card action starts the two-phase
 * (dry run, then real) storage change.
 */
class StoragePickerFragment: AbstractFragment() {
    /**
     * Declaration order matters: values() supplies the default set for changeStoragePath and the
     * order of the "moved" and "unmoved" lists in dialogs.
     */
    enum class MovableComponent {
        GUIDES,
        MAPS,
        PHOTOS
    }

    override fun getContentViewResourceId(): Int = R.layout.fragment_storage_picker

    /**
     * The `!!` throws if this is first touched before the fragment has a view; onViewCreated is
     * the first place it is read.
     */
    private val recyclerView by lazy {
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity)
            itemAnimator = DefaultItemAnimator()
        }
    }

    /**
     * Each card's primary action is routed to onPrimaryAction with that card's StorageOption.
     */
    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(activity,
            StorageOptionCardPlugin { onPrimaryAction(it) })
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter = adapter
        refreshList()
    }

    /**
     * The user's preferred root is added to the set, so it appears even if StorageManager does not
     * report it; File equality is by path, so a root already in the set is not listed twice.
     */
    internal fun refreshList() {
        val userStorageRoot = File(UserSharedPreferences.get().userPreferredStoragePath)
        // A root that is not fully accessible gets -1 for free and total space and is flagged as
        // restricted. A root is marked current when it equals the preferred path.
        adapter.setData(StorageManager.getInstance().allFilesDirs.toMutableSet().plus(userStorageRoot).map {
            StorageOption(
                    getString(when {
                        Files.isRemovable(it) -> R.string.setting_storage_external
                        else -> R.string.setting_storage_internal
                    }),
                    it.absolutePath,
                    when {
                        Files.isFullyAccessible(it) -> it.freeSpace
                        else -> -1L
                    },
                    when {
                        Files.isFullyAccessible(it) -> it.totalSpace
                        else -> -1L
                    },
                    it == userStorageRoot,
                    Files.isRemovable(it),
                    !Files.isFullyAccessible(it)
            )
        })
        // Tells the RecyclerView to rebind every card, since the whole list was replaced.
        adapter.notifyDataSetChanged()
    }

    /**
     * The dry run never copies or deletes, but it still runs on CommonPool because it may block on
     * map provider initialization. Orientation stays locked while the waiting dialog is up.
     */
    internal fun onPrimaryAction(option: StorageOption) {
        launch(UI) {
            ActivityHelper.lockOrientation(activity)
            showWaitingDialog()

            val dryRunResult = run(CommonPool) {
                changeStoragePath(File(option.path), true)
            }

            dismissWaitingDialog()
            ActivityHelper.unlockOrientation(activity)

            onDryRunResult(dryRunResult, option)
        }
    }

    /**
     * Same wrapper as the dry run, but it performs the move. It then rebuilds the list so the
     * current-root marker follows the new preferred path.
     */
    private fun doStorageChange(option: StorageOption) = launch(UI) {
        ActivityHelper.lockOrientation(activity)
        showWaitingDialog()

        val result = run(CommonPool) {
            changeStoragePath(File(option.path))
        }

        dismissWaitingDialog()
        refreshList()
        ActivityHelper.unlockOrientation(activity)

        onStorageChangeResult(result)
    }

    /**
     * Acts on a dry-run result: a full fit goes straight to the real move; otherwise the branch is
     * chosen by the sign of the budget and whether guides fit.
     */
    internal fun onDryRunResult(result: StorageChangeResult, option: StorageOption) {
        if (result.success) {
            doStorageChange(option)
        } else {
            // A negative budget is the shortfall. For example, -5,000,000 bytes is shown as the
            // readable size of 5,000,000. For a budget of zero, the size of zero is shown.
            val spaceNeeded = StringUtils.getReadableFileSize(-result.freeBytesAfterMove)
            when {
                // If there's enough free space available to move each component individually then
                // an unknown error occurred during the move process. Inform the user of the error and bail.
                result.freeBytesAfterMove > 0 -> showGenericErrorToast()

                // Guides should move in all cases.
                result.movedComponents.contains(MovableComponent.GUIDES) -> dialogManager.showPromptUser(
                        null,
                        getString(R.string.storage_change_warning_partial_move,
                                result.movedComponents.joinToString { getComponentName(it) },
                                MovableComponent.values().toMutableSet().minus(result.movedComponents).joinToString { getComponentName(it) },
                                spaceNeeded),
                        null,
                        "Continue anyway",
                        getString(R.string.dialog_cancel),
                        null)
                        .setOnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The real run again uses the default component set, so the
                                // components that did not fit in the dry run are expected to be
                                // left out again.
                                doStorageChange(option)
                            }
                        }

                // If we were unable to move guides (a vital component) then alert the user.
                else -> dialogManager.showInfo(null,
                    getString(R.string.storage_change_warning_not_enough_space, spaceNeeded))
            }
        }
    }

    /**
     * Uses the hosting activity as the Context for the localized name.
     */
    private fun getComponentName(movableComponent: MovableComponent): String {
        return Companion.getComponentName(movableComponent, activity)
    }

    /**
     * The failure dialog lists every component missing from movedComponents. The analytics event
     * is logged on success and failure alike.
     */
    internal fun onStorageChangeResult(result: StorageChangeResult) {
        if (!result.success) {
            showStorageChangeFailure(MovableComponent.values().toMutableSet().minus(result.movedComponents),
                    dialogManager, context)
        }

        AnalyticsManager.getInstance().logStorageLocationChanged(Files.isRemovable(result.targetRoot), result.success)
    }

    /**
     * freeBytesAfterMove is what remains of the target's free space after subtracting the sizes
     * checked so far; it is negative when something did not fit.
     */
    data class StorageChangeResult(
            val targetRoot: File,
            val freeBytesAfterMove: Long,
            val movedComponents: LinkedHashSet<MovableComponent>) {

        /**
         * True only when all three components are present. A call with a subset of
         * componentsToMove therefore never reports success.
         */
        val success = movedComponents.containsAll(MovableComponent.values().toSet())
    }

    companion object {
        /**
         * The blocking latch wait below is the source of InterruptedException, so this must not
         * run on the main thread. Early returns keep only the components recorded up to that
         * point.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun changeStoragePath(
                newRoot: File,
                dryRun: Boolean = false,
                componentsToMove: Set<MovableComponent> = MovableComponent.values().toSet()): StorageChangeResult {

            // Check target has enough space for the move.
            val movedComponents = linkedSetOf<MovableComponent>()
            // The budget starts at the target's free bytes, and every component subtracts its size
            // from it.
            var freeBytesAfterMove = StorageHelper.freeBytesInPath(newRoot)
            // With zero free bytes nothing is attempted, and the result has no moved components.
            if (freeBytesAfterMove == 0L) {
                return StorageChangeResult(newRoot, freeBytesAfterMove, movedComponents)
            }

            /** Guides */
            if (componentsToMove.contains(MovableComponent.GUIDES)) {
                // Changing paths can only happen for databases belonging to public guides.
                // Specifically the core, guides and facilities databases.
                val guidesFacilityDbHelpers = mutableListOf<DatabaseHelper>()
                // Two databases (guides, facilities) are checked per distinct guide ID, and each
                // is subtracted before it is copied. For example, with 100 MB free, guide A at 40
                // + 30 MB leaves 30 MB. Guide B's 50 MB guides database then drives the budget to
                // -20 MB. That breaks both loops before the copy, and the check below returns
                // without GUIDES.
                try {
                    for (guideId in DBHelperFactory.getHelper(DatabaseType.CORE)
                            .cloudGuideLanguageDao
                            .distinctGuideIds) {
                        for (type in listOf(DatabaseType.GUIDES, DatabaseType.FACILITIES)) {
                            val helper = DBHelperFactory.getHelper(guideId!!, type)
                            guidesFacilityDbHelpers.add(helper)
                            freeBytesAfterMove -= helper.databaseSizeBytes
                            if (freeBytesAfterMove <= 0) {
                                break
                            }
                            if (!dryRun) {
                                helper.copyDatabase(newRoot)
                            }
                        }
                        if (freeBytesAfterMove <= 0) {
                            break
                        }
                    }
                } catch (guideException: SQLException) {
                    CrashLogger.getInstance().logException(guideException)
                    TwLog.e(StoragePickerFragment::class.java, "Could not switch guide storage path!", guideException)
                    return StorageChangeResult(newRoot, freeBytesAfterMove, movedComponents)
                } catch (guideException: IOException) {
                    CrashLogger.getInstance().logException(guideException)
                    TwLog.e(StoragePickerFragment::class.java, "Could not switch guide storage path!", guideException)
                    return StorageChangeResult(newRoot, freeBytesAfterMove, movedComponents)
                }
                // If we weren't able to move the whole set of databases then don't move any of them.
                if (freeBytesAfterMove <= 0) {
                    return StorageChangeResult(newRoot, freeBytesAfterMove, movedComponents)
                }

                // Runs only after every guide database has been copied. It deletes the originals
                // and drops their helpers from the factory. Any other cached helper whose type
                // allows external storage is deleted and dropped as well.
                if (!dryRun) {
                    // At this point we can assume that everything's even. Delete the old databases.
                    guidesFacilityDbHelpers.forEach {
                        it.deleteDatabase()
                        DBHelperFactory.removeHelper(it)
                    }
                    val helpers = DBHelperFactory.getHelpers()
                    helpers.forEach {
                        if (it.databaseType.allowExternalStorage) {
                            it.deleteDatabase()
                            DBHelperFactory.removeHelper(it)
                        }
                    }
                }
                // Recorded in dry runs too, since the dry run has confirmed the databases fit.
                movedComponents += MovableComponent.GUIDES
            }

            val prefs = UserSharedPreferences.get()
            // Written after the guides step and before maps and photos. It is also written when
            // GUIDES is not among componentsToMove.
            if (!dryRun) {
                prefs.userPreferredStoragePath = newRoot.absolutePath
            }

            /** Maps */
            if (componentsToMove.contains(MovableComponent.MAPS)) {
                // If the provider is not initialized, the calling thread waits on the latch until
                // the listener fires. If it is still uninitialized, the call returns with only
                // what has been recorded so far.
                val mapProvider = MapProviderFactory.getMapProvider(AppState.getInstance())
                if (!mapProvider.isInitialized) {
                    val initString = CountDownLatch(1)
                    mapProvider.initialize(MapProvider.MapProviderInitializationListener { initString.countDown() })
                    initString.await()
                }
                if (mapProvider.isInitialized) {
                    freeBytesAfterMove -= mapProvider.moveableFilesSizeBytes
                    // In a dry run only the budget decides. In a real run, moveMapFiles must also
                    // return true; a false return is only logged and MAPS stays unrecorded.
                    if (dryRun || mapProvider.moveMapFiles(newRoot)) {
                        if (freeBytesAfterMove > 0) {
                            movedComponents += MovableComponent.MAPS
                        }
                    } else {
                        TwLog.w(StoragePickerFragment::class.java, "Error while attempting to change map" +
                                " provider storage location!")
                    }
                } else {
                    TwLog.w(StoragePickerFragment::class.java, "Error while attempting to initialize" +
                            " map provider!")
                    return StorageChangeResult(newRoot, freeBytesAfterMove, movedComponents)
                }
            }

            /** Photos */
            if (componentsToMove.contains(MovableComponent.PHOTOS)) {
                // Read before the path is changed, so the source folders below come from the old
                // location.
                val oldImageRoot = PhotoManager.getImageStoragePath()
                if (!dryRun) {
                    PhotoManager.setImageStoragePath(newRoot)
                    // Glide requires clearMemory on the main thread and clearDiskCache off it,
                    // which is why the two calls are split.
                    val glide = Glide.get(AppState.getInstance().applicationContext)
                    launch(UI) {
                        glide.clearMemory()
                    }
                    glide.clearDiskCache()
                }

                var photoCopyFailed = false
                // Each existing folder's size is subtracted even if it is not copied. A copy
                // happens only while the budget stays positive. A failed copy removes the partial
                // destination and marks the step failed.
                listOf(".img", ".media", ".chaptermedia").forEach {
                    val srcDir = File(oldImageRoot, it)
                    if (srcDir.exists()) {
                        freeBytesAfterMove -= StorageHelper.getSizeBytesRecursive(srcDir)
                        if (freeBytesAfterMove > 0 && !dryRun) {
                            val destDir = File(newRoot, it)
                            try {
                                srcDir.copyRecursively(destDir, overwrite = true)
                            } catch (moveException: Exception) {
                                TwLog.w(StoragePickerFragment::class.java, "Failed to move offline images!", moveException)
                                photoCopyFailed = true
                                destDir.deleteRecursively()
                            }
                        }
                        if (!dryRun) {
                            // In a real run, the source folder is deleted whether or not it was
                            // copied.
                            srcDir.deleteRecursively()
                        }
                    }
                }
                // PHOTOS counts only if the budget stayed positive after all three folders and
                // every copy succeeded.
                if (freeBytesAfterMove > 0 && !photoCopyFailed) {
                    movedComponents += MovableComponent.PHOTOS
                } else {
                    // When photos did not fit or failed to copy, every guide's photos are marked deleted so they are
                    // treated as not downloaded.
                    try {
                        // This write runs in dry runs too whenever the photo budget goes
                        // non-positive. A failed write is logged and does not change the result.
                        DBHelperFactory.getHelper(DatabaseType.CORE).cloudGuideDao.updateAllPhotosDeleted()
                    } catch (sqlException: Exception) {
                        CrashLogger.getInstance().logException(sqlException)
                        TwLog.w(StoragePickerFragment::class.java, "Failed to mark all photos as not downloaded after unable to move photos", sqlException)
                    }
                }
            }

            // The budget here reflects every component that was checked, including any that were
            // not recorded as moved.
            return StorageChangeResult(newRoot, freeBytesAfterMove, movedComponents)
        }

        @JvmStatic
        fun showStorageChangeFailure(unmoved: Set<MovableComponent>, dialogManager: IDialogManager, context: Context) {
            dialogManager.showInfo(
                    null,
                    context.getString(
                            R.string.storage_change_error_partial_move,
                            unmoved.joinToString { getComponentName(it, context) }))
        }

        /**
         * Maps each component to its localized name, lowercased so it reads naturally inside a
         * sentence.
         */
        internal fun getComponentName(component: MovableComponent, context: Context) = when (component) {
            MovableComponent.GUIDES -> context.getString(R.string.tab_title_guides)
            MovableComponent.MAPS -> context.getString(R.string.common_maps)
            MovableComponent.PHOTOS -> context.getString(R.string.common_photos)
        }.lowercase()
    }
}
