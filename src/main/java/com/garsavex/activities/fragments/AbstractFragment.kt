package com.garsavex.activities.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.IActivity
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.activities.dialogs.ProgressDialogFragment
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.database.GuideProductType
import com.garsavex.extensions.android.activity.Activities
import com.garsavex.extensions.android.fragment.color
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.ColorManager
import com.garsavex.helpers.Consumer
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.image.PhotoManagerInterface
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.network.ConnectionListener
import com.garsavex.network.NetworkManager
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.network.Request
import com.garsavex.network.Response
import com.garsavex.network.api.GuideInfoResponse
import com.garsavex.tutorial.Tutorial
import com.garsavex.tutorial.TutorialOverlay
import com.garsavex.tutorial.TutorialOverlayListener
import com.garsavex.tutorial.TutorialOverlayProvider
import com.garsavex.tutorial.TutorialOverlayProviderFactory

import java.util.ArrayList
import java.util.concurrent.Future

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * Base class for fragments of the app. Common functionality and feature related code is centralized here.
 */
abstract class AbstractFragment : Fragment(), View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener, IActivity {

    protected var isInForeground: Boolean = false
        private set
    protected var isRecreatedAfterConfigChange: Boolean = false
        private set
    protected var savedInstanceState: Bundle? = null

    /**
     * `ProgressDialogFragment` currently displayed
     */
    private var mWaitingDialog: ProgressDialogFragment? = null

    @JvmField
    @Volatile
    protected var mContentView: View? = null

    private var mPreviewInfoContainer: View? = null

    private var mTutorialOverlayProvider: TutorialOverlayProvider? = null
    private val overlays = ArrayList<TutorialOverlay>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        // Any non-null saved state counts, whatever caused the recreation.
        isRecreatedAfterConfigChange = savedInstanceState != null
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        TwLog.d(javaClass, "onCreateView called for " + javaClass.getName())
        // Uses the fragment's own layoutInflater rather than the parameter. The inflated view is
        // not attached to container; the framework attaches the returned view.
        val view = inflate(layoutInflater, getContentViewResourceId(), container)
        setContentView(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Set after super.onStart() and cleared before super.onStop(), so the flag is only true
        // between those two calls.
        isInForeground = true
    }

    override fun onStop() {
        isInForeground = false
        super.onStop()
    }

    /**
     * Set layout base on parameter
     *
     * @param contentView the contentView to set
     */
    @Synchronized
    private fun setContentView(contentView: View?) {
        // A non-null mContentView is what marks the view as alive for isViewDestroyed(), so a
        // failed inflation fails here instead of leaving the fragment looking destroyed.
        if (contentView == null) {
            throw NullPointerException()
        }
        this@AbstractFragment.mContentView = contentView
    }

    /**
     * Helper method for layout inflation as part of Fragment framework
     *
     * @param layoutInflater
     * the layout inflater to use to inflate the layout
     * @param resource
     * the layout id
     * @param viewGroup
     * parent `ViewGroup` (if any)
     * @return inflated root view or `null` if no inflater is given
     */
    public fun inflate(layoutInflater: LayoutInflater?, resource: Int, viewGroup: ViewGroup?): View? {
        var inflatedView = layoutInflater?.inflate(resource, viewGroup, false)
        return inflatedView
    }

    /**
     * Returns the id of the resource to be used when inflating the content view.
     *
     * @return resource id of the `Layout` used as `ContentView`
     */
    protected abstract fun getContentViewResourceId(): Int

    /**
     * Removes the tutorial overlays shown by this fragment.
     *
     * @return true if the back press was handled.
     */
    open fun onBackPressed(): Boolean {
        // Back is consumed only when the last tracked overlay was actually removed.
        return removeTutorialOverlays(false)
    }

    /**
     * Handles Up navigation from the action bar. Does nothing by default.
     *
     * @return true if the event is handled, false otherwise.
     */
    public open fun onNavigateUp(): Boolean {
        return false
    }

