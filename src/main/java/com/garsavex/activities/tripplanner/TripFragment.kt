/*
 * Displays one trip (a PlaceList of a Guide) as a grid of cards and lets the user open, reorder,
 * remove and sync its items. Items load in an AsyncTask, and the results come back as a
 * PlaceListItemsLoadedEvent over EventBus, which is registered only between onStart and onStop.
 * The fragment then fills the adapter and fades in either the grid or the empty-state views.
 * mMappings holds the trip's items in order, while the adapter's data source holds the cards,
 * which can also include date-range and sign-in prompt cards, so card positions and item positions
 * are converted by id. Drag reordering moves entries in both lists and persists the new sequence
 * through a background coroutine. Pull-to-refresh starts a trip sync whose success or failure
 * event triggers a reload.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.MainActivity
import com.garsavex.activities.MapActivity
import com.garsavex.activities.PoiGridActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.billing.ItemPurchasedEvent
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.models.ServerSideChapter
import com.garsavex.preview.GuideRestrictedEvent
import com.garsavex.preview.PreviewRestrictionManager
import com.garsavex.preview.RestrictedPoiDisplayMode
import com.garsavex.sscdisplay.SscVisualIdentityManager
import com.garsavex.view.GridSpacingItemDecoration
import de.greenrobot.event.EventBus
import java.util.Arrays
import java.util.UUID
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

/**
 * Acts as the adapter's tap and popup-menu listener and as the pull-to-refresh listener, so every
 * user action on the grid is routed back into this fragment.
 */
class TripFragment : AbstractFragment(), BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemPopupMenuListener, SwipeRefreshLayout.OnRefreshListener
{
    // Shared by every fade-in in showPlaceListItems.
    private val mInterpolator = AccelerateDecelerateInterpolator()

    private var mEmptyMessage: TextView? = null
    // Optional chapter offered when the trip is empty. It is the only state written to the saved
    // instance bundle, and when it is non-null the empty state also shows mFallbackChapterButton.
    internal var mFallbackChapter: ServerSideChapter? = null
    private var mFallbackChapterButton: Button? = null
    private var mFallbackName: String? = null
    private var mGuide: Guide? = null
    // Volatile and written through the synchronized setter, so a value set on one thread is seen
    // by other threads; it is reset to false when the view is created.
    @Volatile internal var mInitialLoadingCompleted: Boolean = false
    // Set to true whenever a load starts; while it is true onCreateOptionsMenu adds no actions.
    internal var mIsLoading: Boolean = false
    // Maps a place list item id to its chapter. A missing entry marks a location item as
    // unavailable: taps then show an info dialog, and the item is left out of the detail pager.
    internal var mItemIdToPoiMap: Map<UUID, ServerSideChapter>? = null
    private var mLoadPlaceListItemsTask: LoadPlaceListItemsTask? = null
    private var mLoadingProgress: View? = null
    // The trip's item mappings in display order, looked up by placeListToPlaceListItemId from the
    // item cards; drag moves reorder this list in step with the adapter's data source.
    internal var mMappings: MutableList<PlaceListToPlaceListItem>? = null
    internal var mPlaceList: PlaceList? = null
    private var mRecyclerView: RecyclerView? = null
    internal var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    internal var mAdapter: PlaceListItemGridCardModelAdapter? = null

