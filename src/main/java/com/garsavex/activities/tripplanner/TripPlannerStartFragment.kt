/*
 * Shows the guide's user place lists as a grid of cards, with an optional sign-in or last-synced
 * text card at the top. Loading runs as a chain: onResume calls loadPlaceListsAsync, and
 * TripPlannerDataHelper's result comes back as a PlaceListsLoadedEvent. That handler starts
 * CreatePlaceListCardModelsTask, and the PlaceListCardModelsCreatedEvent handler fills the adapter
 * and the per-list maps, then calls showPlaceLists. Pull-to-refresh starts a sync, and both the
 * success and failure events reload the lists. A drag reorder moves a list in mPlaceLists and its
 * card in the adapter's data source together, then shifts the stored sequence numbers. A My Pins
 * list with no items is kept out of view in mHiddenMyPinsList.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MainActivity
import com.garsavex.activities.MapActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.guide.TextCardModel
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.CollectionUtils
import com.garsavex.helpers.ComparatorFactory
import com.garsavex.helpers.IntegerPropertyExtractor
import com.garsavex.helpers.Mapper
import com.garsavex.helpers.PlaceListSequenceExtractor
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.view.GridSpacingItemDecoration

import de.greenrobot.event.EventBus

import java.util.Collections
import java.util.UUID

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Shows a list of user generated place lists.
 * The fragment operates on Trip Wolf objects, namely guides; therefore the context is always a specific guide.
 */
