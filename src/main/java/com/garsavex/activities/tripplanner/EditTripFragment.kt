/*
 * Runs a form for creating a new trip or editing an existing one: a name, a color picked from a
 * row of swatches and an optional start date from which the end date is derived. In onCreate,
 * parseArguments fills the fields from the saved state or the launch arguments. onViewCreated then
 * builds the views, loads the day count and stored start date on a background coroutine, and sets
 * the dates switch back on the UI thread. Text edits, swatch taps, date picks and switch toggles
 * set hasChanges, which makes back ask before discarding. saveChanges writes to the database in
 * the background and then finishes, opening the trip overview when the trip is new.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.view.post
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListData
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListType

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class EditTripFragment : AbstractFragment(), TextWatcher {

    /**
     * saveChanges rejects a trip name equal to this string and keeps the screen open.
     */
    private val myPinsName: String by lazy { getString(R.string.trip_planner_my_pins_name) }

    /**
     * These views are looked up lazily on first use, so they must first be read after the
     * fragment's view exists, or the !! throws. After that, lazy keeps returning the first
     * instances found.
     */
    private val tripNameInput by lazy { view?.findViewById<EditText>(R.id.edit_trip_fragment_input_trip_name)!! }
    private val startDateValue by lazy { view?.findViewById<TextView>(R.id.edit_trip_fragment_start_date_value)!! }
    private val endDateValue by lazy { view?.findViewById<TextView>(R.id.edit_trip_fragment_end_date_value)!! }
    private val datesDescription by lazy { view?.findViewById<TextView>(R.id.trip_planner_dates_description)!! }
    private val datesKnownContainer by lazy { view?.findViewById<View>(R.id.dates_known_container)!! }
    private val startDateContainer by lazy { view?.findViewById<View>(R.id.edit_trip_fragment_container_start_date)!! }
    private val endDateContainer by lazy { view?.findViewById<View>(R.id.edit_trip_fragment_container_end_date)!! }
    /**
     * When unchecked, validStartDate is null, so the trip has no dates.
     */
    internal val datesKnownSwitch: Switch by lazy { view?.findViewById<Switch>(R.id.dates_known_switch)!! }
    var guide: Guide? = null
    var userId: Long = 0
    /**
     * Color in effect for the trip. It comes from the arguments or the place list and changes when
     * a swatch is tapped.
     */
    private var tripColor: Int = 0

    /**
     * Set only from the date picker. It gates the start-date analytics event in saveChanges.
     */
    private var startDateChangedByUser: Boolean = false
    /**
     * Number of trip days; the end date is the start plus dayCount - 1 days. Loading clamps it to
     * at least 1.
     */
    var dayCount = 1

    var placeList: PlaceList? = null
    var originalStartDate: Date? = null
    var startDate: Date? = null
    private var endDate: Date? = null
    /**
     * Saved across recreation. While true, onBackPressed shows the discard prompt instead of
     * leaving.
     */
    private var hasChanges = false

    /**
     * Kept in the same order as allTripColors, so swatch i shows color i. It is cleared when the
     * view is destroyed.
     */
    private var swatches: MutableList<ImageView> = ArrayList()

    /**
     * -1 means no swatch is selected. onViewCreated sets it with indexOf, which also yields -1
     * when tripColor is not one of allTripColors.
     */
    var currentSelectedColorIndex = -1
    var fallbackName: String = ""
    /**
     * Name typed before a recreation, restored from saved state. It takes precedence over the
     * list's name and the fallback.
     */
    private var tripName: String = ""

    private val calendar: Calendar = GregorianCalendar.getInstance()

    override fun getContentViewResourceId(): Int =
        R.layout.fragment_edit_trip


    /**
     * Null when the dates switch is off; otherwise the first non-null of startDate,
     * originalStartDate and the current time.
     */
    private val validStartDate: Date?
        get() {
            var toReturn: Date? = null
            if (datesKnownSwitch.isChecked) {
                toReturn = startDate
                if (toReturn == null) {
                    toReturn = originalStartDate
                }
                if (toReturn == null) {
                    toReturn = Date()
                }
            }
            return toReturn
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The stored value is only read here; originalStartDate is loaded in onViewCreated
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ORIGINAL_START_DATE)) {
            savedInstanceState.get(KEY_ORIGINAL_START_DATE) as Date?
        } else if (arguments != null) {
            arguments.get(KEY_ORIGINAL_START_DATE) as Date?
        }

        // Must run before setTitle and setPrimaryColor, which read placeList and tripColor set
        // here.
        parseArguments(savedInstanceState)


        setTitle(if (placeList != null) R.string.edit_trip_fragment_title_edit_trip else R.string.edit_trip_fragment_title_new_trip)
        setPrimaryColor(tripColor)

        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        val calendarEnd = endDateContainer.findViewById<ImageView>(R.id.calendar_icon_end_date)!!
        calendarEnd.setColorFilter(color(R.color.medium_grey), PorterDuff.Mode.SRC_IN)

        // Builds the swatch list that the updateSwatches calls below index into.
        configureSwatches(view!!)

        datesKnownContainer.setOnClickListener(this)

        updateSwatches()

        // Name precedence: restored tripName, then the list's name, then fallbackName. This runs
        // before the text watcher is added, so filling the field does not set hasChanges.
        tripNameInput.setText(if (this.tripName.isNotEmpty()) this.tripName else this.placeList?.getName()
                ?: this.fallbackName)

        currentSelectedColorIndex = allTripColors.indexOf(tripColor)

        updateSwatches()

        tripNameInput.addTextChangedListener(this)
        // Deferred so the cursor lands at the end of the text once the field is laid out.
        tripNameInput.post { tripNameInput.setSelection(tripNameInput.text.length) }

        this.view?.findViewById<View>(R.id.edit_trip_fragment_container_start_date)!!.setOnClickListener(this)
        this.view?.findViewById<View>(R.id.edit_trip_fragment_container_end_date)!!.setOnClickListener(this)

        // Only an existing place list has a day count and stored start date to read. For a new
        // trip, dayCount stays 1 and originalStartDate stays null.
        launch(CommonPool) {
            this@EditTripFragment.placeList?.let { placeList ->
                dayCount = TripPlannerDataHelper.getPlaceListDayCount(placeList)
                val helper = DBHelperFactory.getHelper(DatabaseType.CORE)
                originalStartDate = helper.getPlaceListDataDao()
                        .getDateData(placeList, PlaceListDataType.TRIP_START_DATE)
            }
            // A zero or negative count becomes 1, which makes the end date equal to the start
            // date.
            dayCount = if (dayCount > 0) dayCount else 1

            launch(UI) {
                // The view may be gone by the time the database read finishes; touching the lazy
                // views then would fail.
                if (isViewDestroyed()) return@launch
                // The switch starts on for a new trip, or for an existing trip that has a stored
                // start date.
                datesKnownSwitch.isChecked = this@EditTripFragment.placeList == null || this@EditTripFragment.originalStartDate != null
                updateDates(validStartDate)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(
                if (this@EditTripFragment.placeList != null) StaticScreenView.EDIT_TRIP else StaticScreenView.CREATE_TRIP,
                activity)
    }

    /**
     * Prefers the saved state over the arguments, so restored values win over the original extras.
     * Throws when there is neither a place list nor a fallback name, or when no color is found.
     */
    private fun parseArguments(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: arguments
        placeList = bundle.getSerializable(KEY_PLACE_LIST) as PlaceList?

        guide = bundle.getSerializable(KEY_GUIDE) as Guide?
        userId = bundle.getLong(KEY_USER_ID)

        fallbackName = bundle.getString(KEY_FALLBACK_NAME, "")

        tripName = bundle.getString(KEY_TRIP_NAME, "")

        if (placeList == null && fallbackName.isEmpty())
            throw IllegalArgumentException("Must pass a PlaceList or trip name!")

        tripColor = bundle.getInt(KEY_TRIP_COLOR, -1)
        // A color in the bundle wins over the list's color. For example, with no KEY_TRIP_COLOR
        // the bundle gives -1 and the list's color is used. Because -1 marks a missing color, a
        // color whose int value is -1 also counts as missing.
        tripColor = if (tripColor != -1) tripColor else placeList?.getColor() ?: -1
        if (tripColor == -1)
            throw IllegalArgumentException("Must pass a PlaceList or trip color!")
        startDate = bundle.getSerializable(KEY_START_DATE) as Date?
        hasChanges = bundle.getBoolean(KEY_HAS_CHANGES, false)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState!!.putSerializable(KEY_PLACE_LIST, placeList)
        outState.putString(KEY_FALLBACK_NAME, fallbackName)
        // Stores the trimmed current input, so a recreated fragment shows what the user typed
        // rather than the list's name.
        outState.putString(KEY_TRIP_NAME, tripNameInput.text.toString().trim())
        outState.putSerializable(KEY_GUIDE, guide)
        outState.putLong(KEY_USER_ID, userId)
        outState.putInt(KEY_TRIP_COLOR, tripColor)
        outState.putSerializable(KEY_ORIGINAL_START_DATE, originalStartDate)
        outState.putSerializable(KEY_START_DATE, startDate)
        outState.putBoolean(KEY_HAS_CHANGES, hasChanges)
    }

    override fun onDestroyView() {
        swatches.clear()
        super.onDestroyView()
    }

    /**
     * The size check guards the index-by-color lookups in updateSwatches and onClick. The views
     * and colors must match one to one.
     */
    private fun configureSwatches(dialogView: View) {
        swatches = ArrayList()

        registerSwatches(dialogView.findViewById(R.id.EditTripFragment_Swatches))

        if (swatches.size != allTripColors.size)
            throw IllegalStateException("Swatch view count and trip planner color count are not equal! Swatch views: " +
                    swatches.size + ", trip color count: " + allTripColors.size)
        updateSwatches()
    }

    /**
     * Each ViewGroup child is a swatch and other children count as dividers. The tag is the
     * swatch's position among swatches only: for children [swatch, divider, swatch], the second
     * swatch gets 0 + 2 - 1 = 1. Starting from the current size keeps numbering going across
     * several containers.
     */
    private fun registerSwatches(swatchContainer: ViewGroup?) {
        if (swatchContainer == null) {
            return
        }

        val startingIndex = swatches.size
        var dividers = 0
        for (i in 0..(swatchContainer.childCount - 1)) {
            val view = swatchContainer.getChildAt(i)
            if (view !is ViewGroup) {
                dividers++
                continue
            }

            view.setOnClickListener(this)
            view.tag = startingIndex + i - dividers
            val swatch = view.findViewById<ImageView>(R.id.EditTripFragment_ColorPicker_Swatch)
            swatches.add(swatch)
        }
    }

    /**
     * The selected swatch gets a filled circle with a check; the others get a ring and an empty
     * image.
     */
    private fun updateSwatches() {
        for (i in 0..(allTripColors.size - 1)) {
            val isSelectedColor = currentSelectedColorIndex == i
            swatches[i].setBackgroundResource(if (isSelectedColor) R.drawable.bg_circle_tintable else R.drawable.bg_ring_tintable)
            // mutate() keeps this tint from spreading to other drawables that share the same
            // resource state.
            swatches[i].background.mutate().setColorFilter(allTripColors[i], PorterDuff.Mode.MULTIPLY)
            swatches[i].setImageResource(if (isSelectedColor) R.drawable.ic_check_white_48dp else R.drawable.empty)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_action_save, menu)
    }

    /**
     * The home button, shown as a close icon, goes through the activity's back handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> activity.onBackPressed()
            R.id.action_save -> saveChanges()
            else -> return false
        }

        return true
    }

    override fun finish() {
        super.finish()
        ActivityHelper.transitionSlideDown(activity)
    }

    /**
     * Returns true to consume back when there are unsaved changes. Returning false lets normal
     * back handling proceed.
     */
    override fun onBackPressed(): Boolean {
        if (hasChanges) {
            showWarningDialog()
            return true
        }
        return false
    }

    /**
     * Orientation stays locked while the prompt is open and is unlocked on dismiss. The positive
     * button finishes without saving.
     */
    private fun showWarningDialog() {
        ActivityHelper.lockOrientation(activity)

        val listener = { _: DialogInterface, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish()
            }
        }

        val dialog = dialogManager.showPromptUser(
                null,
                getString(R.string.dialog_confirm_discard_message),
                null,
                getString(R.string.dialog_yes),
                getString(R.string.dialog_no),
                null)

        dialog.setOnClickListener(listener)
        dialog.setOnDismissListener {
            ActivityHelper.unlockOrientation(activity)
        }

        ActivityHelper.transitionSlideDown(activity)
    }

    /**
     * One handler serves the dates row, both date containers and the swatch wrappers. Turning the
     * switch off makes validStartDate null, so the date rows are hidden.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.dates_known_container -> {
                datesKnownSwitch.isChecked = !datesKnownSwitch.isChecked
                updateDates(validStartDate)
                hasChanges = true
            }
            R.id.edit_trip_fragment_container_start_date -> showDatePicker()
            // The end date cannot be picked, because it is derived from the day count. Tapping it
            // only shows an explanation.
            R.id.edit_trip_fragment_container_end_date -> {
                dialogManager.showInfo(null,
                        "${getString(R.string.trip_planner_end_date_info)}\n\n" +
                                getString(R.string.trip_planner_add_day_tutorial))
            }
        }

        // The swatch check runs after the when for every clicked view. Only children of the swatch
        // container count, and their tag is the color index set in registerSwatches.
        if (v.parent !is ViewGroup)
            return

        if ((v.parent as ViewGroup).id == R.id.EditTripFragment_Swatches) {
            val selectedIndex = v.tag as Int
            // Tapping the swatch that is already selected changes nothing and does not mark
            // changes.
            if (currentSelectedColorIndex != selectedIndex) {
                hasChanges = true
                currentSelectedColorIndex = selectedIndex
                tripColor = allTripColors[currentSelectedColorIndex]

                setPrimaryColor(tripColor)
                updateSwatches()
            }
        }
    }

    /**
     * The picker opens on the current startDate. The chosen date becomes the new start, and
     * updateDates recomputes the end.
     */
    private fun showDatePicker() {
        ActivityHelper.lockOrientation(activity)
        calendar.time = startDate

        val dialog = DatePickerDialog(activity,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    calendar.set(year, monthOfYear, dayOfMonth)
                    startDateChangedByUser = true
                    hasChanges = true
                    updateDates(calendar.time)
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            ActivityHelper.unlockOrientation(activity)
        })
        dialog.show()
    }

    /**
     * Stores date as startDate and derives endDate. For example, with dayCount 3 and a start of
     * the 10th, the end is the 12th. A null date clears both labels, hides the date rows and shows
     * the description instead.
     */
    internal fun updateDates(date: Date?) {
        startDate = date
        endDate = if (startDate == null) null else Date(startDate!!.time + TimeUnit.MILLISECONDS.convert((
                dayCount - 1).toLong(),
                TimeUnit.DAYS))
        startDateValue.text = if (date == null) "" else DateFormat.getLongDateFormat(activity).format(date)
        endDateValue.text = if (endDate == null) "" else DateFormat.getLongDateFormat(activity).format(endDate)
        startDateContainer.isClickable = date != null
        endDateContainer.isClickable = date != null
        startDateContainer.visibility = if (date == null) View.GONE else View.VISIBLE
        endDateContainer.visibility = startDateContainer.visibility
        // The description change is deferred, so it is skipped if the view is destroyed before it
        // runs.
        datesDescription.post(300) { if (!isViewDestroyed()) datesDescription.visibility = if (date != null) View.GONE else View.VISIBLE }
    }

    /**
     * The positive button of a dialog that uses this fragment as its listener saves.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            saveChanges()
        }
    }

    /**
     * An empty name falls back to fallbackName, while a name equal to myPinsName aborts with a
     * toast and saves nothing. An existing list is updated and its start date stored as epoch
     * seconds, or marked deleted when there is none. Otherwise a new list is created and the trip
     * overview opened.
     */
    private fun saveChanges() {
        var nameToUse = tripNameInput.text.toString().trim()
        if (TextUtils.isEmpty(nameToUse)) {
            nameToUse = fallbackName
        } else if (nameToUse == myPinsName) {
            Toast.makeText(activity, R.string.trip_planner_invalid_name_my_pins, Toast.LENGTH_LONG).show()
            return
        }

        if (placeList != null) {
            placeList!!.setName(nameToUse)

            // An index of -1 means the color was not one of allTripColors. The list's color is
            // then left unchanged.
            if (currentSelectedColorIndex != -1) {
                placeList!!.setColor(allTripColors[currentSelectedColorIndex])
            } else {
                TwLog.w(javaClass, "Unknown trip color detected for PlaceList: $placeList" +
                        "\nKeeping it as-is...")
            }

            launch(CommonPool) {
                val helper = DBHelperFactory.getHelper(DatabaseType.CORE)
                placeList!!.modifiedDate = Date()
                helper.placeListDao.update(placeList)

                if (startDate != null) {
                    helper.placeListDataDao.createOrUpdate(PlaceListData(placeList,
                            PlaceListDataType.TRIP_START_DATE,
                            (startDate!!.time / 1000).toString()))
                } else {
                    val updated = helper.placeListDataDao.updateDeleted(placeList!!.getPlaceListId(),
                            PlaceListDataType.TRIP_START_DATE)
                    TwLog.i(javaClass, "Updated PLD as deleted: $updated")
                }

                // Finishing is skipped if the view was destroyed while the database work ran.
                if (isViewDestroyed().not()) {
                    launch(UI) {
                        finish()
                    }
                }
            }//run on background thread
        } else {
            launch(CommonPool) { //run on background thread
                val newTrip = TripPlannerDataHelper.createPlaceList(
                        PlaceListType.STANDARD_LIST,
                        nameToUse,
                        allTripColors[currentSelectedColorIndex],
                        guide!!.getGuideId(),
                        userId,
                        guide!!.language,
                        startDate,
                        true)

                // Logs the creation with the guide information cached for this guide.
                AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance()
                        .getCachedServerListedGuide(guide!!.getGuideId(), language))

                if (isViewDestroyed().not()) {
                    launch(UI) {
                        startActivity(TripOverviewActivity.newIntent(newTrip, fallbackName, guide!!, activity))
                        finish()
                    }
                }
            }
        }

        // Runs right away, not after the background save. It logs the month as 1 to 12, since
        // Calendar.MONTH is 0-based, and only when the user picked a date.
        if (startDateChangedByUser && startDate != null) {
            calendar.time = startDate
            AnalyticsManager.getInstance().logTripStartDateSet(calendar.get(Calendar.MONTH) + 1)
        }

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Any edit marks changes, even one that restores the original text.
        hasChanges = true
    }

    override fun afterTextChanged(s: Editable) {

    }

    companion object {

        private val KEY_PLACE_LIST = "KEY_PLACE_LIST"
        private val KEY_FALLBACK_NAME = "KEY_FALLBACK_NAME"
        private val KEY_GUIDE = "KEY_GUIDE"
        private val KEY_USER_ID = "KEY_USER_ID"
        private val KEY_TRIP_COLOR = "KEY_TRIP_COLOR"
        private val KEY_HAS_CHANGES = "KEY_HAS_CHANGES"
        private val KEY_ORIGINAL_START_DATE = "KEY_ORIGINAL_START_DATE"
        private val KEY_START_DATE = "KEY_START_DATE"
        private val KEY_TRIP_NAME = "KEY_TRIP_NAME"

        /**
         * A copy of TRIP_COLORS whose order defines the swatch indices and the tags.
         */
        private val allTripColors = ArrayList(TripPlannerDecorationHelper.TRIP_COLORS)

        /**
         * Intent for editing an existing list. Its color is read from the list in parseArguments.
         */
        @JvmStatic
        fun newIntent(list: PlaceList, fallbackName: String, activityClass: Class<out Activity>, context: Context): Intent {
            val intent = Intent(context, activityClass)
            intent.putExtra(KEY_PLACE_LIST, list)
            intent.putExtra(KEY_FALLBACK_NAME, fallbackName)
            return intent
        }

        /**
         * Intent for creating a trip. There is no place list, so saving creates a new one under
         * this guide and user, with name as the fallback.
         */
        @JvmStatic
        fun newIntent(name: String, color: Int, guide: Guide, userId: Long, activityClass: Class<out Activity>, context: Context): Intent {
            val intent = Intent(context, activityClass)
            intent.putExtra(KEY_FALLBACK_NAME, name)
            intent.putExtra(KEY_TRIP_COLOR, color)
            intent.putExtra(KEY_GUIDE, guide)
            intent.putExtra(KEY_USER_ID, userId)
            return intent
        }
    }
}