    /**
     * Finish this fragment.
     */
    public open fun finish() {
        val activity = activity
        activity?.finish()
    }

    override fun onDestroyView() {
        // Cleared before the overlays are removed so isViewDestroyed() is already true for late
        // callbacks, such as the guide info consumer, which then skip building dialogs.
        mContentView = null
        removeTutorialOverlays(true)

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        try {
            // Clears the support Fragment's private child manager field, so a later attach starts
            // with a fresh child FragmentManager. If the field is missing or inaccessible, the
            // exception is only logged and detach carries on.
            val childFragmentManager = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            childFragmentManager.isAccessible = true
            childFragmentManager.set(this, null)
        } catch (e: Exception) {
            TwLog.e(javaClass, "Could not reset child fragment manager!")
        }

    }

    public open fun onNewIntent(arguments: Bundle?) {
        // the default implementation does nothing
    }

    public fun onSearchRequested(): Boolean {
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {}

    override fun onClick(dialog: DialogInterface, which: Int) {}

    override fun onCancel(dialog: DialogInterface) {}

    @JvmOverloads
    public fun showOfflineAlert(customMessage: String? = null) {
        dialogManager
                .showInfo(getString(R.string.dialog_info_title),
                        if (TextUtils.isEmpty(customMessage)) getString(R.string.common_network_error) else customMessage)
    }

    /**
     * Asynchronously execute the request.
     *
     * @param request  request to be executed
     * @param listener listener to report the execution result
     * @return future of the request
     */
    protected fun <T : Response> getAsyncWithFuture(request: Request<T>, listener: ConnectionListener<T>): Future<T> {
        return getNetworkManager().executeAsyncWithFuture(request, listener)
    }

    protected fun <T : Response> getAsync(request: Request<T>, listener: ConnectionListener<T>): Int {
        return getNetworkManager().executeAsync(request, listener)
    }

    public fun getNetworkManager(): NetworkManager {
        // Throws if no activity is attached or the host is not an AbstractFragmentActivity; the
        // same holds for the photo and dialog manager getters.
        return (activity as AbstractFragmentActivity).networkManager
    }

    protected fun getPhotoManager(): PhotoManagerInterface {
        return (activity as AbstractFragmentActivity).photoManager
    }

    /**
     * Returns the language currently selected for the app.
     */
    public override fun getLanguage(): Language {
        return LanguageManager.getInstance().appLanguage
    }

    /**
     * Make the waiting dialog dismissable or not. Default return true (make it dismissable).
     *
     * @return true - if the waiting dialog must be dismissable. false - if the waiting dialog
     * must not be dismissable.
     */
    protected fun isDialogWaitCancelable(): Boolean {
        return true
    }

    override fun onNetworkStatusChanged(
            oldStatus: NetworkManagerInterface.Status, newStatus: NetworkManagerInterface.Status) {
        val childFragmentManager = childFragmentManager
        val childFragments = childFragmentManager.fragments
        if (childFragments == null || childFragments.isEmpty()) {
            return
        }
        // A child that is not added, or is not an AbstractFragment, is skipped, and the loop
        // goes on with the children after it.
        for (fragment in childFragments) {
            if (!fragment.isAdded) {
                continue
            }
            if (fragment !is AbstractFragment) {
                continue
            }
            // children that are derived from AbstractFragment will handle the passed notification
            (fragment as AbstractFragment).onNetworkStatusChanged(oldStatus, newStatus)
        }
    }

    public override fun runOnUiThread(runnable: Runnable) {
        val activity = activity

        // Without an attached activity the runnable is dropped, so work posted after detach never
        // runs.
        if (activity != null) {
            activity.runOnUiThread(runnable)
        }
    }

    public override fun getApplicationContext(): Context? {
        val activity = activity
        return if (activity != null) activity.applicationContext else null
    }

    public fun findViewById(id: Int): View? {
        var mView: View? = null
        // Returns null once the view is destroyed. Otherwise it searches the stored content view
        // first and falls back to the fragment's view.
        if (!isViewDestroyed()) {
            mView = mContentView
            if (mView == null) {
                mView = view
            }
            if (mView != null) {
                mView = mView.findViewById(id)
            }
        }
        return mView
    }

    /**
     * Hides the soft keyboard for the given view, or for the focused view when null.
     */
    public fun hideSoftTouchKeyboard(view: View?) {
        (activity as? AbstractFragmentActivity)?.hideSoftTouchKeyboard(view)
    }

    public fun showSoftTouchKeyboard(view: View?) {
        (activity as? AbstractFragmentActivity)?.showSoftTouchKeyboard(view)
    }

    public open fun showWaitingDialog(cancelable: Boolean) {
        val activity = activity
        if (activity != null) {
            if (activity is AbstractFragmentActivity) {
                (activity as AbstractFragmentActivity).showWaitingDialog(cancelable)
            } else {
                val dialogManager = dialogManager
                // Avoids stacking a second progress dialog when the one created here is still the
                // current dialog.
                if (mWaitingDialog == null
                        || !dialogManager.isCurrentDialog(mWaitingDialog!!)) {
                    mWaitingDialog = dialogManager.showProgress(
                            getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text),
                            -1, null, cancelable)
                }
            }

        }
    }

