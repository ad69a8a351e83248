/*
 * Shows one trip as a grid of day cards plus a date-range card, and lets the user add or delete
 * days, set a day's home base, open the trip on a map, edit it and pull to sync. onViewCreated
 * loads the place list from saved state or arguments through onPlaceListUpdated, then attaches the
 * adapter whose plugins call back into this fragment. Data work runs in coroutines on CommonPool:
 * refreshList on each resume and after a successful sync, and the add, delete and home-base tasks.
 * The home-base flow spans two calls: onHomeBaseTap stores pendingHomeBaseUpdateDay and starts a
 * picker, and onActivityResult reads that day back.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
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
import com.garsavex.view.GridSpacingItemDecoration

import de.greenrobot.event.EventBus

import java.io.Serializable
import java.util.Date

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

class TripOverviewFragment : AbstractFragment() {

	companion object {
		/**
		 * Request codes tell onActivityResult which picker returned, because the two pickers
		 * return differently typed selections.
		 */
		private val REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST = 1
		private val REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP = 2

		/**
		 * Each key serves both the arguments and the saved state; readers check the saved state
		 * first.
		 */
		private val KEY_PLACE_LIST = "PLACE_LIST"
		private val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
		private val KEY_GUIDE = "GUIDE"
		private val KEY_PENDING_HOME_BASE_UPDATE_DAY = "PENDING_HOME_BASE_UPDATE_DAY"

		private var TUTORIAL_ID_ADD_DAY = "TUTORIAL_ID_ADD_DAY"

		@JvmStatic
		fun newIntent(placeList: PlaceList, fallbackName: String, guide: Guide): Intent {
			return Intent().apply {
				putExtra(KEY_PLACE_LIST, placeList as Serializable)
				putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
				putExtra(KEY_GUIDE, guide as Serializable)
			}
		}
	}

	/**
	 * Computed once on first access; a value in saved state wins over the arguments, and if
	 * neither holds the key the !! throws.
	 */
	val fallbackName: String by lazy {
		val savedState = savedInstanceState
		(if (savedState != null && savedState.containsKey(KEY_PLACE_LIST_FALLBACK_NAME)) {
			savedState.get(KEY_PLACE_LIST_FALLBACK_NAME) as String?
		} else {
			arguments?.get(KEY_PLACE_LIST_FALLBACK_NAME) as String?
		})!!
	}

	val guide: Guide by lazy {
		val savedState = savedInstanceState
		(if (savedState != null && savedState.containsKey(KEY_GUIDE)) {
			savedState.get(KEY_GUIDE) as Guide?
		} else {
			arguments?.get(KEY_GUIDE) as Guide?
		})!!
	}

	/**
	 * Assigned only by onPlaceListUpdated, so reading it before onViewCreated throws.
	 */
	lateinit var placeList: PlaceList

	private val contentViewResourceId: Int = R.layout.fragment_trip_overview

	val spanCount: Int by lazy {
		resources.getInteger(R.integer.trip_overview_grid_column_count)
	}

	private val gridLayoutManager: GridLayoutManager by lazy {
		GridLayoutManager(activity, spanCount)
	}

	/**
	 * Needs the fragment's view, so the first access must come after onCreateView; that first
	 * access also installs the grid layout manager, spacing decoration and animator.
	 */
	val recyclerView: RecyclerView by lazy {
		view?.findViewById<RecyclerView>(R.id.recycler_view)!!
				.apply {
			layoutManager = gridLayoutManager
			addItemDecoration(GridSpacingItemDecoration(
					spanCount,
					dimensionPx(R.dimen.card_view_item_divider),
					true))
			itemAnimator = DefaultItemAnimator()
		}
	}

	/**
	 * A pull gesture calls onSync, which sets or clears the refreshing spinner itself.
	 */
	internal val swipeRefreshLayout: SwipeRefreshLayout by lazy {
		view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
				.apply {
			setColorSchemeColors(color(R.color.color_accent))
			setOnRefreshListener(this@TripOverviewFragment::onSync)
		}
	}

	val loadingIndicator: View by lazy {
		view?.findViewById<View>(R.id.loading_indicator)!!
	}

	/**
	 * Reads placeList.color when first created, so it must not be touched before placeList is set;
	 * onPlaceListUpdated assigns placeList before it reads this plugin. The lambdas route card
	 * taps back to this fragment's handlers.
	 */
	private val dayCardPlugin: TripDayCardPlugin by lazy {
		TripDayCardPlugin(TripDayCardPlugin.TripDayCardMode.TRIP_OVERVIEW, placeList.color,
				{ tripDay -> onPrimaryAction(tripDay) },
				{ tripDay -> onHomeBaseTap(tripDay) },
				{ showAddDayTutorialIfNeeded() },
				{ tripDay, option -> onDayOptionTap(tripDay, option) })
	}

	private val tripDateRangeCardPlugin: TripDateRangeCardPlugin = TripDateRangeCardPlugin { onDateTap() }

	val adapter: RecyclerViewItemPluginAdapter by lazy {
		RecyclerViewItemPluginAdapter(activity!!, dayCardPlugin, tripDateRangeCardPlugin)
	}

	/**
	 * Restricts the home-base search to accommodation location types; built once when the fragment
	 * is constructed.
	 */
	private val accommodationFilterOptions: PlaceFilterOptions = PlaceFilterOptions.Builder()
			.setLocationTypeFilterOptions(LocationTypeLabel.ACCOMMODATION_LOCATION_TYPES
					.map { LocationTypeFilterOption(it.id) }.toSet())
			.build()

	override fun getContentViewResourceId(): Int {
		return contentViewResourceId
	}

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		this.view?.findViewById<View>(R.id.fab_add_day)!!.setOnClickListener { addDay() }

		setHasOptionsMenu(true)

		// The place list comes from saved state if present, else from the arguments; the !! throws
		// if both lack it. This runs before the adapter lines below, which create dayCardPlugin
		// and therefore need placeList.
		onPlaceListUpdated((if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PLACE_LIST)) {
			savedInstanceState.get(KEY_PLACE_LIST) as PlaceList?
		} else {
			arguments?.get(KEY_PLACE_LIST) as PlaceList?
		})!!)
		// The day whose home base is being picked, kept for the picker's result.
		(savedInstanceState?.getSerializable(KEY_PENDING_HOME_BASE_UPDATE_DAY) as TripDay?)?.let { pendingHomeBaseUpdateDay = it }

		// Records this trip as the last one opened for the signed-in user.
		UserSharedPreferences.get().setLastOpenedTripId(placeList.placeListId,
				UserAccountManager.getInstance().signedInUserId)

		// The span lookup is set before the adapter is attached, so the adapter decides how many
		// columns each card spans.
		gridLayoutManager.spanSizeLookup = adapter.newSpanSizeLookup(spanCount)
		recyclerView.setAdapter(adapter)

		val guideCoverImage = PhotoManager.getGuideCoverImagePath(applicationContext,
				placeList.guideId)

		// Loads the guide cover with a blur and a 300 ms cross-fade.
		Glide.with(applicationContext)
				.load(guideCoverImage)
				.apply(RequestOptions.bitmapTransform(BlurTransformation(applicationContext))
						.diskCacheStrategy(PhotoManager.getDiskCacheStrategy(guideCoverImage)))
				.listener(object : RequestListener<Drawable> {
					// Returning false leaves failure handling to Glide.
					override fun onLoadFailed(e: GlideException?, model: Any?,
					                          target: Target<Drawable>?,
					                          isFirstResource: Boolean): Boolean {
						return false
					}

					override fun onResourceReady(resource: Drawable?, model: Any?,
					                             target: Target<Drawable>?,
					                             dataSource: DataSource?,
					                             isFirstResource: Boolean): Boolean {
						// Removes the content view's background 1,000 ms after the cover is ready;
						// returning false still lets Glide set the image.
						ViewHelper.removeViewBackgroundWithDelay(mContentView, 1_000)
						return false
					}
				})
				.transition(DrawableTransitionOptions.withCrossFade(300))
				.into(findViewById(R.id.guide_cover) as ImageView)
	}

	override fun onStart() {
		super.onStart()
		// Registered only between onStart and onStop, so sync events arriving while the fragment
		// is stopped are not delivered to it.
		EventBus.getDefault().register(this)
	}

	override fun onStop() {
		EventBus.getDefault().unregister(this)
		super.onStop()
	}

	override fun onResume() {
		super.onResume()

		// Each resume logs a screen view and reloads the list, so changes made in other screens
		// show up on return.
		AnalyticsManager.getInstance().logScreenView(StaticScreenView.TRIP_OVERVIEW, activity)

		refreshList()
	}

	//region Menu
	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		super.onCreateOptionsMenu(menu, inflater)

		inflater!!.inflate(R.menu.menu_trip_fragment, menu)
		// itemsWithCoordinates starts at 0, so the map action appears only once it has been set
		// above zero.
		if (itemsWithCoordinates > 0) {
			// Add map icon
			inflater.inflate(R.menu.menu_action_map, menu)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		when (item?.itemId) {
			R.id.action_map -> {
				// Keeps only TripDay items that have a separator and collects their list-item ids;
				// all other items are skipped.
				val dayPlaceListItemIds = adapter.items
						.mapNotNull { it as? TripDay }
						.mapNotNull { it.separator?.placeListToPlaceListItemId }

				(Intent(activity, MapActivity::class.java)).apply {
					putExtra("current_guide", guide as Serializable)
					putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
							.setTripFilterOptions(hashSetOf(TripFilterOption(placeList.placeListId,
									placeList.isMyPinsList,
									dayPlaceListItemIds)))
							.build() as Serializable)
					startActivity(this)
				}
			}
			// Opens the same edit screen as onDateTap.
			R.id.action_edit -> {
				startActivity(EditTripActivity.newIntent(placeList, fallbackName,
						applicationContext))
			}
			else -> {
				return false
			}
		}

		return true
	}
	//endregion

	//region Refresh
	internal fun refreshList(): Job {
		// Returns the Job so callers can wait for or cancel the refresh.
		return launch(CommonPool) { refreshTripOverview() }
	}
	//endregion

	internal fun showAddDayTutorialIfNeeded() {
		// Skipped when the view is gone or another overlay is already showing;
		// setTotalMaxDisplayCount(1) and wasTutorialDisplayed limit it to a single showing.
		if (!isViewDestroyed() && !isShowingTutorialOverlay()) {

			val tutorial = TutorialBuilder.with(TUTORIAL_ID_ADD_DAY)
					.setMessageResId(R.string.trip_planner_add_day_tutorial)
					.setDismissButtonLabelResId(R.string.dialog_ok)
					.setDismissOnTapAnywhere(true)
					.setTotalMaxDisplayCount(1)
					.build()

			if (!wasTutorialDisplayed(tutorial)) {
				showTutorialOverlay(tutorial, view?.findViewById<View>(R.id.fab_add_day)!!, null)
			}
		}
	}

	internal fun onPrimaryAction(day: TripDay) {
		startActivity(DayOverviewActivity.newIntent(day, placeList,
				fallbackName, guide, activity!!))
	}

	internal var bookingEndDate: Date? = null
	internal var itemsWithCoordinates: Int = 0

	internal var startDate: Date? = null

	internal fun onHomeBaseTap(day: TripDay) {
		// Orientation stays locked while the dialog is open and is unlocked in the dismiss
		// listener, so a rotation does not recreate the fragment mid-choice. Negative (cancel)
		// only dismisses.
		Activities.lockOrientation(activity!!)

		dialogManager
				.showQuestion(
						getString(R.string.trip_planner_set_home_base),
						getString(R.string.trip_planner_home_base_description),
						getString(R.string.trip_planner_add_hotel),
						getString(R.string.dialog_cancel),
						getString(R.string.trip_planner_add_address))
				.setOnClickListener { _, which ->
					when (which) {
						// Neutral ("add address") opens the map picker, preselecting the current
						// home base as a PlaceId if there is one.
						DialogInterface.BUTTON_NEUTRAL -> {
							val intent = Intent(activity, MapActivity::class.java).apply {
								putExtra("KEY_OPEN_LIMITED_DETAIL", true)

								SelectionHelper<PlaceId>(1,
										if (day.homeBase != null) {
											// A home base without a LOCATION_ID is preselected
											// with location id 0.
											linkedSetOf(PlaceId(day.homeBase!!.placeListItem.type, day
													.homeBase!!.placeListItem
													.getIntData(PlaceListItemDataType.LOCATION_ID) ?: 0,
													day.homeBase!!.placeListItem
															.placeListItemId))
										} else {
											linkedSetOf()
										}).addToIntent(this)
							}

							// Set before the picker is launched because onActivityResult reads it.
							// It is assigned in these two branches and kept in the saved state.
							pendingHomeBaseUpdateDay = day

							startActivityForResult(intent,
									REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP)
							Activities.transitionSlideUp(activity!!)
						}
						// Positive ("add hotel") opens the guide search filtered to
						// accommodations, with the trip's start and booking-end dates.
						DialogInterface.BUTTON_POSITIVE -> {
							val intent = TopLevelGuidePoiSearchActivity.newIntent(
									guide, guide.sscEquivalent, "/" + guide.guideId + "/",
									null, accommodationFilterOptions,
									null,
									startDate, bookingEndDate,
									activity)
									.also {
										SelectionHelper(1,
												if (day.homeBase != null) {
													// listOfNotNull turns a missing LOCATION_ID into an
													// empty preselection.
													listOfNotNull(day.homeBase!!.placeListItem
															.getIntData(PlaceListItemDataType.LOCATION_ID)).toCollection(LinkedHashSet())
												} else {
													linkedSetOf()
												},
												getString(R.string.trip_planner_no_home_base_selected_warning))
												.addToIntent(it)
									}

							pendingHomeBaseUpdateDay = day

							startActivityForResult(intent,
									REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST)
							Activities.transitionSlideUp(activity!!)
						}
					}
				}
				.setOnDismissListener {
					Activities.unlockOrientation(activity!!)
				}
	}

	/**
	 * Restored in onViewCreated from saved state, so the result still reaches the right day after
	 * the activity is recreated.
	 */
	private lateinit var pendingHomeBaseUpdateDay: TripDay

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Written only once a picker has been launched; reading an unset lateinit would throw.
		if (this::pendingHomeBaseUpdateDay.isInitialized) {
			outState.putSerializable(KEY_PENDING_HOME_BASE_UPDATE_DAY, pendingHomeBaseUpdateDay)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Cancelled or failed picker results are ignored.
		if (Activity.RESULT_OK == resultCode) {
			when (requestCode) {
				REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST -> {
					val selectionHelper = SelectionHelper.fromResult<Int>(data!!)!!
					// Updates only when the selection changed. For example, preselected {12} and
					// selected {12} does nothing; selected {} sends null, which clears the home
					// base.
					if (selectionHelper.preselected != selectionHelper.selected) {
						// The list picker returns bare location ids, so they are wrapped as
						// GARSAVEX_LOCATION place ids. The map picker below already returns
						// PlaceId values.
						updateHomeBase(pendingHomeBaseUpdateDay, if (selectionHelper.selected.isNotEmpty())
							PlaceId(PlaceListItemType.GARSAVEX_LOCATION,
									selectionHelper.selected.first())
						else
							null)
					}
				}
				REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP -> {
					// The map picker returns PlaceId values, so the first selected one is passed
					// as is.
					val selectionHelper = SelectionHelper.fromResult<PlaceId>(data!!)!!
					if (selectionHelper.preselected != selectionHelper.selected) {
						updateHomeBase(pendingHomeBaseUpdateDay, if (selectionHelper.selected.isNotEmpty())
							selectionHelper.selected.first()
						else
							null)
					}
				}
			}
		}
	}

	private fun updateHomeBase(day: TripDay, placeId: PlaceId?): Job {
		// Runs updateHomeBaseBody on CommonPool and returns its Job.
		return launch(CommonPool) { updateHomeBaseBody(day, placeId) }
	}

	internal fun showBookingDialogIfAvailable(locationId: Int): Job {
		// Runs showBookingDialogBody for the given location on CommonPool.
		return launch(CommonPool) { showBookingDialogBody(locationId) }
	}

	internal fun onDateTap() {
		startActivity(EditTripActivity.newIntent(placeList, fallbackName, applicationContext))
	}

	//region Add / delete day
	internal fun onDayOptionTap(day: TripDay, option: Int) {
		// Only the remove option is handled; any other option id is ignored.
		when (option) {
			R.id.action_remove -> {
				// An empty day is deleted at once; a day with items first asks for confirmation,
				// locking orientation until that dialog is dismissed.
				if (day.items.isEmpty()) {
					deleteDay(day)
				} else {
					Activities.lockOrientation(activity!!)
					dialogManager.showQuestion(null, getString(R.string.trip_planner_delete_day_warning), getString(R.string.dialog_yes), getString(R.string.dialog_no))
							.setOnClickListener { _, which ->
								if (which == DialogInterface.BUTTON_POSITIVE) {
									deleteDay(day)
								}
							}
							.setOnDismissListener {
								Activities.unlockOrientation(activity!!)
							}
				}
			}
		}
	}

	private fun deleteDay(day: TripDay) {
		// The coroutine itself is passed to deleteDayTask.
		launch(CommonPool) { deleteDayTask(day, this) }
	}

	private fun addDay() {
		// addDayTask likewise receives its own coroutine.
		launch(CommonPool) { addDayTask(this) }
	}
	//endregion

	//region Sync
	internal fun onSync() {
		AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()
		// With no connection, the spinner is cleared.
		if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
			swipeRefreshLayout.isRefreshing = false
		} else {
			// A signed-in user id of 0L means nobody is signed in, so the account screen opens
			// instead of syncing.
			if (UserAccountManager.getInstance().signedInUserId == 0L) {

				// Syncing needs a signed-in user
				startActivity(AccountActivity.newIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync)))
				swipeRefreshLayout.isRefreshing = false
			} else {
				swipeRefreshLayout.isRefreshing = true

				// Sync runs asynchronously; its outcome comes back as TripSyncSuccessfulEvent or
				// TripSyncFailedEvent through EventBus.
				TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().signedInUserId, false, applicationContext, language, false)
			}
		}
	}

	/**
	 * A successful sync reloads the grid from the synced data.
	 */
	fun onEventMainThread(event: TripSyncSuccessfulEvent) {
		refreshList()
	}

	fun onEventMainThread(event: TripSyncFailedEvent) {
		swipeRefreshLayout.isRefreshing = false

		// A non-empty server message is shown in a dialog; a null or empty one falls back to the
		// generic error toast.
		if (event.errorMessage != null && event.errorMessage!!.isNotEmpty()) {
			dialogManager.showInfo(event.errorMessage!!)
		} else {
			showGenericErrorToast()
		}
	}
	//endregion

	internal fun onPlaceListUpdated(list: PlaceList) {
		// Assigned first because the title, colour and dayCardPlugin below all depend on it.
		this.placeList = list

		setTitle(this.placeList.name)

		setPrimaryColor(this.placeList.color)
		// Copies the primary colour back from getPrimaryColor into the day card plugin.
		dayCardPlugin.color = getPrimaryColor()
	}

}