class TripPlannerStartFragment : AbstractFragment(), BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemPopupMenuListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Resolved on first read, which is in onViewCreated through loadGuideCover. The fragment's
     * saved state is tried first, then the arguments that newInstance fills. If neither holds
     * KEY_GUIDE, the final cast to non-null Guide throws.
     */
    internal val mGuide: Guide by lazy {
        val key = KEY_GUIDE

        // A saved bundle that lacks the key falls through to the arguments rather than yielding
        // null.
        val guide = if (savedInstanceState != null && savedInstanceState!!.containsKey(key)) {
            savedInstanceState!!.getSerializable(key)
        } else if (arguments != null) {
            arguments.getSerializable(key)
        } else {
            null
        } as Guide?
        guide as Guide
    }
    /**
     * Shared by every fade-in of the list or the empty message in showPlaceLists.
     */
    private val mInterpolator = AccelerateDecelerateInterpolator()
    /**
     * The view references are set in onViewCreated and configureRecyclerView, and cleared in
     * onDestroyView so they do not outlive the view.
     */
    private var mLoadingProgress: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mEmptyMessage: TextView? = null
    private var mFabAddTrip: View? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Created once in onCreate and kept across view recreation. onDestroyView only detaches it
     * from the RecyclerView, and onDestroy releases it.
     */
    private var mAdapter: PlaceListGridCardModelAdapter? = null
    /**
     * The card-building task currently running. It is cancelled before a new one starts and when
     * the fragment is destroyed.
     */
    private var mCreatePlaceListCardModelsTask: CreatePlaceListCardModelsTask? = null
    /**
     * Kept in the same relative order as the PlaceListCardModel cards, so getPlaceListPosition can
     * turn a card's id into a list index. onMove reorders both together.
     */
    internal var mPlaceLists: MutableList<PlaceList>? = null
    /**
     * Number of non-separator items per list id, used by shouldShowMap and by the My Pins
     * hide/show logic. A count of 0 means the list is empty.
     */
    private var mPlaceListIdToNonSeparatorChildCountMap: Map<UUID, Int>? = null
    /**
     * First non-separator item per list id, needed when the hidden My Pins card has to be rebuilt.
     */
    private var mPlaceListIdToFirstNonSeparatorChildMap: Map<UUID, PlaceListItem>? = null
    /**
     * Ids of lists with changes not yet synced. A drag reorder adds every list whose sequence it
     * changes, and card sync states are derived from this set.
     */
    private var mUnsyncedPlaceListIds: MutableSet<UUID>? = null
    /**
     * Orders lists by their sequence value. Used only after a drag, to put a hidden My Pins list
     * back among the others before shifting sequences.
     */
    private var mPlaceListSequenceComparator: Comparator<PlaceList> = ComparatorFactory.newIntegerComparator(PlaceListSequenceExtractor(), true)
    /**
     * False until the first card models arrive, so only the first showPlaceLists of a view
     * animates. onViewCreated resets it so a recreated view animates again.
     */
    @Volatile
    private var mInitialLoadingCompleted: Boolean = false
    /**
     * Holds the My Pins list while it has no items and is removed from mPlaceLists. It is null
     * whenever My Pins is visible or does not exist.
     */
    internal var mHiddenMyPinsList: PlaceList? = null

    override fun getContentViewResourceId(): Int {
        return R.layout.fragment_trip_planner_start
    }

    /**
     * Listeners are wired here, before any view exists, because the adapter outlives each view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = PlaceListGridCardModelAdapter(activity)
        mAdapter!!.setOnItemPrimaryActionListener(this)
        mAdapter!!.setOnItemPopupMenuListener(this)
    }

    /**
     * Sets the flag before any load can finish, so the first result after this view exists fades
     * in.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setInitialLoadingCompleted(false)
        setHasOptionsMenu(true)
        loadGuideCover()
        mLoadingProgress = findViewById(R.id.TripPlannerStartFragment_LoadingProgress)
        mRecyclerView = findViewById(R.id.TripPlannerStartFragment_RecyclerView) as RecyclerView?
        mEmptyMessage = findViewById(R.id.TripPlannerStartFragment_EmptyMessage) as TextView?
        mFabAddTrip = findViewById(R.id.TripPlannerStartFragment_Fab_AddTrip)
        mEmptyMessage!!.setText(R.string.trip_planner_start_empty_message)
        // FAB clicks are routed to onClick, which opens the new-trip screen.
        mFabAddTrip!!.setOnClickListener(this)
        // Also looks up the swipe refresh layout, which the card models handler relies on.
        configureRecyclerView()
    }

    /**
     * The onEventMainThread handlers only receive events between onStart and onStop. Results
     * posted while the fragment is stopped are not handled, but onResume reloads anyway.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Reloads on every resume, so edits made in the trip, overview or edit screens show up on
     * return.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.TRIP_PLANNER, activity)
        loadPlaceListsAsync()
    }

    /**
     * Detaching the adapter stops the retained adapter from pointing at the old RecyclerView's
     * views.
     */
    override fun onDestroyView() {
        mAdapter!!.dismissCurrentPopupMenu()
        mLoadingProgress = null
        mRecyclerView?.adapter = null
        mRecyclerView = null
        mSwipeRefreshLayout = null
        mEmptyMessage = null
        mFabAddTrip = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Passing true allows the running task's thread to be interrupted.
        if (mCreatePlaceListCardModelsTask != null) {
            mCreatePlaceListCardModelsTask!!.cancel(true)
            mCreatePlaceListCardModelsTask = null
        }
        mAdapter!!.onDestroy()
        super.onDestroy()
    }

    /**
     * Re-evaluated after each load, because showPlaceLists invalidates the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (shouldShowMap()) {
            inflater!!.inflate(R.menu.menu_action_map, menu)
        }
    }

    /**
     * Loads the blurred guide cover. The cover image path is passed to
     * PhotoManager.getDiskCacheStrategy to choose the caching policy.
     */
    private fun loadGuideCover() {
        val imagePath = PhotoManager.getGuideCoverImagePath(applicationContext, mGuide.guideId)
        Glide
                .with(applicationContext)
                .load(imagePath)
                .apply(RequestOptions
                        .bitmapTransform(BlurTransformation(applicationContext))
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(imagePath)))
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide apply its normal failure handling to the target.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    // Removes the content view's background after a 1000 ms delay. Returning false
                    // lets Glide still set the drawable with its 300 ms cross-fade.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(findViewById(R.id.guide_cover) as ImageView)
    }

    /**
     * Returns true only when the adapter has cards and at least one list has items. For example,
     * counts {A: 0, B: 3} give true, and {A: 0} gives false. The return inside forEach leaves the
     * whole function, because forEach is inline.
     */
    private fun shouldShowMap(): Boolean {
        if (!mAdapter!!.isEmpty) {
            val listIdListCountMap = mPlaceListIdToNonSeparatorChildCountMap!!
            listIdListCountMap.entries.forEach({
                val listSize = it.value
                if (listSize != 0) {
                    return true
                }
            })
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_map -> {
                // Runs on CommonPool because openMapOfPlaceLists reads each list's day ids. It
                // switches to the UI context itself to start the activity.
                launch(CommonPool) { openMapOfPlaceLists() }
                true
            }
            else -> false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.TripPlannerStartFragment_Fab_AddTrip -> showAddTripDialog()
        }
    }

    /**
     * The sign-in card opens the account intro. A list card opens TripActivity for My Pins and
     * TripOverviewActivity for any other list. The fallback name is computed from all current
     * lists.
     */
    override fun onItemPrimaryAction(position: Int) {
        val selectedModel = mAdapter!!.getItem(position)
        if (selectedModel is SignInPromptCardModel) {
            val intent = AccountActivity.newIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
        } else if (selectedModel is PlaceListCardModel) {
            val selectedPlaceListId = selectedModel.id
            // Relies on every list card's id being present in mPlaceLists.
            val selectedPlaceList = mPlaceLists!![getPlaceListPosition(selectedPlaceListId)]
            val fallbackName = TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, activity)
            val isMyPinsList = selectedPlaceList.isMyPinsList
            val intent = if (isMyPinsList) {
                TripActivity.newIntent(selectedPlaceList, fallbackName, mGuide, activity)
            } else {
                TripOverviewActivity.newIntent(selectedPlaceList, fallbackName, mGuide, activity)
            }
            startActivity(intent)
        }
    }

    override fun onItemPopupMenuClicked(position: Int, item: MenuItem): Boolean {
        // The cast relies on popup menus existing only on list cards.
        val selectedPlaceListId = (mAdapter!!.getItem(position) as PlaceListCardModel).id
        val selectedPlaceList = mPlaceLists!![getPlaceListPosition(selectedPlaceListId)]

        when (item.itemId) {
            R.id.action_edit -> {
                val intent = EditTripActivity.newIntent(selectedPlaceList,
                        TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, activity), activity)
                startActivity(intent)
                ActivityHelper.transitionSlideUp(activity)
                return true
            }
            // Deletion happens only after the user confirms with the positive button. My Pins gets
            // its own warning text.
            R.id.action_remove -> {
                val title = null
                val message = if (selectedPlaceList.isMyPinsList)
                    getString(R.string.trip_planner_delete_my_pins_warning)
                else
                    getString(R.string.common_delete_no_undo_warning, selectedPlaceList.name)
                val positiveButtonText = getString(R.string.dialog_yes)
                val negativeButtonText = getString(R.string.dialog_no)
                dialogManager.showQuestion(title, message, positiveButtonText, negativeButtonText, null)
                        .setOnClickListener { dialog, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deletePlaceList(selectedPlaceList)
                            }
                        }
                return true
            }
        }

        return false
    }

    /**
     * The store is written on CommonPool, and deletePlaceListAndReload returns to the UI context.
     * The Job returned here is not kept by any caller in this file.
     */
    private fun deletePlaceList(list: PlaceList): Job = launch(CommonPool) { deletePlaceListAndReload(list) }

    /**
     * The new trip gets the next fallback name and the least-used color among the current lists.
     */
    private fun showAddTripDialog() {
        ActivityHelper.transitionSlideUp(activity)

        val fallbackName = TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, activity)
        val color = TripPlannerDecorationHelper.getLeastUsedColor(mPlaceLists)
        val manager = UserAccountManager.getInstance()

        val intent = EditTripActivity.newIntent(fallbackName, color, mGuide, manager.signedInUserId, activity)
        startActivity(intent)
    }

    /**
     * Locks orientation until the PlaceListsLoadedEvent handler unlocks it. Any card-model task
     * still running from an earlier load is cancelled first.
     */
    internal fun loadPlaceListsAsync() {
        ActivityHelper.lockOrientation(activity)

        if (mCreatePlaceListCardModelsTask != null) {
            mCreatePlaceListCardModelsTask!!.cancel(true)
        }

        TwLog.i(javaClass, "PlaceLists loading started.")
        val guideId = mGuide.guideId
        val manager = UserAccountManager.getInstance()
        // The result arrives as PlaceListsLoadedEvent on the main thread.
        TripPlannerDataHelper.getAllPlaceListsAsync(guideId, manager.signedInUserId)
    }

    /**
     * Builds the cards from mPlaceLists on the thread pool. The next step is the
     * PlaceListCardModelsCreatedEvent handler, which unlocks orientation again.
     */
    private fun createPlaceListCardModelsAsync() {
        ActivityHelper.lockOrientation(activity)

        if (mCreatePlaceListCardModelsTask != null) {
            mCreatePlaceListCardModelsTask!!.cancel(true)
        }

        mCreatePlaceListCardModelsTask = CreatePlaceListCardModelsTask(mPlaceLists, applicationContext)
        TwLog.i(javaClass, "PlaceLists card model creation started.")
        mCreatePlaceListCardModelsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Unlocks the lock taken by loadPlaceListsAsync. createPlaceListCardModelsAsync then locks
     * again for the second step.
     */
    fun onEventMainThread(event: PlaceListsLoadedEvent) {
        ActivityHelper.unlockOrientation(activity)
        mPlaceLists = event.newPlaceListsCopy()
        TwLog.i(javaClass, "Loaded PlaceLists:\n" + StringUtils.join(mPlaceLists, '\n'))
        createPlaceListCardModelsAsync()
    }

    /**
     * Stores copies of the per-list maps, then lets the My Pins logic adjust both mPlaceLists and
     * the models. After that it prepends a header card, hands the models to the adapter, and
     * animates only the first result.
     */
    fun onEventMainThread(event: PlaceListCardModelsCreatedEvent) {
        ActivityHelper.unlockOrientation(activity)
        mSwipeRefreshLayout!!.isRefreshing = false
        mPlaceListIdToNonSeparatorChildCountMap = event.newPlaceListIdToNonSeparatorChildCountMapCopy()
        mPlaceListIdToFirstNonSeparatorChildMap = event.newPlaceListIdToFirstNonSeparatorChildMapCopy()
        mUnsyncedPlaceListIds = event.newUnsyncedPlaceListIds()
        val models = event.newPlaceListCardModelsCopy()
        postProcessModelsForMyPinsListIfNeeded(models)

        // The header card is added only when there are list cards, so an empty result shows the
        // empty message instead.
        if (models.isNotEmpty()) {
            val manager = UserAccountManager.getInstance()
            val userId = manager.signedInUserId
            val lastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId)

            // A user id of 0 means no one is signed in, so a sign-in card is shown when the
            // boolean resource enables it.
            if (userId == 0L) {
                if (resources.getBoolean(R.bool.trip_planner_show_sign_in_prompt_card)) {
                    val signInMessage = getString(R.string.common_trip_planner_sign_in_hint)
                    models.add(0, SignInPromptCardModel(signInMessage, R.color.color_accent, activity, language)) // at top
                }
            } else {
                // get lastSyncedError message if it exists
                var message = UserSharedPreferences.get().getTripSyncErrorUserMessagePrefix(userId)
                // Example: lastSynced 0 with no error adds nothing. lastSynced 0 with an error
                // message adds that error. A nonzero lastSynced with no error adds the last-synced
                // text.
                if (lastSyncedSeconds != 0L || !message.isEmpty()) {
                    // try for the error if present, otherwise use the last synced date info
                    message = if (!message.isEmpty()) message else TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(lastSyncedSeconds, activity)
                    models.add(0, TextCardModel(TEXT_CARD_TAG_LAST_SYNCED, message)) // at top
                }
            }
        }

        mAdapter!!.setDataSource(models)
        showPlaceLists(!mInitialLoadingCompleted, false)
        setInitialLoadingCompleted(true)
    }

    /**
     * Linear search of the adapter's current data source. Returns null when no list card has the
     * id.
     */
    private fun getPlaceListCardModel(listId: UUID): PlaceListCardModel? {
        val models = mAdapter!!.dataSource

        for (model in models) {
            if (model is PlaceListCardModel) {
                if (model.id == listId) {
                    return model
                }
            }
        }

        return null
    }

    /**
     * Linear search of mPlaceLists by id. Returns -1 when the id is absent.
     */
    private fun getPlaceListPosition(listId: UUID): Int {
        val lists = mPlaceLists!!
        for (i in 0 until lists.size) {
            if (lists[i].placeListId == listId) {
                return i
            }
        }

        return -1
    }

    /**
     * Hides the My Pins list card while the list has no items and shows it again once it has some
     *
     * @param models List of models to potentially strip out any empty My Pins list items
     * @return True if any items in models have been modified in any way
     */
    private fun postProcessModelsForMyPinsListIfNeeded(models: MutableList<PlaceListGridCardModel>): Boolean {
        // Locates the first My Pins list in mPlaceLists and remembers its index for removal.
        val originalListCount = mPlaceLists!!.size
        var listIndexOrdinal = -1
        var visibleMyPinsList: PlaceList? = null
        for (i in 0 until originalListCount) {
            val list = mPlaceLists!![i]
            if (list.isMyPinsList) {
                listIndexOrdinal = i
                visibleMyPinsList = list
                break
            }
        }

        // A My Pins list present in the loaded lists replaces any earlier hidden copy.
        if (visibleMyPinsList != null) {
            mHiddenMyPinsList = null
        }

        if (visibleMyPinsList == null && mHiddenMyPinsList == null) {
            return false
        }

        // The id comes from the visible list if there is one, otherwise from the hidden copy.
        val myPinsId = if (visibleMyPinsList != null) visibleMyPinsList!!.placeListId else mHiddenMyPinsList!!.placeListId
        val childCount = mPlaceListIdToNonSeparatorChildCountMap!![myPinsId]

        // A visible but empty My Pins list moves from mPlaceLists into mHiddenMyPinsList, and its
        // card is taken out of the models.
        if (visibleMyPinsList != null && childCount != null && childCount == 0) {
            mHiddenMyPinsList = mPlaceLists!!.removeAt(listIndexOrdinal)
            val iterator = models.iterator()
            while (iterator.hasNext()) {
                val model = iterator.next()
                if (model is PlaceListCardModel) {
                    if (model.id == myPinsId) {
                        iterator.remove()
                        val placeListId = visibleMyPinsList!!.placeListId
                        val placeListCardModel = getPlaceListCardModel(placeListId)
                        placeListCardModel?.let { models.remove(it) }
                        if (originalListCount == 1) {
                            mAdapter!!.dataSource.clear()
                        }
                        break
                    }
                }
            }

            return true
        } else if (mHiddenMyPinsList != null && (childCount == null || childCount != 0)) {
            var placeListInsertPosition = 0
            var priorPlaceListId: UUID? = null

            // Finds the last list whose sequence is below My Pins. For example, sequences [1, 3,
            // 4] with My Pins at 2 stop at index 0, so it goes in at 1 to give [1, 2, 3, 4]. If no
            // list is lower, it goes in at 0.
            for (i in mPlaceLists!!.indices.reversed()) {
                val list = mPlaceLists!![i]
                val listSequence = list.sequence
                val myPinsSequence = mHiddenMyPinsList!!.sequence
                if (listSequence < myPinsSequence) {
                    placeListInsertPosition = i + 1
                    priorPlaceListId = list.placeListId
                    break
                }
            }

            mPlaceLists!!.add(placeListInsertPosition, mHiddenMyPinsList!!)
            var cardInsertPosition = 0
            var firstPlaceListCardPosition = 0

            // Scans the cards backwards, skipping anything that is not a list card. If the
            // preceding list's card is found, the new card goes right after it. Otherwise the scan
            // ends with the lowest list-card index, so the card goes before the first list card.
            for (i in models.indices.reversed()) {
                val model = models[i] as? PlaceListCardModel ?: continue

                if (priorPlaceListId != null && model.id == priorPlaceListId) {
                    cardInsertPosition = i + 1
                    break
                }

                firstPlaceListCardPosition = i
            }

            if (cardInsertPosition == 0) {
                cardInsertPosition = firstPlaceListCardPosition
            }

            // The rebuilt card takes its sync flag, first item and item count from the maps stored
            // by the created-event handler.
            val mustSync = mUnsyncedPlaceListIds!!.contains(myPinsId)
            val firstChild = mPlaceListIdToFirstNonSeparatorChildMap!![myPinsId]
            val model = TripPlannerDecorationHelper.newPlaceListCardModel(mHiddenMyPinsList!!, mustSync, firstChild, childCount!!, activity)
            models.add(cardInsertPosition, model)
            mHiddenMyPinsList = null
            return true
        } else {
            // nothing to do
            return false
        }
    }

    /**
     * The column count comes from a resource, and the adapter's span lookup decides how many
     * columns each card spans. Only list cards can be dragged, as decided in ItemTouchCallback.
     */
    private fun configureRecyclerView() {
        mRecyclerView!!.setHasFixedSize(true)
        val spanCount = resources.getInteger(R.integer.full_width_grid_column_count)
        val layoutManager = GridLayoutManager(activity, spanCount)
        layoutManager.spanSizeLookup = mAdapter!!.newSpanSizeLookup(spanCount) // let adapter determine the size
        mRecyclerView!!.layoutManager = layoutManager
        mRecyclerView!!.addItemDecoration(GridSpacingItemDecoration(spanCount, resources.getDimensionPixelSize(R.dimen.card_view_item_divider), true))
        mRecyclerView!!.itemAnimator = DefaultItemAnimator()
        val itemTouchHelper = ItemTouchHelper(ItemTouchCallback())
        itemTouchHelper.attachToRecyclerView(mRecyclerView)
        mSwipeRefreshLayout = findViewById(R.id.TripPlannerStartFragment_SwipeRefreshLayout) as SwipeRefreshLayout?
        mSwipeRefreshLayout!!.setColorSchemeColors(ContextCompat.getColor(activity, R.color.color_accent))
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
    }

    /**
     * Returns early when the view is gone, because event handlers can still call this after
     * onDestroyView.
     */
    private fun showPlaceLists(animate: Boolean, scrollToBottom: Boolean) {
        if (isViewDestroyed()) {
            return
        }

        // Refreshes the options menu so the map action follows the new list contents.
        activity.supportInvalidateOptionsMenu()

        // Reattaches the adapter after onDestroyView cleared it.
        if (mRecyclerView!!.adapter !== mAdapter) {
            mRecyclerView!!.adapter = mAdapter
        }

        // Exactly one of the list and the empty message is shown. The hidden one is also set to
        // alpha 0 so a later switch starts from transparent.
        val isEmpty = mAdapter!!.isEmpty
        val makeVisible = (if (isEmpty) mEmptyMessage else mRecyclerView)!!
        val makeInvisible = (if (isEmpty) mRecyclerView else mEmptyMessage)!!

        // call notifyDataSetChanged even when we don't animate simply to clear and rebind views
        mAdapter!!.notifyDataSetChanged()

        makeVisible.visibility = View.VISIBLE
        makeInvisible.visibility = View.GONE
        makeInvisible.alpha = 0f

        // When animating, the shown view waits 300 ms and then fades in over 300 ms.
        if (animate) {
            makeVisible.alpha = 0f
            makeVisible.postDelayed(
                    { makeVisible.animate().alpha(1f).setInterpolator(mInterpolator).setDuration(300).start() },
                    300)
        } else {
            makeVisible.alpha = 1f
        }

        mLoadingProgress!!.visibility = View.GONE

        // Every call in this file passes false here.
        if (scrollToBottom) {
            if (!mAdapter!!.isEmpty) {
                mRecyclerView!!.post { mRecyclerView!!.smoothScrollToPosition(mAdapter!!.itemCount - 1) }
            }
        }

        // The FAB is revealed only on an animated show and only if it is not already visible.
        if (mFabAddTrip!!.visibility != View.VISIBLE && animate) {
            animateShowFabAddTrip()
        }
    }

    /**
     * Reverses a circular reveal centred on the FAB, with a radius equal to its larger side. A
     * 56×56 FAB gives centre (28, 28) and radius 56. The work is posted so the FAB's bounds are
     * read after pending layout.
     */
    @SuppressLint("NewApi")
    private fun animateHideFabAddTrip() {
        mFabAddTrip!!.post {
            val fabRect = Rect()
            mFabAddTrip!!.getGlobalVisibleRect(fabRect)
            val animator = ViewHelper.createCircularRevealWithFadeFallback(mFabAddTrip, false, fabRect.width() / 2,
                    fabRect.height() / 2, Math.max(fabRect.width(), fabRect.height()).toFloat(), 300)
            animator.start()
        }
    }

    /**
     * Defers the reveal to the next pre-draw, when the FAB has been laid out and its rect is
     * valid. The listener removes itself so it runs once. Returning false skips that frame, so the
     * FAB is not drawn fully shown before the animation starts.
     */
    private fun animateShowFabAddTrip() {
        mFabAddTrip!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            @SuppressLint("NewApi")
            override fun onPreDraw(): Boolean {
                mFabAddTrip!!.viewTreeObserver.removeOnPreDrawListener(this)
                val fabRect = Rect()
                mFabAddTrip!!.getGlobalVisibleRect(fabRect)
                val animator = ViewHelper.createCircularRevealWithFadeFallback(mFabAddTrip, true, fabRect.width() / 2,
                        fabRect.height() / 2, Math.max(fabRect.width(), fabRect.height()).toFloat(), 300)
                animator.start()
                return false
            }
        })
        // Making the FAB visible is what triggers the layout and draw that fire the listener
        // above.
        mFabAddTrip!!.visibility = View.VISIBLE
    }

    /**
     * Writes to mInitialLoadingCompleted are serialised, and the field is volatile for reads.
     */
    @Synchronized
    private fun setInitialLoadingCompleted(loadingCompleted: Boolean) {
        mInitialLoadingCompleted = loadingCompleted
    }

    /**
     * Without network, the spinner stops at once. A signed-out user is sent to the account screen
     * instead of syncing. Otherwise the sync runs, and its result arrives as
     * TripSyncSuccessfulEvent or TripSyncFailedEvent.
     */
    override fun onRefresh() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            mSwipeRefreshLayout!!.isRefreshing = false
            return
        }

        val manager = UserAccountManager.getInstance()

        if (manager.signedInUserId == 0L) {
            // if user is not signed in, prompt sign in and don't spin the loading spinner and set not refreshing
            val intent = AccountActivity.newIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
            mSwipeRefreshLayout!!.isRefreshing = false
            return
        }

        // start refreshing if we are signed in before we lock the orientation so user knows we are syncing for them
        mSwipeRefreshLayout!!.isRefreshing = true
        // Both sync result handlers unlock this.
        ActivityHelper.lockOrientation(activity)
        TripPlannerDataHelper.syncTripsAsync(manager.signedInUserId, false, applicationContext, language, false)
    }

    /**
     * Always stops the spinner, unlocks orientation and reloads the locally stored lists. A
     * message is shown only while the fragment is visible: a generic toast without a message, and
     * an info dialog otherwise.
     */
    fun onEventMainThread(event: TripSyncFailedEvent) {
        mSwipeRefreshLayout!!.isRefreshing = false
        ActivityHelper.unlockOrientation(activity)
        loadPlaceListsAsync()

        if (isVisibleToUser) {
            val message = event.errorMessage

            if (message == null) {
                showGenericErrorToast()
            } else {
                val manager = dialogManager
                val dialog = manager.buildInfo(getString(R.string.common_info), message)

                // For error code 1001, orientation stays locked while the dialog is open.
                // Dismissing it restarts the app at MainActivity in a new, cleared task.
                if (event.errorCode == 1001) {
                    ActivityHelper.lockOrientation(activity)
                    dialog.setOnDismissListener {
                        ActivityHelper.unlockOrientation(activity)

                        // fully restart the app
                        val restart = Intent(activity, MainActivity::class.java)
                        restart.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(restart)

                        // make sure the futurely created instance of MainActivity will show the Guides tab
                        EventBus.getDefault().postSticky(MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))
                    }
                }

                manager.show(dialog)
            }
        }
    }

    /**
     * Unlocks the lock from onRefresh and reloads the lists the sync may have changed.
     */
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        ActivityHelper.unlockOrientation(activity)
        loadPlaceListsAsync()
    }

    /**
     * Tracks one drag at a time. Start positions are captured when the drag begins, end positions
     * are updated on every onMove, and mMoved records that at least one move happened. Card
     * positions and list positions differ when header cards sit above the list cards.
     */
    private inner class ItemTouchCallback : ItemTouchHelper.Callback() {

        private var mMoved = false
        private var mDragStartPositionCard: Int = 0
        private var mDragStartPositionPlaceList: Int = 0
        private var mDragEndPositionCard: Int = 0
        private var mDragEndPositionPlaceList: Int = 0

        /**
         * Only list cards can be dragged, in all four directions, and nothing can be swiped.
         * Header cards return 0 and cannot be picked up at all.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder is PlaceListGridCardModelAdapter.PlaceListCardViewHolder) {
                val swipes = 0 // do not treat PlaceList Cards as "swipeable"
                val drags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                ItemTouchHelper.Callback.makeMovementFlags(drags, swipes)
            } else {
                0 // noop
            }
        }

        /**
         * Refusing non-list targets keeps header cards in place. Each accepted move is applied to
         * mPlaceLists and the adapter models alike, so the two stay in the same relative order.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            if (target !is PlaceListGridCardModelAdapter.PlaceListCardViewHolder) {
                return false
            } else {
                val positionCard = viewHolder.adapterPosition
                var selectedModel = mAdapter!!.getItem(positionCard) as PlaceListCardModel
                val positionPlaceList = getPlaceListPosition(selectedModel.id)
                mDragEndPositionCard = target.getAdapterPosition()

                selectedModel = mAdapter!!.getItem(mDragEndPositionCard) as PlaceListCardModel
                mDragEndPositionPlaceList = getPlaceListPosition(selectedModel.id)

                val draggedPlaceListPosition = positionPlaceList
                val lists = mPlaceLists!!
                val draggedPlaceList = lists.removeAt(draggedPlaceListPosition)
                lists.add(mDragEndPositionPlaceList, draggedPlaceList)

                val models = mAdapter!!.dataSource
                val draggedCardModelPosition = positionCard
                val draggedCardModel = models.removeAt(draggedCardModelPosition)
                models.add(mDragEndPositionCard, draggedCardModel)

                // The view is notified before mMoved is set, so the adapter and the flag stay
                // consistent for the next callback.
                mAdapter!!.notifyItemMoved(positionCard, mDragEndPositionCard); // must be called before dirty state reset
                mMoved = true // set dirty state after notifyItemMoved()
                return true
            }
        }

        /**
         * When a drag starts, the FAB is hidden, mMoved is cleared and the start positions are
         * recorded. Any other state change shows the FAB again, and a finished drag that really
         * moved a card also persists the new order.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                animateHideFabAddTrip()
                mMoved = false
                mDragStartPositionCard = viewHolder!!.adapterPosition
                var selectedModel = mAdapter!!.getItem(mDragStartPositionCard) as PlaceListCardModel
                mDragStartPositionPlaceList = getPlaceListPosition(selectedModel.id)
            } else {
                // clear dirty status and update the values in the DB asynchronously
                if (mMoved && mPlaceLists!!.size > 1 && actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragStartPositionCard != mDragEndPositionCard) {
                    mMoved = false // clear dirty state at beginning of block
                    // forward is true when the list moved to a lower index. For example, going
                    // from list index 3 to index 1 gives 1 − 3 = −2, its sign is −1, so forward is
                    // true.
                    val forward = Math.signum((mDragEndPositionPlaceList - mDragStartPositionPlaceList).toDouble()).toInt() == -1
                    val draggedPlaceList = mPlaceLists!![mDragEndPositionPlaceList] // actual new position in lists

                    // mark the moved list as unsynced
                    val draggedPlaceListId = draggedPlaceList.placeListId
                    mUnsyncedPlaceListIds!!.add(draggedPlaceListId)

                    val startSequence = draggedPlaceList.sequence
                    // The list now beside the dragged one supplies the sequence the dragged list
                    // takes over. Example: sequences [0, 1, 2, 3] with index 3 dragged to 1 gives
                    // [0, 3, 1, 2], and the neighbour at index 2 has sequence 1.
                    val swappedPlaceList = mPlaceLists!![mDragEndPositionPlaceList + if (forward) 1 else -1]
                    val endSequence = swappedPlaceList.sequence

                    // Continuing the example: the range is 1..2, and each of those shifts up by
                    // one. A backward move uses startSequence + 1..endSequence and shifts down.
                    // The dragged list's own sequence is never inside the range.
                    val firstChangeSequence = if (forward) endSequence else startSequence + 1 // inclusive
                    val lastChangeSequence = if (forward) startSequence - 1 else endSequence  // inclusive

                    val guideId = mGuide.guideId
                    val manager = UserAccountManager.getInstance()

                    // Sends the same range and direction so the stored sequences shift the same
                    // way as the in-memory ones.
                    UpdatePlaceListSequenceAfterReorderTask(guideId, manager.signedInUserId, draggedPlaceListId, firstChangeSequence,
                            lastChangeSequence, forward).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                    var lists = mPlaceLists!!

                    // move the hidden MyPins list into the lists we are switching too as well, and sort them so it is placed in the correct sequence position
                    if (mHiddenMyPinsList != null) {
                        lists = mutableListOf()
                        lists.addAll(mPlaceLists!!)
                        lists.add(mHiddenMyPinsList!!)
                        Collections.sort(lists, mPlaceListSequenceComparator)
                    }
                    lists.forEach({
                        val positionSequence = it.sequence
                        if (firstChangeSequence <= positionSequence && lastChangeSequence >= positionSequence) {
                            it.sequence = positionSequence + if (forward) 1 else -1
                            mUnsyncedPlaceListIds!!.add(it.placeListId)
                        }
                    })

                    // dragged lists sequence index is set last so all lists have updated values in newly sorted order
                    draggedPlaceList.sequence = endSequence

                    // update adapter states
                    val models = mAdapter!!.dataSource
                    val userId = manager.signedInUserId

                    // The unsynced set has grown, so every list card recomputes its sync state.
                    models.forEach({
                        val model = it
                        if (model is PlaceListCardModel) {
                            val hasSynced = mUnsyncedPlaceListIds!!.contains(model.id).not()
                            val syncState = TripPlannerDecorationHelper.getPlaceListSyncState(!hasSynced, userId)
                            model.setPlaceListSyncState(syncState)
                        }
                    })

                    mAdapter!!.notifyDataSetChanged()
                    TwLog.i(javaClass, "PlaceLists after reorder:\n" + StringUtils.join(lists, '\n'))
                }

                animateShowFabAddTrip()
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // no-op as we don't want swipes to be handled
        }

        /**
         * The card being dragged is drawn at 85% opacity, and it returns to fully opaque once
         * released.
         */
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val view = viewHolder.itemView
            val alpha = if (isCurrentlyActive) 0.85f else 1f
            view.alpha = alpha;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    companion object {

        /**
         * Bundle key under which newInstance stores the guide and mGuide reads it back.
         */
        @JvmField
        var KEY_GUIDE = "KEY_GUIDE"
        /**
         * Tag of the header text card that shows the sync error or the last-synced time.
         */
        @JvmField
        var TEXT_CARD_TAG_LAST_SYNCED = "LAST_SYNCED"

        /**
         * Rejects a null guide at creation, so mGuide can always resolve it from the arguments.
         */
        @JvmStatic
        internal fun newInstance(guide: Guide?): TripPlannerStartFragment {
            if (guide == null) {
                throw IllegalArgumentException("Guide must not be null!")
            }

            val startFragment = TripPlannerStartFragment()
            val args = Bundle()
            args.putSerializable(KEY_GUIDE, guide)
            startFragment.arguments = args
            return startFragment
        }
    }

}