    override fun getContentViewResourceId(): Int
    {
        return R.layout.fragment_trip
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is created first, and parseArguments runs before loading, color and title
        // setup, because those steps dereference mPlaceList and mGuide with !!.
        mAdapter = PlaceListItemGridCardModelAdapter(activity as Activity)
        mAdapter!!.setOnItemPrimaryActionListener(this)
        mAdapter!!.setOnItemPopupMenuListener(this)

        parseArguments(savedInstanceState)
        // Marks the initial load as not yet done before the first load is started.
        setInitialLoadingCompleted(false)
        startPlaceListItemsLoading()
        setHasOptionsMenu(true)
        setPrimaryColor(mPlaceList!!.color)
        loadGuideCover()
        updateTitleAndColor()

        mLoadingProgress = findViewById(R.id.TripPlannerTripFragment_LoadingProgress)
        mRecyclerView = findViewById(R.id.TripPlannerTripFragment_RecyclerView) as RecyclerView?
        mEmptyMessage = findViewById(R.id.TripPlannerTripFragment_EmptyMessage) as TextView?
        mFallbackChapterButton = findViewById(R.id.TripPlannerTripFragment_FallbackChapterButton) as Button?
        mEmptyMessage!!.setText(R.string.trip_planner_trip_empty_message)
        // The button label is the attractions string formatted with the guide name. The button
        // starts fully transparent and GONE, and only showPlaceListItems reveals it.
        mFallbackChapterButton!!.text = getString(R.string.common_open_attractions, *arrayOf<Any>(mGuide!!.name))
        mFallbackChapterButton!!.setOnClickListener(this)
        mFallbackChapterButton!!.alpha = 0.0f
        mFallbackChapterButton!!.visibility = View.GONE
        // Must run after the views are found, because it dereferences mRecyclerView and looks up
        // the swipe layout.
        configureRecyclerView()
    }