    public open fun showWaitingDialog() {
        showWaitingDialog(false)
    }

    public open fun dismissWaitingDialog() {
        val activity = activity
        if (activity != null) {
            if (activity is AbstractFragmentActivity) {
                (activity as AbstractFragmentActivity).dismissWaitingDialog()
            } else {
                val dialogManager = dialogManager
                // Dismisses only when this fragment's progress dialog is on top, so a different
                // current dialog is left alone.
                if (mWaitingDialog != null
                        && dialogManager.isCurrentDialog(mWaitingDialog!!)) {
                    dialogManager.dismissDialog()
                }
            }
        }
    }

    public fun isInternetConnectionAvailable(offlineMessage: String?): Boolean {
        val networkManager = NetworkManager.getInstance()
        // Both the active network and the manager status must report connected. This uses the
        // NetworkManager singleton, not the activity's instance.
        if (!networkManager.isActiveNetworkConnected || networkManager.status !== NetworkManagerInterface.Status.CONNECTED) {
            // A null or empty message suppresses the alert; the method still returns false.
            if (!StringUtils.isEmptyString(offlineMessage)) {
                showOfflineAlert(offlineMessage)
            }
            return false
        }
        return true
    }

    public fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    public fun showGenericErrorToast() {
        Toast.makeText(applicationContext, R.string.common_general_error,
                Toast.LENGTH_LONG).show()
    }

    protected fun showGenericErrorToastOnUiThread() {
        // Dropped silently when the fragment is detached, because runOnUiThread does nothing
        // without an activity.
        runOnUiThread(Runnable { showGenericErrorToast() })
    }

    public override fun startActivity(intent: Intent) {
        // Every launch from a fragment carries the launched-from extra. The host activity must
        // implement IActivity, or the cast in appendLaunchedFromExtra throws.
        appendLaunchedFromExtra(intent)
        super.startActivity(intent)
    }

    public override fun startActivityForResult(intent: Intent, requestCode: Int) {
        appendLaunchedFromExtra(intent)
        super.startActivityForResult(intent, requestCode)
    }

    override fun appendLaunchedFromExtra(intent: Intent) {
        (activity as IActivity).appendLaunchedFromExtra(intent)
    }

    public override fun getLaunchedFromActivityName(): String {
        return (activity as IActivity).launchedFromActivityName
    }

    public override fun isLaunchedFrom(activityClass: Class<out Activity>): Boolean {
        // Returns false when detached or when the host is not an IActivity, instead of throwing.
        if (activity != null && activity is IActivity)
            return (activity as IActivity).isLaunchedFrom(activityClass)

        return false
    }

