/*
 * Shows one day of a trip as a grid with a day card followed by place cards. It lets the user
 * reorder places by dragging, add places from search or the map, pick a home base, optimize the
 * day's order with a timed undo, and pull to refresh a sync. The day, place list, guide and
 * fallback name come from saved state first and fragment arguments second. onViewCreated must
 * assign the place list before the adapter or card plugins are touched, because both plugins read
 * its color when created. Edits run as coroutines on CommonPool, and sync results arrive as
 * EventBus events only between onStart and onStop.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MapActivity
import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.extensions.android.activity.Activities
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.helpers.SelectionHelper
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.filtering.LocationTypeFilterOption
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.LocationTypeLabel
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.tutorial.TutorialBuilder
import com.garsavex.view.FabMenu
import com.garsavex.view.GridSpacingItemDecoration

import de.greenrobot.event.EventBus

import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

/**
 * Needs the day, place list, guide and fallback name under the companion keys in saved state or
 * arguments; if any is missing, the non-null assertions throw on first use.
 */
class DayOverviewFragment : AbstractFragment() {
    private val contentViewResourceId = R.layout.fragment_day_overview

    lateinit var tripDay: TripDay
    /**
     * Saved state wins over arguments, so a restored fragment keeps its own value; if neither
     * holds the key, the trailing assertion throws.
     */
    val fallbackName: String by lazy {
        (if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_PLACE_LIST_FALLBACK_NAME)) {
            savedInstanceState!![KEY_PLACE_LIST_FALLBACK_NAME] as String?
        } else if (arguments != null) {
            arguments!![KEY_PLACE_LIST_FALLBACK_NAME] as String?
        } else null)!!
    }
    lateinit var placeList: PlaceList
    lateinit var fabMenu: FabMenu
    /**
     * Resolved like fallbackName: saved state first, then arguments, and it throws when neither
     * has the guide.
     */
    val guide: Guide by lazy {
        (if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_GUIDE)) {
            savedInstanceState!![KEY_GUIDE] as Guide?
        } else if (arguments != null) {
            arguments!![KEY_GUIDE] as Guide?
        } else null)!!
    }
    /**
     * Becomes true once the add-places tutorial is shown, which keeps the optimization tutorial
     * from stacking on top of it in the same fragment instance.
     */
    private var overlayShown = false
    /**
     * The same column count feeds the layout manager, the spacing decoration and the adapter's
     * span lookup, so all three agree on the grid width.
     */
    val spanCount: Int by lazy { resources.getInteger(R.integer.full_width_grid_trip_planner_column_count) }
    private val gridLayoutManager: GridLayoutManager by lazy { GridLayoutManager(activity, spanCount) }

    /**
     * Read when the options menu is built; at zero the map action is left out.
     */
    internal var itemsWithCoordinates: Int = 0
    /**
     * Set when optimization is asked for while signed out; onResume clears it and runs the
     * optimization only if a user is signed in by then.
     */
    private var pendingOptimization = false

    /**
     * Both dates are passed to the accommodation search when picking a home base; either may be
     * null.
     */
    internal var startDate: Date? = null
    internal var bookingEndDate: Date? = null

    /**
     * Built on first access, which must come after the view exists or the assertion on
     * findViewById throws; the touch helper is attached here once, together with the grid setup.
     */
    val recyclerView: RecyclerView by lazy {
        val result = view?.findViewById<RecyclerView>(R.id.recycler_view)!!
        result.layoutManager = gridLayoutManager
        result.addItemDecoration(GridSpacingItemDecoration(spanCount, dimensionPx(R.dimen.card_view_item_divider), true))
        result.itemAnimator = DefaultItemAnimator()
        val callback = ItemTouchCallback()
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(result)
        result
    }

    /**
     * A pull gesture calls onSync, which is also responsible for switching the spinner off on the
     * early-return paths.
     */
    internal val swipeRefreshLayout: SwipeRefreshLayout by lazy {
        val result = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        result.setColorSchemeColors(color(R.color.color_accent))
        result.setOnRefreshListener(::onSync)
        result
    }

    val loadingIndicator: View by lazy { view?.findViewById<View>(R.id.loading_indicator)!! }

    /**
     * Takes placeList.color at creation, so placeList must already be assigned; later color
     * changes are pushed in by onPlaceListUpdated.
     */
    private val dayCardPlugin by lazy {
        TripDayCardPlugin(TripDayCardPlugin.TripDayCardMode.DAY_OVERVIEW, placeList.color,
                onDateTap = ::onDateTap, onHomeBaseTap = ::onHomeBaseTap)
    }

    private val placeCardPlugin by lazy { TripPlaceCardPlugin(placeList.color, ::onPlaceTap, ::onPlaceOptionTap) }

    /**
     * Its items list holds the day card and the place cards; ItemTouchCallback reorders this list
     * in place during a drag.
     */
    val adapter: RecyclerViewItemPluginAdapter by lazy {
        RecyclerViewItemPluginAdapter(activity, dayCardPlugin, placeCardPlugin)
    }

    /**
     * Restricts the home-base search to accommodation location types.
     */
    private val accommodationFilterOptions = PlaceFilterOptions.Builder()
            .setLocationTypeFilterOptions(LocationTypeLabel.ACCOMMODATION_LOCATION_TYPES.map { LocationTypeFilterOption(it.id) }.toSet())
            .build()
    internal var locationFilterOptions = PlaceFilterOptions.Builder().build()

    /**
     * Created on first use by invoking a DayOptimizationUndoSnackBar built for this fragment.
     */
    private val dayOptimizationUndoSnackBar: Snackbar by lazy { DayOptimizationUndoSnackBar(this)() }

    override fun getContentViewResourceId() = contentViewResourceId

    /**
     * The fab menu is attached to the host activity's root view, so a host without
     * SingleFragmentActivity_RootView makes the assertion throw.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val root = activity.findViewById<View>(R.id.SingleFragmentActivity_RootView)!! as ViewGroup
        fabMenu = FabMenu(root, R.menu.day_overview_fab_menu, ::onFabOptionTap)

        return mContentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // The day is restored with the same precedence as the lazy properties: saved state, then
        // arguments.
        tripDay = (if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TRIP_DAY)) {
            savedInstanceState.get(KEY_TRIP_DAY) as TripDay?
        } else if (arguments != null) {
            arguments!!.get(KEY_TRIP_DAY) as TripDay?
        } else null)!!
        // Must run before the adapter is first read below, because the adapter builds the card
        // plugins and they read placeList.color.
        onPlaceListUpdated((if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PLACE_LIST)) {
            savedInstanceState.get(KEY_PLACE_LIST) as PlaceList?
        } else if (arguments != null) {
            arguments!!.get(KEY_PLACE_LIST) as PlaceList?
        } else null)!!)
        // The span lookup is set before the adapter is attached, so the first layout already uses
        // the adapter's span sizes.
        gridLayoutManager.spanSizeLookup = adapter.newSpanSizeLookup(spanCount)
        recyclerView.adapter = adapter
        val appContext = applicationContext
        val coverId = PhotoManager.getGuideCoverImagePath(appContext, placeList.guideId)
        // Loads the guide cover blurred, with a disk cache strategy that PhotoManager picks for
        // that path.
        Glide.with(appContext)
                .load(coverId)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(appContext))
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(coverId)))
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide carry on with its default failure handling.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // After a successful load the content background is removed with a 1000 ms
                        // delay so the blurred cover shows through; returning false still lets
                        // Glide put the image into the target.
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(this.view?.findViewById<View>(R.id.guide_cover) as ImageView?)
    }

    /**
     * The menu reflects the state at the time it is built: optimize only for a non-empty day, map
     * only when itemsWithCoordinates is above zero.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // add optimize button if the day has items
        if(!tripDay.items.isEmpty()) {
            inflater?.inflate(R.menu.menu_action_optimize, menu)
        }

        // add map button if any item has coordinates
        if(itemsWithCoordinates > 0) {
            inflater?.inflate(R.menu.menu_action_map, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_map -> {
                val context = activity
                val intent = Intent(context, MapActivity::class.java)
                // The map is filtered to this day alone by passing the day separator's id inside
                // the trip filter.
                val dayId = tripDay.separator.placeListToPlaceListItemId
                intent.putExtra("current_guide", guide)
                intent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                        .setTripFilterOptions(
                                HashSet(listOf(TripFilterOption(placeList.placeListId, placeList.isMyPinsList, listOf(dayId)))))
                        .build())
                startActivity(intent)
                return true
            }
            R.id.action_optimize -> {
                // Without a connection nothing happens beyond the check's own error message; the
                // analytics event below is logged in every case.
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    val accountManager = UserAccountManager.getInstance()
                    // A signed-in id of 0 counts as signed out, so the account screen opens and
                    // the request waits in pendingOptimization.
                    if (accountManager.signedInUserId == 0L) {
                        pendingOptimization = true
                        val slideOrder = resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync)
                        val intent = AccountActivity.newIntent(activity, slideOrder)
                        startActivity(intent)
                    } else {
                        optimizeDay()
                    }
                }
                AnalyticsManager.getInstance().logTripOptimizationClicked()
                return true
            }
            else -> return false
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is limited to the visible period, so sync events arriving while stopped are
        // not handled here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * The list is reloaded on every resume, which also covers returning from detail, edit and
     * selection screens.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.DAY_OVERVIEW, activity)

        refreshList()

        // The flag is cleared before the check, so a user who comes back still signed out does not
        // trigger it again later.
        if (pendingOptimization) {
            pendingOptimization = false
            if (UserAccountManager.getInstance().signedInUserId != 0L) {
                optimizeDay()
            }
        }
    }

    /**
     * Runs refreshListData off the main thread and returns the Job without waiting for it.
     */
    internal fun refreshList(): Job = launch(CommonPool) { refreshListData() }

    internal fun showOptimizationTutorialIfNeeded() {
        // Leaves when the view is gone, another overlay is up, or the add-places tutorial was
        // already shown by this fragment.
        if (isViewDestroyed() || isShowingTutorialOverlay() || overlayShown) {
            return
        }

        val activity: Activity = this.activity
        // The overlay is anchored to the optimize action's view in the activity, so it needs the
        // menu to have been inflated.
        val optimizeActionButton = activity.findViewById<View>(R.id.action_optimize)
        if (optimizeActionButton == null) {
            // The optimize action is only in the menu when the day has items
            return
        }

        // Show overlay if there are at least 5 places
        val tutorial = TutorialBuilder.with(TUTORIAL_ID_OPTIMIZE_DAY)
                .setMessageResId(R.string.trip_planner_optimize_day_tutorial)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true).setTotalMaxDisplayCount(1).build()
        // Shown only for days with at least five places and only if it was never displayed, with a
        // maximum display count of 1.
        if (tripDay.items.size >= 5 && !wasTutorialDisplayed(tutorial)) {
            showTutorialOverlay(tutorial, optimizeActionButton, null)
        }
    }

    /**
     * Anchored to the fab; it sets overlayShown before showing so the optimization tutorial stays
     * away.
     */
    internal fun showAddPlacesTutorialIfNeeded() {
        if (isViewDestroyed() || isShowingTutorialOverlay()) {
            return
        }

        val tutorial = TutorialBuilder.with(TUTORIAL_ID_ADD_PLACES)
                .setMessageResId(R.string.trip_planner_add_places_to_day_tutorial)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true).setTotalMaxDisplayCount(1).build()
        if (wasTutorialDisplayed(tutorial)) {
            return
        }

        overlayShown = true
        showTutorialOverlay(tutorial, fabMenu.fab, null)
    }

    /**
     * Shows the undo bar only while the last optimization of this day is still current and recent;
     * otherwise it stores 0 for the day and hides the bar.
     */
    internal fun updateUndoOptimizationSnackBar() {
        val sharedPrefs = UserSharedPreferences.get()
        val lastOptimization = sharedPrefs.getLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId)
        // Three checks: a stored optimization time exists; the day was not modified after it (a
        // null modified date counts as -1 and passes); and at most 20 minutes have passed.
        // Example: optimized 15 minutes ago with no later edit shows the bar, while 21 minutes ago
        // resets it.
        if (lastOptimization != null
                && tripDay.separator.modifiedDate?.compareTo(lastOptimization) ?: -1 <= 0
                && System.currentTimeMillis() - lastOptimization.getTime() <= DAY_OPTIMIZATION_UNDO_TIMEOUT) {
            dayOptimizationUndoSnackBar.show()
            // The fab is shifted so the snackbar does not cover it.
            fabMenu.shiftForSnackbar()
        } else {
            sharedPrefs.setLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId, 0)
            dayOptimizationUndoSnackBar.dismiss()
        }
    }

    /**
     * Offline or signed-out requests switch the spinner off at once; otherwise the spinner stays
     * on until a sync event arrives.
     */
    internal fun onSync() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            swipeRefreshLayout.isRefreshing = false
            return
        }

        val accountManager = UserAccountManager.getInstance()
        // A signed-out user is sent to the account screen with the trip-sync slide order instead
        // of syncing.
        if (accountManager.signedInUserId == 0L) {
            val slideOrder = resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync)
            val intent = AccountActivity.newIntent(activity, slideOrder)
            startActivity(intent)

            swipeRefreshLayout.isRefreshing = false

            return
        }

        swipeRefreshLayout.isRefreshing = true
        // Syncs the signed-in user's trips in the background; the result comes back through the
        // EventBus handlers below.
        TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().signedInUserId, false, applicationContext, language, false)
    }


    /**
     * Builds the detail pager from the day's places, leaving out those the detail screen cannot
     * show, and shifts the start page back once for each place skipped before the tapped one.
     */
    internal fun onPlaceTap(place: TripPlace) {
        val tripPlacesOnly = this.adapter.items.filterIsInstance(TripPlace::class.java)

        val itemPosition = tripPlacesOnly.indexOf(place)
        // Example: places A (pin), B (location without POI), C (tapped) give itemPosition 2; B is
        // skipped at i = 1 < 2, so pageIndex becomes 1 and the pages are A and C, opening on C.
        var pageIndex = itemPosition
        val items = ArrayList<PlaceDetailItem<*>>()
        for (i in tripPlacesOnly.indices) {
            val placeListItem = tripPlacesOnly[i].mapping.placeListItem

            // Only pins and garsavex locations with a loaded POI can be shown in the detail view
            val available = when (placeListItem.type) {
                PlaceListItemType.GARSAVEX_LOCATION -> tripPlacesOnly[i].poi != null
                PlaceListItemType.PIN -> true
                else -> false
            }

            if (!available) {
                if (i < itemPosition) {
                    pageIndex--
                }
                continue
            }

            items.add(PlaceDetailItem.newItem(placeListItem))
        }

        val context = activity
        val intent = PlaceDetailActivity.newPlaceDetailIntent(context, guide, placeList, items
                , pageIndex, placeList.color)

        startActivity(intent)
    }

    /**
     * Removing the home base clears the day's home base instead of deleting a place item.
     */
    internal fun onPlaceOptionTap(place: TripPlace, id: Int) {
        when (id) {
            R.id.action_remove -> {
                if (place.mapping == tripDay.homeBase) {
                    updateHomeBase(null)
                } else {
                    onRemoveItem(place)
                }
            }
        }
    }

    /**
     * Menu ids map list to the search screen and map to the map picker.
     */
    private fun onFabOptionTap(id: Int) {
        when (id) {
            R.id.action_list -> onAddPlaceFromSearch()
            R.id.action_map -> onAddPlaceFromMap()
        }
    }

    /**
     * Removal runs in a background coroutine; this method returns its Job without waiting.
     */
    private fun onRemoveItem(place: TripPlace): Job = launch(CommonPool) { RemoveItemCoroutine(this@DayOverviewFragment, place).run() }


    //region edit trip
    internal fun onDateTap() {
        // Opens the trip editor for this place list, passing the fallback name along.
        val intent = EditTripActivity.newIntent(placeList, fallbackName, applicationContext)
        startActivity(intent)
    }

    /**
     * Orientation is locked while the question dialog is open and unlocked on dismiss. Neutral
     * opens the map picker, positive opens the accommodation search, and cancel does nothing.
     */
    internal fun onHomeBaseTap(day: TripDay) {
        Activities.lockOrientation(activity)
        dialogManager.showQuestion(getString(R.string.trip_planner_set_home_base)
                , getString(R.string.trip_planner_home_base_description)
                , getString(R.string.trip_planner_add_hotel)
                , getString(R.string.dialog_cancel)
                , getString(R.string.trip_planner_add_address))
                .setOnClickListener { _, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEUTRAL -> {
                            // The user wants to add his home base via address
                            // => Show the map activity that enables the user to select an address

                            val context = activity
                            val intent1 = Intent(context, MapActivity::class.java)
                            intent1.putExtra("KEY_OPEN_LIMITED_DETAIL", true)

                            // The current home base is preselected; an item without a location id
                            // is given 0 for it.
                            val selectedIds = LinkedHashSet<PlaceId>()
                            if (day.homeBase != null) {
                                val item = day.homeBase!!.placeListItem
                                selectedIds.add(PlaceId(item.type
                                        , if (item.getIntData(PlaceListItemDataType.LOCATION_ID) == null)
                                    0
                                else
                                    item.getIntData(PlaceListItemDataType.LOCATION_ID)!!
                                        , day.homeBase!!.placeListItem.placeListItemId))
                            }
                            SelectionHelper(1, selectedIds).addToIntent(intent1)

                            // The result comes back in onActivityResult under the map home-base
                            // request code.
                            startActivityForResult(intent1, REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP)
                            Activities.transitionSlideUp(activity)
                        }
                        DialogInterface.BUTTON_POSITIVE -> {
                            // The user wants to add one of his accommodations to the trip
                            // => Show the accommodations filtered search screen
                            val intent1 = TopLevelGuidePoiSearchActivity.newIntent(guide
                                    , guide.sscEquivalent, "/" + guide.guideId + "/"
                                    , null, accommodationFilterOptions, null
                                    , startDate, bookingEndDate, activity)

                            // The accommodation search preselects the current home base by
                            // location id only, when it has one.
                            val selectedIds = LinkedHashSet<Int>()
                            if (day.homeBase != null) {
                                day.homeBase!!.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)?.let { selectedIds.add(it) }
                            }
                            SelectionHelper(1, selectedIds
                                    , getString(R.string.trip_planner_no_home_base_selected_warning)).addToIntent(intent1)

                            startActivityForResult(intent1, REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST)
                            Activities.transitionSlideUp(activity)
                        }
                    }
                }.setOnDismissListener { Activities.unlockOrientation(activity) }
    }
    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled; an OK result with no data makes the assertion throw.
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST -> {
                    val result = SelectionHelper.fromResult<Int>(data!!)

                    // The home base is written only when the selection changed; an empty selection
                    // clears it.
                    if (result!!.preselected != result.selected) {
                        updateHomeBase(if (result.selected.isNotEmpty())
                            PlaceId(PlaceListItemType.GARSAVEX_LOCATION, result.selected.first())
                        else
                            null)
                    }
                }
                REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP -> {
                    val result = SelectionHelper.fromResult<PlaceId>(data!!)

                    if (result!!.preselected != result.selected) {
                        updateHomeBase(if (result.selected.isNotEmpty()) result.selected.first() else null)
                    }
                }
                REQUEST_CODE_SELECT_POIS_FROM_LIST -> {
                    val result = SelectionHelper.fromResult<Int>(data!!)
                    // Only newly selected locations are added, as GARSAVEX_LOCATION ids;
                    // deselected ones are not removed here.
                    val updatedLocationIds = result!!.newlySelected
                            .asSequence()
                            .map { PlaceId(PlaceListItemType.GARSAVEX_LOCATION, it) }
                            .toList()
                    addPois(updatedLocationIds)
                }
                REQUEST_CODE_SELECT_POIS_FROM_MAP -> {
                    val result = SelectionHelper.fromResult<PlaceId>(data!!)
                    // Map results already carry full place ids, so the newly selected ones are
                    // passed on as they are.
                    addPois(result!!.newlySelected.toList())
                }
            }
        }
    }

    /**
     * Passing null clears the home base; the update runs on CommonPool.
     */
    private fun updateHomeBase(locationId: PlaceId?): Job = launch(CommonPool) { runUpdateHomeBase(locationId) }

    /**
     * Runs showBookingDialogIfAvailable off the main thread for the given location.
     */
    internal fun showBookingDialogIfAvailable(locationId: Int): Job = launch(CommonPool) { showBookingDialogIfAvailable(this@DayOverviewFragment, locationId) }

    /**
     * Adds the places in a background task bound to this fragment.
     */
    private fun addPois(updatedLocationIds: List<PlaceId>): Job = launch(CommonPool) { AddPoisTask(this@DayOverviewFragment, updatedLocationIds).run() }


    /**
     * Invokes the optimization coroutine object inside a CommonPool job.
     */
    private fun optimizeDay(): Job = launch(CommonPool) { with(OptimizeDayCoroutine(this@DayOverviewFragment)) { invoke() } }

    /**
     * Runs undoDayOptimization off the main thread for this fragment.
     */
    internal fun undoDayOptimization(): Job = launch(CommonPool) { undoDayOptimization(this@DayOverviewFragment) }

    // region eventbus
    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        // A successful sync reloads the list from local data.
        refreshList()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEventMainThread(event: TripSyncFailedEvent) {
        // The spinner is stopped first, then the server message is shown if it is non-empty, and a
        // generic error toast otherwise.
        swipeRefreshLayout.isRefreshing = false

        if (event.errorMessage != null && !event.errorMessage.isEmpty()) {
            dialogManager.showInfo(event.errorMessage)
        } else {
            showGenericErrorToast()
        }
    }
    // endregion

    internal fun onPlaceListUpdated(placeList: PlaceList) {
        // Both plugins take the color from getPrimaryColor after setPrimaryColor, so the cards use
        // whatever the fragment resolved.
        this@DayOverviewFragment.placeList = placeList

        setTitle(this@DayOverviewFragment.placeList.name)
        setPrimaryColor(this@DayOverviewFragment.placeList.color)
        dayCardPlugin.color = getPrimaryColor()
        placeCardPlugin.color = getPrimaryColor()
    }

    /**
     * Back closes an open fab menu first and only otherwise falls through to the default handling.
     */
    override fun onBackPressed(): Boolean {

        return if(fabMenu.menuShown) {
            fabMenu.toggleMenu()
            return true
        } else {
            super.onBackPressed()
        }
    }

    //region add place from search
    private fun onAddPlaceFromSearch(): Job = launch(CommonPool) { OnAddPlaceFromSearchTask(this@DayOverviewFragment).run() }
    //endregion

    //region add place from map
    private fun onAddPlaceFromMap() {
        // Every place already in the day is preselected in the map picker, with 0 as the location
        // id when an item has none.
        val context = activity
        val intent1 = Intent(context, MapActivity::class.java)
        intent1.putExtra("KEY_OPEN_LIMITED_DETAIL", true)

        val selectedIds = tripDay.items.map { PlaceId(it.placeListItem.type
                , if (it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID) == null)
            0
        else
            it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)!!
                , it.placeListItem.placeListItemId) }.toCollection(LinkedHashSet())
        SelectionHelper(3, selectedIds).addToIntent(intent1)

        // Returns through onActivityResult, where only newly selected places are added.
        startActivityForResult(intent1, REQUEST_CODE_SELECT_POIS_FROM_MAP)
        Activities.transitionSlideUp(activity)
    }
    //endregion

    private fun updateSequence(placeListId: UUID, placeListToPlaceListItemId: UUID, start: Int, end: Int, firstItemFollowsPlaceListToPlaceListItem: Boolean): Job = launch(CommonPool) { runUpdateSequence(placeListId, placeListToPlaceListItemId, start, end, firstItemFollowsPlaceListToPlaceListItem) }


    /**
     * Supports drag reordering of place cards only; swiping is turned off.
     */
    private inner class ItemTouchCallback : ItemTouchHelper.Callback() {
        /**
         * Adapter positions where the current drag began and where it last landed.
         */
        private var dragStartPositionCard: Int = 0
        private var dragEndPositionCard: Int = 0
        /**
         * True once onMove moved an item during the current drag; it gates the sequence update
         * when the drag ends.
         */
        private var moved: Boolean = false

        /**
         * Place cards can be dragged in all four directions; any other holder, such as the day
         * card, gets no flags.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder !is TripPlaceCardPlugin.TripPlaceCardHolder) {
                makeMovementFlags(0, 0)
            } else {
                @SuppressLint("WrongConstant")
                val dragFlags = ItemTouchHelper.START or ItemTouchHelper.UP or ItemTouchHelper.END or ItemTouchHelper.DOWN
                makeMovementFlags(dragFlags, 0)
            }
        }

        /**
         * Only place-to-place moves are accepted, so a place cannot be dropped over the day card;
         * the end position follows the last accepted target.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (viewHolder is TripPlaceCardPlugin.TripPlaceCardHolder && target is TripPlaceCardPlugin.TripPlaceCardHolder) {
                val originalPositionCard = viewHolder.adapterPosition
                dragEndPositionCard = target.adapterPosition

                // Removing then inserting at the target index moves the item and shifts the ones
                // between by one.
                adapter.items.add(dragEndPositionCard, adapter.items.removeAt(originalPositionCard))
                this@DayOverviewFragment.adapter.notifyItemMoved(originalPositionCard, dragEndPositionCard)

                moved = true

                return true
            }
            return false
        }


        /**
         * Swipe flags are 0 in getMovementFlags, so no swipe reaches this.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }

        /**
         * Remembers where a drag starts and, once it ends, stores the new sequence of the affected places.
         *
         * @param viewHolder      the view holder
         * @param actionState     the action state
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            // The drag start is recorded when a drag begins; the sequence update runs when the
            // state returns to idle after a real move.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // The start of a drag is recorded here. The end position starts there and is updated by onMove.
                dragStartPositionCard = viewHolder!!.adapterPosition
                dragEndPositionCard = dragStartPositionCard
                moved = false
            } else if (moved && this@DayOverviewFragment.adapter.items.size - 1 > 1 &&
                    actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragStartPositionCard != dragEndPositionCard) {

                    // Needs more than two adapter items and different start and end positions, so
                    // a drag that ends where it began writes nothing.
                    moved = false

                    // A negative signum means the card moved up, toward lower positions.
                    val signum = Math.signum((dragEndPositionCard - dragStartPositionCard).toDouble())
                    val increment = signum.toInt() == -1

                    // when moving up, affected items are between the end position (exclusive) and the start
                    // position, otherwise they are between the start position and the end position (exclusive)
                    val startAffectedSequence = if (increment) dragEndPositionCard + 1 else dragStartPositionCard
                    // Example: dragging from 2 to 5 gives increment false and the range 2..4;
                    // dragging from 5 to 2 gives increment true and the range 3..5.
                    val endAffectedSequence = if (increment) dragStartPositionCard else dragEndPositionCard - 1

                    // Sends the moved card's mapping id and the sequences found at the two ends of
                    // the affected range.
                    updateSequence(placeList.placeListId, (this@DayOverviewFragment.adapter.items[dragEndPositionCard] as TripPlace).mapping.placeListToPlaceListItemId,
                            (this@DayOverviewFragment.adapter.items[startAffectedSequence] as TripPlace).mapping.sequence,
                            (this@DayOverviewFragment.adapter.items[endAffectedSequence] as TripPlace).mapping.sequence, increment)

            }
        }

        /**
         * Dims the item while it is being dragged
         */
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int,
                                 isCurrentlyActive: Boolean) {
            val itemView = viewHolder.itemView
            // Alpha goes back to 1.0 once the drag is no longer active, so a dropped card does not
            // stay dimmed.
            itemView.alpha = if (isCurrentlyActive) 0.85f else 1.0f

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    companion object {

        /**
         * Ids of the city, region, subregion and country location types.
         */
        internal val FILTERED_LOCATION_TYPES = listOf(LocationTypeLabel.CITY.id, LocationTypeLabel.REGION.id, LocationTypeLabel.SUBREGION.id, LocationTypeLabel.COUNTRY.id)

        /**
         * The same keys are read from saved state and from arguments, and newIntent writes them.
         */
        private const val KEY_TRIP_DAY = "KEY_TRIP_DAY"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_GUIDE = "GUIDE"

        /**
         * These codes tell onActivityResult which selection screen returned.
         */
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST = 1
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP = 2
        private const val REQUEST_CODE_SELECT_POIS_FROM_LIST = 3
        private const val REQUEST_CODE_SELECT_POIS_FROM_MAP = 4

        /**
         * 20 minutes, which is 1,200,000 ms, for the undo check in updateUndoOptimizationSnackBar.
         */
        private val DAY_OPTIMIZATION_UNDO_TIMEOUT = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES)

        /**
         * Ids used by TutorialBuilder to track whether each tutorial was already displayed.
         */
        private var TUTORIAL_ID_OPTIMIZE_DAY = "TUTORIAL_ID_OPTIMIZE_DAY"

        private var TUTORIAL_ID_ADD_PLACES = "TUTORIAL_ID_ADD_PLACES"

        /**
         * Puts the four values under the keys that the fragment reads back when it is created.
         */
        @JvmStatic
        fun newIntent(tripDay: TripDay, placeList: PlaceList, fallbackName: String, guide: Guide): Intent {
            val result = Intent()
            result.putExtra(KEY_TRIP_DAY, tripDay)
            result.putExtra(KEY_PLACE_LIST, placeList)
            result.putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
            result.putExtra(KEY_GUIDE, guide)

            return result
        }
    }
}