    override fun onStart()
    {
        super.onStart()
        // Events such as the loaded, sync and purchase events reach the onEventMainThread handlers
        // only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop()
    {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume()
    {
        super.onResume()
        // Reloads on every resume, including the first resume right after onViewCreated has
        // already started a load; startPlaceListItemsLoading cancels the earlier task in that
        // case.
        startPlaceListItemsLoading()
    }

    override fun onSaveInstanceState(outState: Bundle?)
    {
        super.onSaveInstanceState(outState)
        if (outState != null)
        {
            // Only the fallback chapter is saved, because parseArguments reads the place list,
            // fallback name and guide from the fragment arguments even when restoring.
            outState!!.putSerializable(KEY_FALLBACK_CHAPTER, mFallbackChapter)
        }
    }

    override fun onDestroyView()
    {
        mEmptyMessage = null
        mLoadingProgress = null
        mRecyclerView = null
        mSwipeRefreshLayout = null
        // Cancels an unfinished load so it does not keep running for a destroyed view; the
        // reference is cleared so a later load starts a fresh task.
        if (mLoadPlaceListItemsTask != null)
        {
            mLoadPlaceListItemsTask!!.cancel(true)
            mLoadPlaceListItemsTask = null
        }
        mAdapter!!.onDestroy()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?)
    {
        super.onCreateOptionsMenu(menu, inflater)
        // No actions are offered while loading. showPlaceListItems invalidates the menu after the
        // load, which calls this again with the data ready.
        if (!mIsLoading)
        {
            // The edit action is not offered for the My Pins list.
            if (!mPlaceList!!.isMyPinsList)
            {
                inflater!!.inflate(R.menu.menu_trip_fragment, menu)
            }
            // The map action is inflated for the first item with valid coordinates, and the return
            // prevents it from being inflated again; if no item has coordinates, no map action is
            // added.
            for (mapping in mMappings!!)
            {
                if (mapping.placeListItem.hasValidCoordinates())
                {
                    inflater!!.inflate(R.menu.menu_action_map, menu)
                    return
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        var handled = false
        when (item!!.itemId)
        {
            R.id.action_edit -> {
                handled = true
                // Runs the slide-up transition before EditTripActivity is started with the list
                // and its fallback name.
                ActivityHelper.transitionSlideUp(activity)
                val editDateIntent = EditTripActivity.newIntent(mPlaceList, mFallbackName, activity)
                startActivity(editDateIntent)
            }
            R.id.action_map -> {
                handled = true
                val mapIntent = Intent(activity, MapActivity::class.java)
                mapIntent.putExtra("current_guide", mGuide)

                // Restricts the map to this trip by passing a single TripFilterOption built from
                // the list id, the My Pins flag and the list's day ids.
                mapIntent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                        .setTripFilterOptions(HashSet(
                                listOf(TripFilterOption(mPlaceList!!.placeListId, mPlaceList!!.isMyPinsList, TripPlannerDataHelper.getPlaceListDayIds(mPlaceList)))
                        ))
                        .build())

                startActivity(mapIntent)
            }
        }
        // Unknown item ids return false without calling the superclass.
        return if (handled) true else false
    }

    private fun parseArguments(savedInstanceState: Bundle?)
    {
        // Uses the saved state when there is one and the arguments otherwise, but only
        // mFallbackChapter is read from this bundle.
        var bundle: Bundle? = savedInstanceState
        if (savedInstanceState == null)
        {
            bundle = getArguments()
        }
        // The place list, fallback name and guide are required arguments; a missing value, or an
        // empty name, throws IllegalArgumentException before any view setup.
        mPlaceList = getArguments()!!.getSerializable(KEY_PLACE_LIST) as PlaceList?
        if (mPlaceList == null)
        {
            throw IllegalArgumentException("PlaceList must not be null!")
        }
        mFallbackName = getArguments()!!.getString(KEY_FALLBACK_NAME)
        if (TextUtils.isEmpty(mFallbackName))
        {
            throw IllegalArgumentException("Fallback name must not be empty or null!")
        }
        mGuide = getArguments()!!.getSerializable(KEY_GUIDE) as Guide?
        if (mGuide == null)
        {
            throw IllegalArgumentException("Guide must not be null!")
        }
        mFallbackChapter = bundle!!.getSerializable(KEY_FALLBACK_CHAPTER) as ServerSideChapter?
    }

    private fun loadGuideCover()
    {
        val imagePath = PhotoManager.getGuideCoverImagePath(getApplicationContext(), mGuide!!.guideId)
        // Loads the guide cover blurred into the guide_cover ImageView, using a disk cache
        // strategy that PhotoManager picks for that path.
        Glide.with(getApplicationContext())
                .load(imagePath)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(getApplicationContext())).diskCacheStrategy(PhotoManager.getDiskCacheStrategy(imagePath)))
                .listener(object : RequestListener<Drawable>
                {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean
                    {
                        // Returning false lets Glide carry on with its default failure handling.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean
                    {
                        // Once the cover is ready, the content view's own background is removed
                        // after a 1000 ms delay so the blurred cover shows through; returning
                        // false still lets Glide set the drawable into the view.
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }
                }).into((findViewById(R.id.guide_cover) as ImageView?)!!)
    }

    private fun updateTitleAndColor()
    {
        // Does nothing when the fragment is detached, and only logs a warning when the host is not
        // an AbstractFragmentActivity.
        if (isAdded())
        {
            val activity = getActivity()
            if (activity !is AbstractFragmentActivity)
            {
                TwLog.w(javaClass, "Parent Activity is not an AbstractFragmentActivity, cannot update title and color!")
            }
            else
            {
                val titleAsString = mPlaceList!!.name
                setTitle(titleAsString)
                setPrimaryColor(mPlaceList!!.color)
            }
        }
    }

    // Starts a fresh background load of the trip's items, replacing any load in progress; the
    // result arrives later as a PlaceListItemsLoadedEvent.
    internal fun startPlaceListItemsLoading()
    {
        // The orientation stays locked until a loaded event for this list, or a sync success or
        // failure event, unlocks it.
        ActivityHelper.lockOrientation(getActivity())
        mIsLoading = true
        if (mLoadPlaceListItemsTask != null)
        {
            // Cancelling with interruption stops an older load, so it cannot finish after the new
            // one has started.
            mLoadPlaceListItemsTask!!.cancel(true)
        }
        mLoadPlaceListItemsTask = LoadPlaceListItemsTask()
        // Runs on the shared thread pool so this load does not queue behind other AsyncTasks; it
        // passes the list, the guide and the application context, not the activity.
        mLoadPlaceListItemsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPlaceList, mGuide, getApplicationContext())
    }

    private fun configureRecyclerView()
    {
        mRecyclerView!!.setHasFixedSize(true)

        val spanCount = getResources().getInteger(R.integer.full_width_grid_trip_planner_column_count)
        // The adapter's lookup decides how many of the spanCount columns each card takes.
        val spanSizeLookup = mAdapter!!.newSpanSizeLookup(spanCount)

        val gridLayoutManager = GridLayoutManager(activity, spanCount)
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup)
        mRecyclerView!!.layoutManager = gridLayoutManager

        // Spacing is applied per column, using the card divider dimension.
        mRecyclerView!!.addItemDecoration(GridSpacingItemDecoration(spanCount, getResources().getDimensionPixelSize(R.dimen.card_view_item_divider), true))

        mRecyclerView!!.itemAnimator = DefaultItemAnimator()

        // Enables drag reordering through ItemTouchCallback; swiping is not enabled there.
        val itemTouchHelper = ItemTouchHelper(ItemTouchCallback())
        itemTouchHelper.attachToRecyclerView(mRecyclerView)

        mSwipeRefreshLayout = findViewById(R.id.TripPlannerTripFragment_SwipeRefreshLayout) as SwipeRefreshLayout?
        mSwipeRefreshLayout!!.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent))
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
    }

    // Shows the loaded data: it hides the loading spinner and switches between the grid and the
    // empty-state views, fading them in when showAnimated is true.
    internal fun showPlaceListItems(showAnimated: Boolean)
    {
        // The load result can arrive after the view is gone, in which case nothing is touched.
        if (!isViewDestroyed())
        {
            getActivity().supportInvalidateOptionsMenu()
            // The adapter is attached only the first time, so later reloads keep the existing
            // adapter and its scroll state.
            if (mRecyclerView!!.adapter !== mAdapter)
            {
                mRecyclerView!!.adapter = mAdapter
            }
            val noVisibleCards: Boolean = mAdapter!!.isEmpty()
            val viewsToAnimateIn: List<View>
            // For example, an empty adapter with a fallback chapter fades in the message and the
            // button and hides the grid, while a non-empty adapter shows the grid and hides the
            // message, plus the button when a fallback chapter exists.
            if (noVisibleCards)
            {
                if (mFallbackChapter != null)
                {
                    viewsToAnimateIn = Arrays.asList<TextView>(mEmptyMessage, mFallbackChapterButton)
                }
                else
                {
                    viewsToAnimateIn = listOf(mEmptyMessage!!)
                }
            }
            else
            {
                viewsToAnimateIn = listOf(mRecyclerView!!)
            }
            val viewsToAnimateOut: List<View>
            if (noVisibleCards)
            {
                viewsToAnimateOut = listOf(mRecyclerView!!)
            }
            else if (mFallbackChapter != null)
            {
                viewsToAnimateOut = Arrays.asList<TextView>(mEmptyMessage, mFallbackChapterButton)
            }
            else
            {
                viewsToAnimateOut = listOf(mEmptyMessage!!)
            }
            // Notifies the adapter before the visibility changes, so the grid is already up to
            // date when it appears.
            mAdapter!!.notifyDataSetChanged()
            for (view in viewsToAnimateOut)
            {
                view.visibility = View.GONE
                view.alpha = 0.0f
            }
            for (view in viewsToAnimateIn)
            {
                view.visibility = View.VISIBLE
                if (showAnimated)
                {
                    view.alpha = 0.0f
                    // Each view appears after a 300 ms delay and then fades to full opacity over
                    // 300 ms.
                    view.postDelayed(Runnable {
                        view.animate().alpha(1.0f).setInterpolator(mInterpolator).setDuration(300).start()
                    }, 300)
                }
                else
                {
                    view.alpha = 1.0f
                }
            }
            mLoadingProgress!!.visibility = View.GONE
        }
    }

    // Events for other place lists are ignored. For this list the orientation is unlocked, and the
    // event is handed to the same-named function taking this fragment, which runs on the
    // CommonPool background pool.
    fun onEventMainThread(event: PlaceListItemsLoadedEvent)
    {
        if (event.isFor(mPlaceList))
        {
            ActivityHelper.unlockOrientation(getActivity())
            launch(CommonPool) { onEventMainThread(this@TripFragment, event) }
        }
    }

    // Turns a card into its index in mMappings by linear search on the mapping id, returning -1
    // when no mapping has that id.
    private fun getPlaceListItemPosition(cardModel: PlaceListItemCardModel): Int
    {
        for (i in 0 until mMappings!!.size)
        {
            if (mMappings!![i].placeListToPlaceListItemId == cardModel.getId())
            {
                return i
            }
        }
        return -1
    }

    // A restriction change for this guide can change which places are available, so the items are
    // reloaded.
    fun onEventMainThread(event: GuideRestrictedEvent)
    {
        if (event.isForGuide(mGuide))
        {
            startPlaceListItemsLoading()
        }
    }

    // Whatever the failure, the refresh spinner stops, the orientation is unlocked and the local
    // data is reloaded; messages are shown only while the fragment is visible.
    fun onEventMainThread(event: TripSyncFailedEvent)
    {
        mSwipeRefreshLayout!!.isRefreshing = false
        ActivityHelper.unlockOrientation(getActivity())
        startPlaceListItemsLoading()
        if (isVisibleToUser)
        {
            val message = event.getErrorMessage()
            // A failure without a message gets the generic error toast, and one with a message
            // gets an info dialog.
            if (message == null)
            {
                showGenericErrorToast()
            }
            else
            {
                val dialogManager = getDialogManager()
                val dialog = dialogManager.buildInfo(getString(R.string.common_info), message)
                // For error code 1001 the orientation stays locked while the dialog is open.
                // Dismissing it restarts MainActivity as a new, cleared task and posts a sticky
                // event that selects the guides page.
                if (event.getErrorCode() == 1001)
                {
                    ActivityHelper.lockOrientation(getActivity())
                    dialog.setOnDismissListener {
                        ActivityHelper.unlockOrientation(getActivity())
                        val guidesIntent = Intent(getActivity(), MainActivity::class.java)
                        guidesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        getActivity().startActivity(guidesIntent)
                        EventBus.getDefault().postSticky(MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))
                    }
                }
                dialogManager.show(dialog)
            }
        }
    }

    // A successful sync unlocks the orientation and reloads the items so the synced data is shown.
    fun onEventMainThread(event: TripSyncSuccessfulEvent)
    {
        ActivityHelper.unlockOrientation(getActivity())
        startPlaceListItemsLoading()
    }

    // A purchase of this guide reloads the items.
    fun onEventMainThread(event: ItemPurchasedEvent)
    {
        if (event.isForItem(mGuide))
        {
            startPlaceListItemsLoading()
        }
    }

    override fun onClick(v: View)
    {
        when (v.id)
        {
            // Opens the fallback chapter's POI grid with a path built as "/" + parent view id +
            // "/" + current view id + "/". The primary color comes from the visual identity looked
            // up by location id, -1 and guide id.
            R.id.TripPlannerTripFragment_FallbackChapterButton -> startActivity(PoiGridActivity.newIntent(
                    mGuide, mFallbackChapter,
                    "/" + mFallbackChapter!!.getParentViewId() + "/" + mFallbackChapter!!.getCurrentViewId() + "/",
                    getActivity()).apply {
                ActivityHelper.addPrimaryColorToIntent(
                        SscVisualIdentityManager.getInstance().getIdentity(
                                mFallbackChapter!!.getLocationId(),
                                -1,
                                mGuide!!.guideId).getFrontColor(), this)
            })
        }
    }

    // Chooses the action by card type: the date card opens trip editing, the sign-in prompt opens
    // the account intro, and an item card opens the detail pager.
    override fun onItemPrimaryAction(position: Int)
    {
        val cardModel = mAdapter!!.getItem(position)
        if (cardModel is TripDateRangeCardModel)
        {
            val editDateIntent = EditTripActivity.newIntent(mPlaceList, mFallbackName, getActivity())
            startActivity(editDateIntent)
        }
        else if (cardModel is SignInPromptCardModel)
        {
            val signIntroIntent = AccountActivity.newIntent(getActivity(), getResources().getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(signIntroIntent)
        }
        else if (cardModel is PlaceListItemCardModel)
        {
            // Converts the card position to the item position, because the adapter also holds
            // cards that have no mapping.
            val tappedPosition = getPlaceListItemPosition(cardModel)
            val tappedItem = mMappings!![tappedPosition].placeListItem

            if (tappedItem!!.isLocation())
            {
                val poi = mItemIdToPoiMap!![tappedItem!!.getPlaceListItemId()]
                val previewRestrictionManager = PreviewRestrictionManager.getInstance()
                // A location whose chapter is missing from the map cannot be opened, so the user
                // gets an info dialog instead.
                if (poi == null)
                {
                    dialogManager.showInfo(getString(R.string.trip_planner_place_unavailable))
                    return
                }
                // The block applies only when the POI can be restricted and this guide is the
                // current preview guide; in LOCKED display mode the restriction dialog replaces
                // the detail view.
                if (poi!!.isPreviewRestrictable() && previewRestrictionManager.isCurrentGuide(mGuide))
                {
                    if (previewRestrictionManager.isGuideRestrictable() && previewRestrictionManager.isGuideRestricted() && previewRestrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED)
                    {
                        showPreviewRestrictionInfoDialog(mGuide!!, true, false)
                        return
                    }
                }
            }

            // Only available items are shown in the detail view, so the page index skips unavailable ones
            val detailItems = ArrayList<PlaceDetailItem<*>>()
            // pos starts at the tapped item index and drops once for each unavailable item before
            // it. For example, with items [A available, B unavailable, C tapped at index 2], the
            // pager gets [A, C] and pos is 1.
            var i = 0
            var size = mMappings!!.size
            var pos = tappedPosition
            while (i < size)
            {
                val placeListItem = mMappings!![i].placeListItem
                val type = placeListItem!!.getType()
                val isAvailable = when (type)
                {
                    // A location is available only if its chapter was loaded; pins are always
                    // available, and every other type is left out.
                    PlaceListItemType.GARSAVEX_LOCATION -> mItemIdToPoiMap!![placeListItem.getPlaceListItemId()] != null
                    PlaceListItemType.PIN -> true
                    else -> false
                }
                if (isAvailable)
                {
                    detailItems.add(PlaceDetailItem.newItem(placeListItem))
                }
                else
                {
                    if (i < tappedPosition)
                    {
                        pos--
                    }
                }
                i++
            }
            // The pager is given the filtered list, the adjusted start index and the list color.
            val placeDetailIntent = PlaceDetailActivity.newPlaceDetailIntent(getActivity(), mGuide, mPlaceList, detailItems, pos, mPlaceList!!.color)
            startActivity(placeDetailIntent)
        }
    }

    override fun onItemPopupMenuClicked(position: Int, menuItem: MenuItem): Boolean
    {
        // The cast assumes popup menus come only from place list item cards.
        val cardModel = mAdapter!!.getItem(position) as PlaceListItemCardModel
        val placeListItem = mMappings!![getPlaceListItemPosition(cardModel)].placeListItem

        when (menuItem.getItemId())
        {
            R.id.action_remove -> {
                val message: Int
                // Pick the warning text: the My Pins list has its own wording, even for custom
                // pins, then custom pins, then regular places. Each message is formatted with the
                // item's name.
                if (mPlaceList!!.isMyPinsList())
                {
                    message = R.string.trip_planner_delete_pin_from_my_pins_warning
                }
                else if (placeListItem!!.isCustomPin())
                {
                    message = R.string.trip_planner_delete_pin_warning
                }
                else
                {
                    message = R.string.trip_planner_delete_place_warning
                }
                dialogManager.showQuestion(
                        null,
                        getString(message, placeListItem!!.getStringData(PlaceListItemDataType.NAME)),
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no),
                        null).setOnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Removal runs only when the user confirms with the positive button.
                        removeItemFromPlaceListAsync(placeListItem)
                    }
                }
                return true
            }
        }
        return false
    }

    // Runs the same-named removal function for this fragment and item on the CommonPool background
    // pool, and returns its Job.
    private fun removeItemFromPlaceListAsync(item: PlaceListItem): Job
    {
        return launch (CommonPool) { removeItemFromPlaceListAsync(this@TripFragment, item) }
    }

    // Synchronized so that writes from different threads are serialized on the fragment.
    @Synchronized internal fun setInitialLoadingCompleted(initialLoadingCompleted: Boolean)
    {
        mInitialLoadingCompleted = initialLoadingCompleted
    }

    // Pull-to-refresh logs an analytics event, and it needs a connection and a signed-in user
    // before it starts a sync.
    override fun onRefresh()
    {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()
        if (isInternetConnectionAvailable(getString(R.string.common_network_error)))
        {
            val accountManager = UserAccountManager.getInstance()
            // A signed-in user id of 0 means no one is signed in, so the user is sent to the
            // account intro and the spinner is stopped.
            if (accountManager.getSignedInUserId() == 0L)
            {
                val signIntroIntent = AccountActivity.newIntent(getActivity(), getResources().getIntArray(R.array.account_intro_slide_order_for_trip_sync))
                startActivity(signIntroIntent)
                mSwipeRefreshLayout!!.isRefreshing = false
            }
            else
            {
                mSwipeRefreshLayout!!.isRefreshing = true
                ActivityHelper.lockOrientation(getActivity())
                // The spinner stays on and the orientation stays locked until a
                // TripSyncSuccessfulEvent or TripSyncFailedEvent handler resets them.
                TripPlannerDataHelper.syncTripsAsync(accountManager.getSignedInUserId(), false, getApplicationContext(), getLanguage(), false)
            }
        }
        else
        {
            mSwipeRefreshLayout!!.isRefreshing = false
        }
    }

    // Passes the list id, the moved mapping id and the first and last affected sequence values to
    // the same-named function, which runs on the CommonPool background pool.
    private fun updateSequence(placeListId: UUID,
                               placeListToPlaceListItemId: UUID,
                               firstAffected: Int,
                               lastAffected: Int,
                               increment: Boolean): Job
    {
        return launch (CommonPool) { updateSequence(
                this@TripFragment, placeListId, placeListToPlaceListItemId, firstAffected, lastAffected, increment) }
    }

    // Handles drag reordering only. The move is mirrored in mMappings and the adapter as it
    // happens, and the new sequence is persisted once when the drag ends.
    private inner class ItemTouchCallback : ItemTouchHelper.Callback()
    {
        /**
         * End and start positions are kept in both card and item coordinates, because the adapter
         * holds extra cards that mMappings does not.
         */
        private var mDragEndPositionCard: Int = 0
        private var mDragEndPositionItem: Int = 0
        private var mDragStartPositionCard: Int = 0
        private var mDragStartPositionItem: Int = 0
        /**
         * Set by onMove and checked on release, so a drag that never moved anything persists
         * nothing.
         */
        private var mMoved: Boolean = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int
        {
            // Only item and separator cards can be dragged in any direction; the swipe flags are
            // 0, and other cards cannot be moved at all.
            if (viewHolder is PlaceListItemGridCardModelAdapter.PlaceListItemCardViewHolder || viewHolder is PlaceListItemSeparatorCardViewHolder)
            {
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
            }
            return 0
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean
        {
            if (viewHolder is PlaceListItemGridCardModelAdapter.PlaceListItemCardViewHolder || viewHolder is PlaceListItemSeparatorCardViewHolder)
            {
                val fromPositionCard = viewHolder.getAdapterPosition()
                val fromPositionItem = getPlaceListItemPosition(mAdapter!!.getDataSource().get(fromPositionCard) as PlaceListItemCardModel)
                // A drop target that is not an item card rejects the move, so items cannot be
                // dropped onto the date or sign-in cards.
                val targetCard = mAdapter!!.getDataSource().get(target.getAdapterPosition()) as? PlaceListItemCardModel ?: return false
                mDragEndPositionCard = target.getAdapterPosition()
                mDragEndPositionItem = getPlaceListItemPosition(targetCard)
                // Move the entries to their new positions
                mMappings!!.add(mDragEndPositionItem, mMappings!!.removeAt(fromPositionItem))
                mAdapter!!.getDataSource().add(mDragEndPositionCard, mAdapter!!.getDataSource().removeAt(fromPositionCard))
                // Only the moved card is animated, instead of rebinding the whole list.
                mAdapter!!.notifyItemMoved(fromPositionCard, mDragEndPositionCard)
                mMoved = true
                return true
            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)
        {
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int)
        {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
            {
                mMoved = false
                // Records where the drag began, in both card and item coordinates.
                mDragStartPositionCard = viewHolder!!.getAdapterPosition()
                mDragStartPositionItem = getPlaceListItemPosition(mAdapter!!.getItem(mDragStartPositionCard) as PlaceListItemCardModel)
            }
            else if (mMoved && mMappings!!.size > 1)
            {
                // Persists only when the drag ends on a card other than the starting card.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragStartPositionCard != mDragEndPositionCard)
                {
                    mMoved = false
                    // The direction is -1 when the item moved toward the top and +1 when it moved
                    // toward the bottom.
                    val moveDirection = Math.signum((mDragEndPositionItem - mDragStartPositionItem).toFloat()).toInt()
                    // Moving an item up shifts the items in between down, so their sequence is incremented
                    val increment = moveDirection == -1
                    // The indices refer to the reordered list. For example, moving an item from
                    // index 4 to 1 gives increment true and affected indices 2..4, which hold the
                    // items that were at 1..3. Moving from 1 to 4 gives increment false and
                    // indices 1..3, which hold the items that were at 2..4.
                    var firstAffected = if (increment) 1 + mDragEndPositionItem else mDragStartPositionItem
                    var lastAffected = if (increment) mDragStartPositionItem else mDragEndPositionItem - 1
                    updateSequence(
                            mPlaceList!!.placeListId,
                            mMappings!![mDragEndPositionItem].placeListToPlaceListItemId,
                            mMappings!![firstAffected].sequence,
                            mMappings!![lastAffected].sequence,
                            increment
                    )
                    // The dragged item takes over the sequence value of the item whose place it
                    // took: the first affected item when it moved up, or the last affected item
                    // when it moved down.
                    mMappings!![mDragEndPositionItem].sequence = mMappings!![if (increment) firstAffected else lastAffected].sequence
                }
            }
        }

        override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean)
        {
            // The dragged card is drawn slightly transparent while the user holds it and restored
            // to full opacity when released.
            viewHolder.itemView.setAlpha(if (isCurrentlyActive) 0.85f else 1.0f)
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    companion object
    {
        // Argument and saved-state keys read by parseArguments and onSaveInstanceState.
        @JvmField val KEY_GUIDE = "KEY_GUIDE"
        @JvmField val KEY_PLACE_LIST = "PLACE_LIST"
        @JvmField val KEY_FALLBACK_NAME = "FALLBACK_NAME"
        @JvmField val KEY_FALLBACK_CHAPTER = "FALLBACK_CHAPTER"
        internal val TEXT_CARD_TAG_LAST_SYNCED_MESSAGE = "TEXT_CARD_TAG_LAST_SYNCED_MESSAGE"
    }
}