    /**
     * Shows the "preview restriction" info dialog for the given guide.
     * @param guide - the Guide instance associated to the info dialog
     * @param forceShowUpgradeOptions - flag indicating if the info dialog must show the upgrade buttons
     * @param openedFromReminder - flag indicating if the guide content was opened from a reminder
     */
    public fun showPreviewRestrictionInfoDialog(guide: Guide, forceShowUpgradeOptions: Boolean, openedFromReminder: Boolean) {
        // The dialog appears later, once the guide info arrives, and only if the view still
        // exists.
        GuideManager.getInstance().getGuideInfo(guide.guideId,
                guide.language, object : Consumer<GuideInfoResponse> {
            override fun consume(response: GuideInfoResponse) {
                if (!isViewDestroyed()) {
                    showNewPreviewInfoDialog(guide, response)
                }
            }
        })
    }

    /**
     * Shows the preview restriction slides (PreviewRestrictionInfoFragment) in a dialog.
     * @param isDownloadInProgress - flag indicating if the guide download is still running
     * @param currentSlidePageIndicatorItem - the slide to open
     * @return the shown dialog
     */
    public fun showPreviewRestrictionInfoDialog(
            guide: Guide, forceShowUpgradeOptions: Boolean,
            openedFromReminder: Boolean, isDownloadInProgress: Boolean,
            currentSlidePageIndicatorItem: Int): ContainerDialogFragment? {
        val arguments = Bundle()
        arguments.putSerializable(PreviewRestrictionInfoFragment.KEY_GUIDE, guide)
        arguments.putBoolean(PreviewRestrictionInfoFragment.KEY_FORCE_SHOW_UPGRADE_OPTIONS, forceShowUpgradeOptions)
        arguments.putBoolean(PreviewRestrictionInfoFragment.KEY_OPENED_FROM_CRM_REMINDER, openedFromReminder)
        arguments.putBoolean(PreviewRestrictionInfoFragment.KEY_IS_DOWNLOAD_IN_PROGRESS, isDownloadInProgress)
        arguments.putInt(PreviewRestrictionInfoFragment.KEY_SLIDE_PAGER_CURRENT_ITEM, currentSlidePageIndicatorItem)
        val dialog = ContainerDialogFragment()
        dialog.setNestedFragmentType(PreviewRestrictionInfoFragment::class.java, arguments)
        return dialogManager.show(dialog)
    }

