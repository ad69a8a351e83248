/*
 * Shows a panel, added to a parent view and hidden at first, where the user picks one of a guide's
 * trips from a spinner and sees that trip's days in a four-column grid. Each refresh runs on a
 * background pool. It reads the guide's place lists and the selected trip's ordered item mappings,
 * and splits the mappings into days at separator items. It then hands the lists and days to the
 * spinner and the grid on the UI thread. Tapping a day either removes the first of that day's
 * mappings that checkedPredicate accepts, or adds itemProvider's item to that day, and then
 * refreshes. The refreshing, refreshPending and updating flags make overlapping refresh calls run
 * one after another and make taps during that work be ignored.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.Contexts
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.view.GridSpacingItemDecoration

import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class TripManagementPanel @JvmOverloads constructor(
        val guide: Guide,
        val checkedPredicate: Predicate<PlaceListToPlaceListItem>,
        val itemProvider: PlaceListItemProvider,
        parentView: ViewGroup,
        val onChangeListener: Runnable? = null
) {

    val appContext: Context = parentView.context.applicationContext
    /**
     * Tapping a day cell calls onDayTap. The accent colour is only a starting value, because each
     * refresh replaces it with the selected trip's colour when that trip has one.
     */
    val dayPlugin: CheckableTripDayItemPlugin by lazy {
        CheckableTripDayItemPlugin(checkedPredicate,
                Contexts.color(appContext, R.color.color_accent),
                this::onDayTap)
    }

    val dayAdapter: RecyclerViewItemPluginAdapter = RecyclerViewItemPluginAdapter(parentView.context, dayPlugin)
    /**
     * Null until the first refresh picks a trip. After that it is set either by the user's spinner
     * choice or by the fallback in refresh.
     */
    var placeList: PlaceList? = null

    val tripSpinner: Spinner
    val tripAdapter: ArrayAdapter<PlaceList>
    /**
     * Makes the last-opened trip from preferences win only once, so later refreshes keep whatever
     * the user has selected since.
     */
    var initialLoadingDone = false
    val root: ViewGroup = LayoutInflater.from(parentView.context)
            .inflate(R.layout.trip_management_panel, parentView, false) as ViewGroup

    /**
     * Set only under the panel's lock, while a refresh does its work, and cleared in
     * finishRefresh.
     */
    var refreshing = false
    var updating = false
    /**
     * Records that refresh was called while another refresh was running, so finishRefresh runs it
     * once more.
     */
    private var refreshPending = false

    val isShown: Boolean
        get() = root.visibility == View.VISIBLE

    init {
        root.visibility = View.GONE
        parentView.addView(root)

        val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
        val layoutManager: GridLayoutManager = GridLayoutManager(parentView.context, 4)
        // The grid has four columns, and the adapter's lookup decides how many of the four each
        // item spans.
        layoutManager.spanSizeLookup = dayAdapter.newSpanSizeLookup(4)

        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(GridSpacingItemDecoration(4, Contexts.dimensionPx(parentView.context, R.dimen.padding_regular), false))
        recyclerView.adapter = dayAdapter
        recyclerView.isNestedScrollingEnabled = false

        tripSpinner = root.findViewById(R.id.trip_spinner)
        tripAdapter = TripArrayAdapter(tripSpinner)
        tripSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The user's choice becomes the selected trip, and its days are reloaded.
                placeList = tripAdapter.getItem(position)
                refresh()
            }
        }
        tripSpinner.adapter = tripAdapter

        refresh()
    }

    fun hide() {
        root.visibility = View.GONE
    }

    fun show() {
        root.visibility = View.VISIBLE
    }

    fun refresh(): Job = launch(CommonPool) {
        // A refresh already in progress causes this call to be run again once it finishes.
        val busy = synchronized(this@TripManagementPanel) {
            if (refreshing) {
                refreshPending = true
                true
            } else {
                refreshing = true
                false
            }
        }
        if (busy) {
            return@launch
        }

        val databaseHelper: DatabaseHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val userId: Long = UserAccountManager.getInstance().getSignedInUserId()

        val placeLists = databaseHelper.placeListDao.getAllOrdered(guide.guideId, userId)

        val iter = placeLists.iterator()
        // Trips whose isMyPinsList is set are dropped from the spinner list. On the first matching
        // refresh, the trip saved as last opened becomes the selection.
        val tripId: UUID? = UserSharedPreferences.get().getLastOpenedTripId(userId)
        while (iter.hasNext()) {
            val pl = iter.next()
            if (pl.isMyPinsList) {
                iter.remove()
            } else if (!initialLoadingDone && pl.placeListId == tripId) {
                placeList = pl
                initialLoadingDone = true
            }
        }

        // Keeps the current selection if there is one. Otherwise it takes the first remaining
        // list, or creates a destination list for the guide when none is left.
        placeList = placeList ?: if (placeLists.isEmpty()) {
            TripPlannerDataHelper.createMyDestinationList(guide.guideId, userId, guide.name, guide.language, appContext, true)
        } else {
            placeLists.first()
        }

        UserSharedPreferences.get().setLastOpenedTripId(placeList!!.placeListId, userId)

        // Moves the selected trip to index 0, so it appears first in the spinner.
        placeLists.remove(placeList)
        placeLists.add(0, placeList)

        val items = databaseHelper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)
        val homeBaseItemMap: MutableMap<UUID, PlaceListToPlaceListItem> = HashMap()
        val itemsByDay: LinkedHashMap<PlaceListToPlaceListItem, List<PlaceListToPlaceListItem>> = LinkedHashMap()

        // After the decrement below, start is the index of the element being visited and end is
        // the exclusive end of the current day's run.
        var start = items.size
        var end = start
        val startDate: Date? = databaseHelper.placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)

        start--

        // Walk backwards so each separator collects the items that follow it, up to the next separator
        run {
            val iter1 = items.listIterator(items.size)
            while (iter1.hasPrevious()) {
                val mapping = iter1.previous()
                val placeListItem = mapping.placeListItem

                // The run after a separator forms its day. For example, with [S0, A, B, S1, C], S1
                // gets [C] and S0 gets [A, B]. Mappings that come before the first separator
                // belong to no day.
                if (placeListItem.isSeparator) {
                    itemsByDay[mapping] = if (start + 1 < end) items.subList(start + 1, end).toList() else emptyList()
                    end = start
                } else if (!placeListItem.isUnknownType) {
                    val uuid: UUID = mapping.placeListToPlaceListItemId
                    homeBaseItemMap[uuid] = mapping
                }

                start--
            }
        }

        val days: ArrayList<TripDay> = ArrayList()
        // The map was filled while walking backwards, so reversing its keys puts the days in list
        // order, numbered from 1.
        days += itemsByDay.keys
                .reversed()
                .mapIndexed { index, item ->
                    val day = index + 1

                    val dayItems = itemsByDay[item]!!
                    // Each day's date is the start date plus index whole days, so the third day is
                    // 2 × 86,400,000 ms after the start. There are no dates when the trip has no
                    // start date.
                    val dayDate: Date? = startDate?.let { Date(it.time + TimeUnit.MILLISECONDS.convert(index.toLong(), TimeUnit.DAYS)) }

                    // The home base is null when the separator names none or when the named
                    // mapping is not in this trip.
                    val homeBaseId = item.placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)

                    TripDay(day, dayDate, item, if (homeBaseId == null) null else homeBaseItemMap[homeBaseId], dayItems, false)
                }

        // The views are only touched while the panel is attached to a parent. Either way,
        // finishRefresh clears the refreshing flag.
        if (root.parent != null) {
            launch(UI) {
                dayPlugin.color = placeList?.color ?: dayPlugin.color
                tripAdapter.clear()
                tripAdapter.addAll(placeLists)
                tripAdapter.notifyDataSetChanged()
                // The listener is detached while the selection is set from code, so onItemSelected
                // does not trigger another refresh.
                val listener = tripSpinner.onItemSelectedListener
                tripSpinner.onItemSelectedListener = null
                tripSpinner.setSelection(placeLists.indexOf(placeList), false)
                tripSpinner.onItemSelectedListener = listener

                dayAdapter.setData(days)
                dayAdapter.notifyDataSetChanged()
                finishRefresh()
            }
        } else {
            finishRefresh()
        }
    }

    /**
     * Clears refreshing and consumes refreshPending under the same lock as refresh. Any number of
     * calls made during a refresh therefore cause just one more refresh.
     */
    private fun finishRefresh() {
        val again = synchronized(this) {
            refreshing = false
            refreshPending.also { refreshPending = false }
        }
        if (again) {
            refresh()
        }
    }

    private fun updateForDay(day: TripDay) = launch(CommonPool) {
        updating = true
        // A day counts as checked when any of its mappings passes checkedPredicate. Tapping a
        // checked day removes that first mapping, and tapping an unchecked day adds the item.
        val mapping = day.items.asSequence().filter { checkedPredicate.apply(it) }.firstOrNull()
        if (mapping != null) {
            TripPlannerDataHelper.removeMappingFromDay(mapping, day.separator)
        } else {
            TripPlannerDataHelper.addItemToDay(placeList, day.separator, itemProvider.placeListItem)
        }
        updating = false
        refresh()

        // The change listener runs on the UI thread, and only while the panel is attached.
        if (root.parent != null && onChangeListener != null) {
            launch(UI) {
                onChangeListener.run()
            }
        }
    }

    fun onDayTap(day: TripDay) {
        // Taps are ignored while an update or refresh runs. updating is set here, before the
        // coroutine starts, so a second quick tap is also dropped.
        if (!updating && !refreshing) {
            updating = true
            updateForDay(day)
        }
    }

    private class TripArrayAdapter constructor(val spinner: Spinner)
        : ArrayAdapter<PlaceList>(spinner.context, R.layout.simple_spinner_item_light) {

        private val robotoMedium: Typeface? = ResourcesCompat.getFont(spinner.context, R.font.roboto_medium)
        private val robotoRegular: Typeface? = ResourcesCompat.getFont(spinner.context, R.font.roboto_regular)
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)!!

        /**
         * Dropdown rows use the same view as the closed spinner.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return getView(position, convertView, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView
                    ?: layoutInflater.inflate(R.layout.trip_management_panel_spinner_item, parent, false)
            val textView = view as TextView
            val pl = getItem(position)
            textView.text = pl.name
            textView.setTextColor(pl.color)
            // The row at the spinner's selected position uses the medium font, and all other rows
            // use the regular one.
            textView.typeface = if (spinner.selectedItemPosition == position) robotoMedium else robotoRegular
            return textView
        }
    }
}