/**
 * Runs on CommonPool when called from deletePlaceList, so setDeleted is kept off the main thread.
 * The reload or error toast runs in the UI context, and neither runs once the view is destroyed.
 */
private fun TripPlannerStartFragment.deletePlaceListAndReload(list: PlaceList) {
    val success = TripPlannerDataHelper.setDeleted(list)
    if (!isViewDestroyed()) {
        launch(UI) {
            if (success) {
                loadPlaceListsAsync()
            } else {
                showGenericErrorToast()
            }
        }
    }
}

/**
 * One trip filter option per list, holding the ids of its days. Runs on the background thread.
 */
private val tripFilterOptionMapper = Mapper<PlaceList, TripFilterOption> { placeList ->
    TripFilterOption(placeList.placeListId, placeList.isMyPinsList, TripPlannerDataHelper.getPlaceListDayIds(placeList))
}

/**
 * Builds one filter option per list with mapUnique. The hidden My Pins list is added separately,
 * with no days, so the map filter still covers it. The activity is started in the UI context, and
 * only if the view still exists.
 */
private fun TripPlannerStartFragment.openMapOfPlaceLists() {
        val tripFilterOptions = CollectionUtils.mapUnique(mPlaceLists, tripFilterOptionMapper)
        if (mHiddenMyPinsList != null) {
            tripFilterOptions.add(TripFilterOption(mHiddenMyPinsList!!.placeListId, true, listOf()))
        }

        if (!isViewDestroyed()) {
            launch(UI) {
                // start MapActivity filtered to the trip's place lists
                val mapIntent = Intent(activity, MapActivity::class.java)

                // MapActivity receives the current guide and the trip filters under these extra
                // keys.
                mapIntent.putExtra("current_guide", mGuide)
                mapIntent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                        .setTripFilterOptions(tripFilterOptions)
                        .build())
                startActivity(mapIntent)
            }
        }
}