    /**
     * Constructs a new preview info dialog.
     * @param guide The guide a preview info dialog shall be constructed for.
     * @param guideInfo Guide info.
     */
    private fun showNewPreviewInfoDialog(guide: Guide,
                                         guideInfo: GuideInfoResponse?) {
        if (isViewDestroyed() || guideInfo == null
                || guideInfo.valueDescription == null) {
            return
        }

        // The container is inflated once and reused for later dialogs. mContentView is passed only
        // for layout params (attachToRoot is false), so this needs a live content view, which the
        // isViewDestroyed() check above ensures.
        if (mPreviewInfoContainer == null) {
            mPreviewInfoContainer = layoutInflater.inflate(
                    R.layout.preview_dialog, mContentView as ViewGroup,
                    false)
            val title = mPreviewInfoContainer!!.findViewById(R.id.title) as TextView
            title.text = getString(R.string.purchase_preview_info_title_upgrade)
        }

        val whatsIncluded = guideInfo.valueDescription.items
        // What's included...
        DecorationHelper.populateWhatsIncluded(whatsIncluded,
                mPreviewInfoContainer!!.findViewById(R.id.whats_included_container) as ViewGroup?)

        // show the dialog
        Activities.lockOrientation(activity as Activity)
        // Orientation stays locked while the prompt is shown. The dismiss listener below is the
        // only place that unlocks it, so both calls must stay paired.
        val dialog = dialogManager.showPromptUser(null, null, mPreviewInfoContainer, getString(
                if (guide.productType == GuideProductType.MINI)
                    R.string.purchase_action_title_unlock_features
                else
                    R.string.purchase_preview_info_action_purchase), getString(R.string.dialog_no_thanks), null, color(R.color.launcher_icon_background))
        dialog
                .setOnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(PurchaseActivity.newPurchaseIntent(guide,
                                PurchaseSource.PREVIEW_UPSELL_OVERLAY, activity))
                    }
                }
                .setOnDismissListener { _ -> Activities.unlockOrientation(activity as Activity) }
    }

    /**
     * Return the dialog manager of the hosting activity as interface type.
     *
     * @return DialogManager instance
     */
    public override fun getDialogManager(): IDialogManager {
        return (activity as AbstractFragmentActivity).dialogManager
    }

    @SuppressLint("NewApi")
    public fun setStatusBarColor(color: Int) {
        if (activity != null && activity is AbstractFragmentActivity) {
            (activity as AbstractFragmentActivity).setStatusBarColor(color)
        }
    }

    public fun setTitle(title: String) {
        activity?.setTitle(title)
    }

    public fun setTitle(titleResId: Int) {
        activity?.setTitle(titleResId)
    }

    public fun setSubtitle(subtitle: String) {
        val activity = activity
        if (activity != null) {
            if (activity is AbstractFragmentActivity) {
                activity.setSubtitle(subtitle)
            } else if (activity is AppCompatActivity) {
                val actionBar = activity.supportActionBar
                actionBar?.subtitle = subtitle
            }
        }
    }

    public fun setSubtitle(subtitleResId: Int) {
        val activity = activity
        if (activity != null) {
            if (activity is AbstractFragmentActivity) {
                activity.setSubtitle(subtitleResId)
            } else if (activity is AppCompatActivity) {
                val actionBar = activity.supportActionBar
                actionBar?.setSubtitle(subtitleResId)
            }
        }
    }

    public open fun getPrimaryColor(): Int {
        val activity = activity
        // Falls back to 0 when detached or hosted by another activity type; the dark and accent
        // getters do the same.
        return if (activity != null && activity is AbstractFragmentActivity) (activity as AbstractFragmentActivity).primaryColor else 0
    }

    public open fun setPrimaryColor(color: Int) {
        val activity = activity
        if (activity != null && activity is AbstractFragmentActivity) {
            (activity as AbstractFragmentActivity).primaryColor = color
        }
    }

    public open fun getPrimaryDarkColor(): Int {
        val activity = activity
        return if (activity != null && activity is AbstractFragmentActivity) (activity as AbstractFragmentActivity).primaryDarkColor else 0
    }

    public open fun getAccentColor(): Int {
        val activity = activity
        return if (activity != null && activity is AbstractFragmentActivity) (activity as AbstractFragmentActivity).accentColor else 0
    }

    public open fun applyColorSet(colorSet: ColorManager.ColorSet) {
    }

    public open fun getTitle(resources: Resources): String {
        return ""
    }

    /**
     * Return the main scrollable view of this fragment, if any.
     *
     * @return a reference to the view that can be scrolled up or down in order to
     * reach the content that is currently not visible on the screen.
     */
    public open fun getMainScrollableView(): View? {
        return null
    }

    public open fun shouldAutoHideNavigationBar(): Boolean {
        return true
    }

    protected val isVisibleToUser: Boolean
        get() = isInForeground && userVisibleHint

    public fun isViewDestroyed(): Boolean {
        return mContentView == null
    }

    public open fun updatePreviewRestrictionOverlayVisibility(
            isRestricted: Boolean) {
    }

    protected val activityHeaderViewsHeight: Int
        get() {
            // Stays 0 when detached or when there is no action bar. Other hosts use the platform
            // action bar, not the support one.
            var headerViewHeight = 0
            val activity = activity
            if (activity != null) {
                if (activity is AbstractFragmentActivity) {
                    headerViewHeight = (activity as AbstractFragmentActivity).headerViewsHeight
                } else {
                    val actionBar = activity.actionBar
                    if (actionBar != null) {
                        headerViewHeight = actionBar.height
                    }
                }
            }
            return headerViewHeight
        }

    protected fun showTutorialOverlay(tutorial: Tutorial, target: View, highlightRadius: Int, listener: TutorialOverlayListener?) {
        val activity = activity
        if (activity != null) {
            if (activity is AbstractFragmentActivity) {
                activity.showTutorialOverlay(tutorial, target, highlightRadius, listener)
            } else if (!isShowingTutorialOverlay()) {
                if (mTutorialOverlayProvider == null) {
                    mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider()
                }
                val hsv = FloatArray(3)
                Color.colorToHSV(getPrimaryColor(), hsv)
                val backgroundColor: Int
                // Black (value 0), white and grays (saturation 0) fall back to
                // R.color.color_primary. With the default getPrimaryColor this branch
                // always sees 0, whose value component is 0, so color_primary is used unless a
                // subclass overrides it.
                if (hsv[2] == 0f || hsv[1] == 0f) {
                    backgroundColor = ContextCompat.getColor(activity, R.color.color_primary)
                } else {
                    backgroundColor = getPrimaryDarkColor()
                }
                // -1 and -1 are passed through to the provider unchanged.
                overlays.add(mTutorialOverlayProvider!!.showTutorialOverlay(tutorial, target, activity, backgroundColor, -1, -1, highlightRadius, listener))
            }
        }
    }

    protected fun showTutorialOverlay(tutorial: Tutorial, target: View, listener: TutorialOverlayListener?) {
        showTutorialOverlay(tutorial, target, 0, listener)
    }

    public fun removeTutorialOverlays(destroy: Boolean): Boolean {
        val activity = activity
        // Overlays shown through an AbstractFragmentActivity are owned by the activity, so the
        // local list is only used for other hosts.
        if (activity is AbstractFragmentActivity) {
            return activity.removeTutorialOverlays(destroy)
        }
        var lastRemoved: TutorialOverlay? = null
        val iterator = overlays.listIterator()
        while (iterator.hasNext()) {
            val overlay = iterator.next()
            // Short-circuits: destroy() runs only when destroy is requested and dismiss()
            // succeeded.
            val removed = overlay.dismiss() && (!destroy || overlay.destroy())
            // keep going: dismiss and destroy all overlays that may have queued up;
            // the result reflects the last overlay only
            if (removed) {
                lastRemoved = overlay
            } else {
                lastRemoved = null
            }
            iterator.remove()
        }
        // True only if the last overlay in the list was removed. An empty list returns false.
        return lastRemoved != null
    }

    fun isShowingTutorialOverlay(): Boolean {
        val activity = activity
        if (activity is AbstractFragmentActivity) {
            return activity.isShowingTutorialOverlay
        }

        if (!overlays.isEmpty()) {
            return overlays.any{it.isShowing}
        }
        return false
    }

    public fun wasTutorialDisplayed(tutorial: Tutorial): Boolean {
        val activity = activity
        if (activity is AbstractFragmentActivity) {
            return activity.wasTutorialDisplayed(tutorial)
        }

        // The provider is created lazily here and in showTutorialOverlay, so the display tracker
        // is available even before any overlay is shown.
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider()
        }
        return mTutorialOverlayProvider!!.getTutorialDisplayCountTracker().wasDisplayed(tutorial)
    }

    public fun shouldDisplayTutorial(tutorial: Tutorial): Boolean {
        val activity = activity
        if (activity is AbstractFragmentActivity) {
            return activity.shouldDisplayTutorial(tutorial)
        }

        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider()
        }
        return mTutorialOverlayProvider!!.getTutorialDisplayCountTracker().shouldDisplay(tutorial)
    }
}
