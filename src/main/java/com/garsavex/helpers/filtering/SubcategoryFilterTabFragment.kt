/*
 * Shows the location types, facility types and fact filters of one category as toggleable tags in
 * a flexbox list, then turns the user's toggles back into PlaceFilterOptions. onViewCreated reads
 * the options, whitelist and config from saved state or from the arguments built by newArgs, and
 * starts refreshList. The load functions run database queries on CommonPool and post their
 * counters back to the UI thread. addEnabledOptions reads the adapter's section headers and merges
 * them into a builder. That merge serves saved state, the Done result and the discard-changes
 * check on back or up.
 */
package com.garsavex.helpers.filtering

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.android.flexbox.FlexboxLayoutManager
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.LocationPath
import com.garsavex.models.Language
import com.garsavex.models.LocationFactFilterable
import com.garsavex.view.SectionHeader
import com.garsavex.view.SectionHeaderPlugin

import java.sql.SQLException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * Presents one tab of the filter screen; config and options are lateinit and must be set through
 * setFilterScreenConfig and setOptions before any loader or addEnabledOptions reads them.
 */
class SubcategoryFilterTabFragment : AbstractFragment(), FilterOptionsPresenter {
    companion object {
        /**
         * The same keys serve the fragment arguments, the saved instance state and, for
         * KEY_PLACE_FILTER_OPTIONS, the result intent read by getResult.
         */
        private val KEY_PLACE_FILTER_OPTIONS = "KEY_PLACE_FILTER_OPTIONS"
        private val KEY_LOCATION_TYPE_GROUP_ID = "KEY_LOCATION_TYPE_GROUP_ID"
        private val KEY_FACILITY_TYPE_GROUP_ID = "KEY_FACILITY_TYPE_GROUP_ID"
        private val KEY_PADDING_TOP = "KEY_PADDING_TOP"

        private val KEY_PLACE_FILTER_CONFIG = "KEY_PLACE_FILTER_CONFIG"
        private val KEY_WHITELISTED_FILTER_OPTIONS = "KEY_WHITELISTED_FILTER_OPTIONS"

        private val PADDING_TOP_DEFAULT_DIMEN = R.dimen.app_bar_height_double

        /**
         * These ids tag the SectionHeader items in the adapter; addEnabledOptions picks how to
         * read a header's items by them, and onSectionHeaderClick throws for any other id.
         */
        private val SECTION_ID_LOCATION_TYPES = 1
        private val SECTION_ID_FACILITY_TYPES = 2
        private val SECTION_ID_FACT_TYPES = 3

        /**
         * Decides, without loading the list, whether the relevant types share exactly one group,
         * and only the first branch that applies counts. Whitelisted location types come first,
         * then the location types in a non-descending path that does not end at a destination
         * element, then whitelisted facility types. For example, types in groups 4 and 4 give the
         * set {4} and true, groups 4 and 7 give false, and an empty result gives false.
         * loadLocationTypeGroup and loadFacilityTypeGroup run the same checks but return the group
         * id or 0.
         */
        @JvmStatic @Throws(SQLException::class)
        fun handlesCategoryOptions(config: PlaceFilterConfig, whitelistedOptions: PlaceFilterOptions?, language: Language): Boolean {
            if (whitelistedOptions != null && whitelistedOptions.locationTypeFilterOptions.isNotEmpty()) {
                // The !! throws a NullPointerException when no helper is returned for this guide.
                val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)!!
                val locationTypeDao = dbHelper.locationTypeDao

                val contentLocationTypeIdMemberships =
                        locationTypeDao.getTypesForTypeIds(
                                whitelistedOptions.locationTypeFilterOptions.map { option -> option.locationTypeId },
                                language)
                // singleOrNull on the set of group ids is non-null only when exactly one distinct
                // group remains.
                return contentLocationTypeIdMemberships.map { it.locationTypeGroupId }
                        .toSet().singleOrNull() != null
            }
            // A descending path, or one whose last element is its last destination element, skips
            // this check and falls through to the facility whitelist.
            if (!config.descendPath) {
                val pathSplit = LocationPath.ofSingle(config.path)
                if (!pathSplit.last.equals(pathSplit.lastDestinationElement)) {
                    val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)!!
                    val locationTypeDao = dbHelper.locationTypeDao

                    val pathLocationTypesForFiltering = locationTypeDao.getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)

                    val pathLocationTypesForFilteringIdMemberships = pathLocationTypesForFiltering
                            .map { it.locationTypeGroupId }

                    return pathLocationTypesForFilteringIdMemberships.toSet().singleOrNull() != null
                }
            }
            if (whitelistedOptions != null && whitelistedOptions.facilityTypeFilterOptions.isNotEmpty()) {
                val facilityDbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)!!
                val facilityTypeDao = facilityDbHelper.facilityTypeDao

                val whitelistedFacilityTypeIdMemberships =
                        facilityTypeDao.getTypesForTypeIds(
                                whitelistedOptions.facilityTypeFilterOptions.map { option -> option.facilityTypeId }
                        )
                return whitelistedFacilityTypeIdMemberships.map { it.facilityGroupId }
                        .toSet().singleOrNull() != null
            }
            return false
        }

        /**
         * The cast fails when the intent has no options extra, so call this only on a result set
         * by onDone.
         */
        fun getResult(intent: Intent): PlaceFilterOptions {
            return intent.getSerializableExtra(KEY_PLACE_FILTER_OPTIONS) as PlaceFilterOptions
        }

        /**
         * A group id of 0 or less and a paddingTop of -1 are left out of the bundle; onViewCreated
         * then reads the group ids as 0, and paddingTop falls back to the default dimension.
         */
        fun newArgs(
                options: PlaceFilterOptions,
                whitelistedOptions: PlaceFilterOptions? = null,
                config: PlaceFilterConfig,
                locationTypeGroup: Int = 0,
                facilityTypeGroup: Int = 0,
                paddingTop: Int = -1
        ): Bundle {
            val args = Bundle()
            if (locationTypeGroup > 0) {
                args.putInt(KEY_LOCATION_TYPE_GROUP_ID, locationTypeGroup)
            }
            if (facilityTypeGroup > 0) {
                args.putInt(KEY_FACILITY_TYPE_GROUP_ID, facilityTypeGroup)
            }
            args.putSerializable(KEY_PLACE_FILTER_OPTIONS, options)
            if (whitelistedOptions != null) {
                args.putSerializable(KEY_WHITELISTED_FILTER_OPTIONS, whitelistedOptions)
            }
            args.putSerializable(KEY_PLACE_FILTER_CONFIG, config)
            if (paddingTop != -1) {
                args.putInt(KEY_PADDING_TOP, paddingTop)
            }
            return args
        }
    }

    override fun getContentViewResourceId() = R.layout.fragment_subcategory_filter_tab
    /**
     * Fact filters are shown in this tab but are not listed as handled sections here.
     */
    override fun getHandledFilterSections() = listOf(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES)

    //=========================================================================
    //== State
    //=========================================================================

    internal var optionsLoaded = false
    /**
     * Zero means no group. addEnabledOptions writes facility options when facilityTypeGroupId is
     * non-zero and writes location options otherwise.
     */
    internal var locationTypeGroupId = 0
    internal var facilityTypeGroupId = 0

    /**
     * The saved enabled options
     */
    internal lateinit var options: PlaceFilterOptions

    internal lateinit var config: PlaceFilterConfig
    /**
     * Null means no restriction; when set, loadLocationTypes keeps only whitelisted location
     * types, and the group loaders look at the whitelist first.
     */
    private var whitelistedOptions: PlaceFilterOptions? = null

    /**
     * Each plugin renders one kind of list item and sends its user action to the matching handler
     * below.
     */
    private val locationTypeTagPlugin by lazy {
        LocationTypeTagPlugin(color(R.color.color_accent)) { item -> onLocationTypeItemClicked(item) }
    }

    private val facilityTypeTagPlugin by lazy {
        FacilityTypeTagPlugin(color(R.color.color_accent)) { item -> onFacilityTypeItemClicked(item) }
    }

    private val textFactTagPlugin by lazy {
        TextFactTagPlugin(color(R.color.color_accent)) { item -> onTextFactItemClicked(item) }
    }

    private val priceRangeFactPlugin by lazy {
        PriceRangeFactItemPlugin { item, min, max -> onPriceRangeChanged(item, min, max) }
    }

    private val sectionHeaderPlugin by lazy {
        SectionHeaderPlugin(getPrimaryColor()) { section -> onSectionHeaderClick(section) }
    }

    /**
     * The adapter's items are the state that addEnabledOptions and
     * updateLocationItemsAfterFactChanged read and change in place.
     */
    internal val adapter: RecyclerViewItemPluginAdapter by lazy {
        RecyclerViewItemPluginAdapter(activity, locationTypeTagPlugin, facilityTypeTagPlugin, textFactTagPlugin, priceRangeFactPlugin, sectionHeaderPlugin)
    }

    /**
     * Maps a location type id to the fact type ids it can be filtered by; a fact option is
     * attached to a location option only when its fact type is listed here for that location type.
     */
    internal val locationTypeToFilterableFactTypes: MutableMap<Int, List<Int>> = HashMap()
    /**
     * enabledLocationTypesCount follows the enabled location items through clicks and fact
     * changes, so updateLocationItemsAfterFactChanged can tell when none are enabled.
     */
    private var enabledLocationTypesCount = 0
    private var allLocationTypesCount = 0

    internal val factTypeToFactFilterable: MutableMap<Int, LocationFactFilterable> = HashMap()

    /**
     * Whether or not the selected options will be saved in the result.
     */
    private var saveOptions = false

    /**
     * Returned as the tab title by getTitle.
     */
    internal var categoryTitle = ""

    //=========================================================================
    //== Views
    //=========================================================================

    private val recyclerView: RecyclerView by lazy {
        // With clipToPadding off, items scroll through the top padding set in onViewCreated
        // instead of being cut off at its edge.
        val recyclerView = findViewById(R.id.recycler_view) as RecyclerView
        recyclerView.clipToPadding = false
        recyclerView.layoutManager = FlexboxLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView
    }

    internal val loadingIndicator: View by lazy {
        findViewById(R.id.loading_indicator)!!
    }

    /**
     * A saved value wins over the argument; with neither present, the app_bar_height_double
     * dimension in pixels is used.
     */
    private val paddingTop: Int by lazy {
        (savedInstanceState?.get(KEY_PADDING_TOP) ?: arguments?.get(KEY_PADDING_TOP)) as? Int
                ?: dimensionPx(PADDING_TOP_DEFAULT_DIMEN)
    }

    //=========================================================================
    //== Data
    //=========================================================================

    private val priceRangeLocationTypeUpdateDebouncer = HandlerDebouncer(1, TimeUnit.SECONDS)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.action_filter)
        // For each key a value in saved state wins over the argument, so a restored fragment keeps
        // its group ids.
        locationTypeGroupId = (savedInstanceState?.get(KEY_LOCATION_TYPE_GROUP_ID)
                ?: arguments?.get(KEY_LOCATION_TYPE_GROUP_ID)) as? Int ?: 0
        facilityTypeGroupId = (savedInstanceState?.get(KEY_FACILITY_TYPE_GROUP_ID)
                ?: arguments?.get(KEY_FACILITY_TYPE_GROUP_ID)) as? Int ?: 0
        // Options are present when the fragment is opened through newArgs; only then does it save
        // options, show the Done button and warn on discard.
        val options = (savedInstanceState?.get(KEY_PLACE_FILTER_OPTIONS) ?: arguments?.get(KEY_PLACE_FILTER_OPTIONS)) as PlaceFilterOptions?
        if (options != null) {
            saveOptions = true
            // The whitelist and config are set before setOptions, since the loaders and
            // addEnabledOptions read both.
            setOptionsWhitelist((savedInstanceState?.get(KEY_WHITELISTED_FILTER_OPTIONS) ?: arguments?.get(KEY_WHITELISTED_FILTER_OPTIONS)) as PlaceFilterOptions?)
            // The config must be present whenever options are given, or the !! throws.
            setFilterScreenConfig(((savedInstanceState?.get(KEY_PLACE_FILTER_CONFIG) ?: arguments?.get(KEY_PLACE_FILTER_CONFIG)) as PlaceFilterConfig?)!!)
            setOptions(options)
        }

        val fabDone = findViewById(R.id.done) as FloatingActionButton
        // The Done button starts hidden and appears animated after 1000 ms, and only when options
        // are being saved.
        fabDone.visibility = View.GONE
        fabDone.setOnClickListener {
            onDone()
        }

        if (saveOptions) {
            mContentView?.post(1000) {
                animateShowFab(fabDone)
            }
        }

        recyclerView.visibility = View.VISIBLE
        loadingIndicator.visibility = View.VISIBLE

        // The padding is set in a post, so it is applied on the UI thread after the current work,
        // with paddingTop computed at that time.
        recyclerView.post {
            recyclerView.setPadding(
                    recyclerView.paddingLeft,
                    paddingTop,
                    recyclerView.paddingRight,
                    recyclerView.paddingBottom
            )
        }

        refreshList()
    }

    /**
     * The pre-draw listener is added before the button becomes visible, so it is already in place
     * for the first draw after the change.
     */
    internal fun animateShowFab(fabDone: FloatingActionButton) {
        //animate show
        fabDone.viewTreeObserver.addOnPreDrawListener(FabShowPreDrawListener(fabDone));
        fabDone.visibility = View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The current toggles are merged into the options before saving, so on restore
        // onViewCreated reads the user's selection from saved state instead of the original
        // argument.
        if (saveOptions && outState != null) {
            val options = PlaceFilterOptions.Builder(options)
            addEnabledOptions(options)
            outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, options.build())
        }
    }

    /**
     * Starts refreshListItems on CommonPool and returns the Job without waiting for it.
     */
    private fun refreshList(): Job = launch(CommonPool) {
        refreshListItems()
    }

    override fun getTitle(resources: Resources) = categoryTitle

    /**
     * Gives the single location type group of the whitelisted types, or of the path types as in
     * handlesCategoryOptions. It returns 0 for a descending path, for a path ending at its
     * destination element, or when the types span zero or several groups.
     */
    internal fun loadLocationTypeGroup() = async(CommonPool) {
        if (whitelistedOptions != null && whitelistedOptions!!.locationTypeFilterOptions.isNotEmpty()) {
            val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)!!
            val locationTypeDao = dbHelper.locationTypeDao

            val contentLocationTypeIdMemberships =
                    locationTypeDao.getTypesForTypeIds(
                            whitelistedOptions!!.locationTypeFilterOptions.map { option -> option.locationTypeId },
                            language
                    )
            return@async contentLocationTypeIdMemberships.map { it.locationTypeGroupId }.toSet()
                    .singleOrNull() ?: 0
        }
        if (config.descendPath) {
            return@async 0
        }

        val pathSplit = LocationPath.ofSingle(config.path)
        if (pathSplit.last.equals(pathSplit.lastDestinationElement)) {
            return@async 0
        }

        val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)!!
        val locationTypeDao = dbHelper.locationTypeDao

        val pathLocationTypesForFiltering = locationTypeDao.getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)
        return@async pathLocationTypesForFiltering.map { it.locationTypeGroupId }.toSet()
                .singleOrNull() ?: 0
    }

    /**
     * Gives the single group of the whitelisted facility types; 0 when there is no facility
     * whitelist or the types span several groups.
     */
    internal fun loadFacilityTypeGroup() = async(CommonPool) {
        if (whitelistedOptions != null && whitelistedOptions!!.facilityTypeFilterOptions.isNotEmpty()) {
            val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)!!
            val facilityTypeDao = dbHelper.facilityTypeDao

            val whitelistedFacilityTypeIdMemberships = facilityTypeDao.getTypesForTypeIds(
                    whitelistedOptions!!.facilityTypeFilterOptions.map { option -> option.facilityTypeId })
            return@async whitelistedFacilityTypeIdMemberships.map { it.facilityGroupId }.toSet().singleOrNull() ?: 0
        }
        return@async 0
    }

    /**
     * Loads every filterable fact for the fragment's language from the guide database.
     */
    internal fun loadLocationFactFilterable() = async(CommonPool) {
        val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)!!
        val locationFactFilterableDao = dbHelper.locationFactFilterableDao
        return@async locationFactFilterableDao.get(language)
    }

    /**
     * Counters are counted afresh on every load and set on the main thread, so repeated refreshes
     * do not add up. They track the loaded location items for updateLocationItemsAfterFactChanged.
     */
    internal fun loadLocationTypes() = async(CommonPool) {
        var allCount = 0
        var enabledCount = 0

        val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)!!
        // The path query is limited to the current locationTypeGroupId, and the whitelist then
        // narrows it to whitelisted ids.
        var locationTypesInPath = dbHelper.locationTypeDao.getTypesInPathForFiltering(config.path, config.descendPath, locationTypeGroupId, config.guideId, language)

        if (whitelistedOptions != null) {
            val whitelistedTypes = whitelistedOptions!!.locationTypeFilterOptions.map { option -> option.locationTypeId }.toSet()
            locationTypesInPath = locationTypesInPath.filter { whitelistedTypes.contains(it.locationTypeId) }
        }
        val locationTypeGroup = dbHelper.locationTypeGroupDao.getTypeGroupForId(locationTypeGroupId, language)
        val options = options
        val enabledTypeIds = options.locationTypeFilterOptions.map { option -> option.locationTypeId }.toSet()
        // Each type becomes an item enabled when its id is in the saved options. For example, 5
        // types with 2 saved ids give allCount 5 and enabledCount 2.
        val header = SectionHeader(locationTypeGroup.name, locationTypesInPath.map { type ->
            val enabled = type.locationTypeId in enabledTypeIds
            allCount++
            if (enabled) {
                enabledCount++
            }
            LocationTypeListItem(type, null, enabled)
        }.toSet(), SECTION_ID_LOCATION_TYPES)
        // The counts are fixed in vals before posting, so the UI-thread block sets the totals of
        // this load.
        val loadedAllCount = allCount
        val loadedEnabledCount = enabledCount
        recyclerView.post {
            allLocationTypesCount = loadedAllCount
            enabledLocationTypesCount = loadedEnabledCount
        }
        return@async header
    }

    /**
     * Facility types are not narrowed by the whitelist here; an item is enabled when its type id
     * is in the saved facility options.
     */
    internal fun loadFacilityTypes() = async(CommonPool) {
        val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)!!
        val facilityTypesInPath = dbHelper.facilityTypeDao.getNonEmptyTypesForGuideAndGroup(config.guideId, facilityTypeGroupId, language)
        val facilityTypeGroup = dbHelper.facilityTypeGroupDao.getGroupForId(facilityTypeGroupId, language)
        val options = options
        val enabledTypeIds = options.facilityTypeFilterOptions.map { option -> option.facilityTypeId }.toSet()
        return@async SectionHeader(facilityTypeGroup.name, facilityTypesInPath.map { type ->
            val enabled = type.typeId in enabledTypeIds
            FacilityTypeListItem(type, null, enabled)
        }.toSet(), SECTION_ID_FACILITY_TYPES)
    }


    /**
     * Fact loading is delegated to FactLoader, which receives this fragment along with the
     * location type ids.
     */
    internal fun loadFacts(locationTypeIds: Set<Int>, resources: Resources) = async(CommonPool) {
        FactLoader(this@SubcategoryFilterTabFragment, locationTypeIds, resources).load()
    }

    /**
     * Gathers the shown items by section id and builds text and price fact options. For the active
     * kind, saved options for types not shown in this tab are kept, and shown types are replaced
     * by their enabled state. For example, saved {A,B,C}, with B off and D on in the list, gives
     * {A,C,D}.
     */
    override fun addEnabledOptions(builder: PlaceFilterOptions.Builder) {
        val locationTypeItems = ArrayList<LocationTypeListItem>()
        val facilityTypeItems = ArrayList<FacilityTypeListItem>()
        val factOptions = HashMap<Int, FactFilterOption>()
        adapter.items.filterIsInstance<SectionHeader>().forEach { header ->
            val id = header.id
            when (id) {
                SECTION_ID_LOCATION_TYPES -> {
                    locationTypeItems.addAll(header.sectionItems.map { it as LocationTypeListItem })
                }
                SECTION_ID_FACILITY_TYPES -> {
                    facilityTypeItems.addAll(header.sectionItems.map { it as FacilityTypeListItem })
                }
                SECTION_ID_FACT_TYPES -> {
                    val firstItem = header.sectionItems.first() // all items will be the same type
                    if (firstItem is TextFactFilterItem) {
                        // The option holds the values of the enabled items only; an empty set sets
                        // no restriction, so it is not stored.
                        val factOption = TextFactFilterOption(firstItem.factType, header.sectionItems.map { it as TextFactFilterItem }.filter { item -> item.enabled }.map { item -> item.value }.toSet())
                        // only save the filter if it's non-trivial
                        if (!factOption.values.isEmpty()) {
                            factOptions[factOption.factType] = factOption
                        }
                    } else if (firstItem is PriceRangeFactFilterItem) {

                        // only save the filter if it's non-trivial
                        if (firstItem.minEurocents != firstItem.selectedMin || firstItem.maxEurocents != firstItem.selectedMax) {
                            // Stored only when the selection is narrower than the full range; with
                            // a range of 0–5000, selecting 0–5000 stores nothing, while 1000–5000
                            // is stored.
                            factOptions[firstItem.factType] = PriceRangeFactFilterOption(firstItem.factType, firstItem.selectedMin, firstItem.selectedMax)
                        }
                    }
                }
                else -> {
                    // other sections carry no options
                }
            }
        }
        // Only one kind is written: with a facility group, only facility options are replaced, and
        // location options keep whatever the builder already held.
        if (facilityTypeGroupId != 0) {
            builder.setFacilityTypeFilterOptions(
                    options.facilityTypeFilterOptions.filter { option ->
                        option.facilityTypeId !in facilityTypeItems.map { item -> item.type.typeId }.toSet()
                    }.toMutableSet().apply {
                        addAll(facilityTypeItems.map { item ->
                            val facilityTypeId = item.type.typeId
                            if (item.enabled) {
                                FacilityTypeFilterOption(facilityTypeId)
                            } else {
                                null
                            }
                        }.filterNotNull())
                    })
        } else {
            builder.setLocationTypeFilterOptions(
                    options.locationTypeFilterOptions.filter { option ->
                        option.locationTypeId !in locationTypeItems.map { item -> item.type.locationTypeId }.toSet()
                    }.toMutableSet().apply {
                        addAll(locationTypeItems.map { item ->
                            val locationType = item.type
                            val enabled = item.enabled
                            // A location type with no recorded fact types gets an empty list, so
                            // its option carries no fact filters.
                            val availableFactTypes = locationTypeToFilterableFactTypes.getOrElse(locationType.locationTypeId, { emptyList() })
                            val locationTypeFilterOption = if (enabled) {
                                LocationTypeFilterOption(
                                        locationType.locationTypeId,
                                        factOptions
                                                .filter { (factType, _) -> factType in availableFactTypes }
                                                .values
                                                .toSet())
                            } else {
                                null
                            }
                            locationTypeFilterOption
                        }.filterNotNull())
                    })
        }
    }

    override fun setFilterScreenConfig(config: PlaceFilterConfig) {
        this.config = config
    }

    override fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?) {
        this.whitelistedOptions = whitelistedOptions
    }

    /**
     * Once the list is loaded and the view is alive, the new options are compared with what the
     * list shows for the active group, and the list reloads only when they differ. Since && binds
     * tighter than ||, each group id guards its own comparison. The empty Builder holds only what
     * the shown items produce.
     */
    override fun setOptions(options: PlaceFilterOptions) {
        this.options = options
        if (!isViewDestroyed() && optionsLoaded) {
            val newOptions = PlaceFilterOptions.Builder()
            addEnabledOptions(newOptions)
            if (locationTypeGroupId > 0 && options.locationTypeFilterOptions != newOptions.build().locationTypeFilterOptions ||
                    facilityTypeGroupId > 0 && options.facilityTypeFilterOptions != newOptions.build().facilityTypeFilterOptions) {
                refreshList()
            }
        }
    }

    /**
     * Reports optionsLoaded, which stays false until it is set elsewhere; until then setOptions
     * does not compare or reload, and the discard warning is skipped.
     */
    override fun areOptionsLoaded() = optionsLoaded

    /**
     * Toggling a fact can re-enable every location type through
     * updateLocationItemsAfterFactChanged before the list is redrawn.
     */
    internal fun onTextFactItemClicked(item: TextFactFilterItem) {
        item.enabled = !item.enabled
        updateLocationItemsAfterFactChanged()
        adapter.notifyDataSetChanged()
    }

    /**
     * The counter is moved with each toggle, so updateLocationItemsAfterFactChanged sees an
     * accurate enabled count.
     */
    internal fun onLocationTypeItemClicked(item: LocationTypeListItem) {
        item.enabled = !item.enabled
        if (item.enabled) {
            enabledLocationTypesCount++
        } else {
            enabledLocationTypesCount--
        }
        adapter.notifyDataSetChanged()
    }

    internal fun onFacilityTypeItemClicked(item: FacilityTypeListItem) {
        item.enabled = !item.enabled
        adapter.notifyDataSetChanged()
    }

    /**
     * The selection is stored on the item right away. A redraw is scheduled through the one-second
     * debouncer only when location items were re-enabled.
     */
    internal fun onPriceRangeChanged(item: PriceRangeFactFilterItem, selectedMin: Long, selectedMax: Long) {
        item.selectedMin = selectedMin
        item.selectedMax = selectedMax
        val locationItemsUpdated = updateLocationItemsAfterFactChanged()
        if (locationItemsUpdated) {
            priceRangeLocationTypeUpdateDebouncer.debounce(priceRangeChangeRunnable())
        }
    }

    /**
     * Redraws the list once the debounce has passed, unless the view is gone by then.
     */
    private fun priceRangeChangeRunnable() = Runnable {
        if (!isViewDestroyed()) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * A fact option is attached only to enabled location options in addEnabledOptions, so a fact
     * change with no location type enabled enables all of them. For example, with 4 loaded and 0
     * enabled, all 4 are enabled, the count becomes 4 and the result is true. With nothing loaded,
     * nothing changes.
     */
    private fun updateLocationItemsAfterFactChanged(): Boolean {
        if (allLocationTypesCount != 0 && enabledLocationTypesCount == 0) {
            val locationTypeHeader = adapter.items.find { it is SectionHeader && it.id == SECTION_ID_LOCATION_TYPES }
            (locationTypeHeader as SectionHeader).sectionItems.forEach {
                (it as LocationTypeListItem).enabled = true
            }
            enabledLocationTypesCount = allLocationTypesCount
            return true
        }
        return false
    }

    /**
     * Known headers do nothing when clicked; any other id throws IllegalArgumentException.
     */
    internal fun onSectionHeaderClick(item: SectionHeader) {
        val id = item.id
        when (id) {
            SECTION_ID_LOCATION_TYPES, SECTION_ID_FACILITY_TYPES, SECTION_ID_FACT_TYPES -> {
                // no op
            }
            else -> throw IllegalArgumentException("Unhandled section header ID: $id")
        }
    }

    /**
     * The result is the saved options with this tab's toggles merged in, returned with RESULT_OK
     * before finishing.
     */
    private fun onDone() {
        val activity = activity!!
        val result = Intent()
        val builder = PlaceFilterOptions.Builder(options)
        addEnabledOptions(builder)
        result.putExtra(KEY_PLACE_FILTER_OPTIONS, builder.build())
        activity.setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Returns true to consume the event while the discard dialog is shown; false lets the default
     * navigation continue.
     */
    override fun onNavigateUp(): Boolean {
        if (showWarningDialogIfNeeded()) {
            return true
        }
        return false
    }

    /**
     * Adds a slide-down transition to every finish, including the one from the discard dialog.
     */
    override fun finish() {
        super.finish()
        ActivityHelper.transitionSlideDown(activity as Activity)
    }

    /**
     * Same rule as onNavigateUp: the event is consumed only when the warning dialog appears.
     */
    override fun onBackPressed(): Boolean {
        if (showWarningDialogIfNeeded()) {
            return true
        }
        return false
    }

    /**
     * Warns only when options are saved and loaded, and the merged selection differs from the
     * saved options. Orientation is locked while the prompt is up and unlocked on dismiss.
     * Choosing yes finishes without setting a result.
     */
    private fun showWarningDialogIfNeeded(): Boolean {
        if (saveOptions && optionsLoaded) {
            val savedOptions = options
            val newOptions = PlaceFilterOptions.Builder(options)
            addEnabledOptions(newOptions)
            if (!savedOptions.equals(newOptions.build())) {
                ActivityHelper.lockOrientation(activity as Activity)
                dialogManager
                        .showPromptUser(
                                null,
                                getString(R.string.dialog_confirm_discard_message),
                                null,
                                getString(R.string.dialog_yes),
                                getString(R.string.dialog_no),
                                null
                        )
                        .setOnClickListener { dialog, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finish()
                            }
                        }
                        .setOnDismissListener { dialog ->
                            ActivityHelper.unlockOrientation(activity as Activity)
                        }
                return true
            }
        }
        return false
    }
}
