/*
 * Shows location type groups and facility type groups, each followed by its types, as one
 * checkable list, and keeps the fragment's PlaceFilterOptions in step with what the user ticks.
 * onCreateView sets up the list, registers with EventBus and starts a LoadCategoriesTask on a
 * background coroutine. The task queries the databases and posts a CategoriesLoadedEvent, and
 * onEventMainThread turns that event into list items whose checked state comes from options. Taps
 * flip items and rewrite options, then updateParent and updateAllCategoriesItem recompute
 * tri-state parents (true, false, or null for mixed). Because config is lateinit,
 * setFilterScreenConfig must run before the view is created.
 */
package com.garsavex.helpers.filtering

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.TwLog
import com.garsavex.models.FacilityType
import com.garsavex.models.FacilityTypeGroup
import com.garsavex.models.Language
import com.garsavex.models.LocationType
import com.garsavex.models.LocationTypeGroup

import de.greenrobot.event.EventBus

import java.sql.SQLException

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

/**
 * Shows the top-level categories (in groups).
 */
class CategoryFilterTabFragment : AbstractFragment(), FilterOptionsPresenter,
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

    private var loadingIndicator: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: PlaceFilterOptionsListAdapter? = null
    /**
     * True only once onEventMainThread has filled the adapter; loadFilterOptionsAsync resets it,
     * and it gates both setOptions' comparison and areOptionsLoaded.
     */
    private var optionsLoaded: Boolean = false
    /**
     * The most recently started load; it is flagged cancelled when a newer load replaces it or the
     * view is destroyed, so its remaining steps are skipped.
     */
    private var loadCategoriesTask: LoadCategoriesTask? = null
    /**
     * Read by loadFilterOptionsAsync and onSecondaryAction, so it must be set before either runs.
     */
    private lateinit var config: PlaceFilterConfig
    /**
     * Null means no whitelist; when set, the load keeps only location types whose ids it lists,
     * and it is passed on to the subcategory screen.
     */
    private var whitelistedOptions: PlaceFilterOptions? = null
    /**
     * The current selection; every toggle rewrites it, setOptions and onActivityResult replace it,
     * and addEnabledOptions reports from it rather than from the list items.
     */
    private lateinit var options: PlaceFilterOptions

    override fun getContentViewResourceId(): Int {
        return R.layout.fragment_place_filter
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        recyclerView = findViewById(R.id.recycler_view) as RecyclerView?
        loadingIndicator = findViewById(R.id.loading_indicator) as ProgressBar?

        adapter = PlaceFilterOptionsListAdapter(activity)
        // Stable ids let the RecyclerView match rows across the many notifyDataSetChanged calls
        // made below.
        adapter!!.setHasStableIds(true)
        // This fragment handles both the checkbox toggle (primary) and the open-group action
        // (secondary).
        adapter!!.setOnItemPrimaryActionListener(this)
        adapter!!.setOnItemSecondaryActionListener(this)

        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter

        // Top padding leaves room for the activity header views.
        recyclerView!!.clipToPadding = false
        // Posted so the padding is applied after layout; the isViewDestroyed check stops the
        // runnable from touching recyclerView after onDestroyView has nulled it.
        recyclerView!!.post {
            if (!isViewDestroyed()) {
                recyclerView!!.setPadding(recyclerView!!.paddingLeft, activityHeaderViewsHeight,
                        recyclerView!!.paddingRight, recyclerView!!.paddingBottom)
            }
        }

        // Registered before the load starts so the CategoriesLoadedEvent cannot arrive with no
        // subscriber; greenrobot EventBus delivers onEventMainThread on the main thread.
        EventBus.getDefault().register(this)

        loadFilterOptionsAsync()

        return mContentView
    }

    override fun onDestroyView() {
        // Flags the running task so it skips its remaining database steps and does not post its
        // result.
        loadCategoriesTask!!.cancelled = true
        loadCategoriesTask = null
        EventBus.getDefault().unregister(this)
        recyclerView = null
        loadingIndicator = null
        adapter!!.onDestroy()
        super.onDestroyView()
    }

    /**
     * Builds a flat list in which each group is followed by its types. For example, one location
     * group with 3 types and one facility group with 2 types gives: all-categories item, divider,
     * group, 3 types, group, 2 types, which is 10 items.
     */
    fun onEventMainThread(event: CategoriesLoadedEvent) {
        loadingIndicator!!.visibility = View.GONE

        TwLog.i(javaClass, "Loaded categories:\n" + event.locationGroupsToTypes + "\n" +
                event.facilityGroupsToTypes)

        val items = ArrayList<PlaceFilterOptionListItem>()

        val locationCategoryCount = event.locationGroupsToTypes.size
        val facilityCategoryCount = event.facilityGroupsToTypes.size

        // The "all categories" item only makes sense with more than one category.
        if (locationCategoryCount + facilityCategoryCount >= 2) {
            items.add(SyntheticCategoryListItem(getString(R.string.filter_all_categories),
                    SyntheticCategoryOption.ALL_CATEGORIES))
            items.add(DividerListItem())
        }

        for ((group, types) in event.locationGroupsToTypes) {
            val groupListItem = LocationTypeGroupListItem(group)
            // Groups start collapsed, and each type copies its group's expanded flag.
            groupListItem.isExpanded = false

            val typeListItems = ArrayList<LocationTypeListItem>()
            for (locationType in types) {
                val typeListItem = LocationTypeListItem(locationType, groupListItem)
                typeListItem.expanded = groupListItem.isExpanded
                // A type is checked when options has any entry with the same id; any extra data on
                // that entry does not affect this flag.
                typeListItem.enabled = options.locationTypeFilterOptions.any {
                    it.locationTypeId == locationType.locationTypeId
                }
                typeListItems.add(typeListItem)
            }

            groupListItem.setChildren(typeListItems)
            // Called only after every child's enabled flag is set, because the group's tri-state
            // is derived from them.
            updateParent(groupListItem)

            items.add(groupListItem)
            items.addAll(typeListItems)
        }

        for ((group, types) in event.facilityGroupsToTypes) {
            val groupListItem = FacilityTypeGroupListItem(group)
            groupListItem.isExpanded = false

            val typeListItems = ArrayList<FacilityTypeListItem>()
            for (facilityType in types) {
                val typeListItem = FacilityTypeListItem(facilityType, groupListItem)
                typeListItem.expanded = groupListItem.isExpanded
                typeListItem.enabled = options.facilityTypeFilterOptions.any {
                    it.facilityTypeId == facilityType.typeId
                }
                typeListItems.add(typeListItem)
            }

            groupListItem.setChildren(typeListItems)
            updateParent(groupListItem)

            items.add(groupListItem)
            items.addAll(typeListItems)
        }

        // This only has an effect when the synthetic item is at index 0, which holds exactly when
        // it was added above.
        updateAllCategoriesItem(items)

        adapter!!.dataSource = items
        adapter!!.notifyDataSetChanged()

        // Set last so that setOptions and areOptionsLoaded never see a half-built list.
        optionsLoaded = true
    }

    override fun addEnabledOptions(builder: PlaceFilterOptions.Builder) {
        // Copies the two sections straight from options; the list items are not consulted.
        builder.setFacilityTypeFilterOptions(options.facilityTypeFilterOptions)
                .setLocationTypeFilterOptions(options.locationTypeFilterOptions)
    }

    override fun setFilterScreenConfig(config: PlaceFilterConfig) {
        this.config = config
    }

    override fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?) {
        this.whitelistedOptions = whitelistedOptions
    }

    override fun getHandledFilterSections(): List<PlaceFilterSection> {
        return listOf(PlaceFilterSection.LOCATION_TYPES,
                PlaceFilterSection.FACILITY_TYPES)
    }

    /**
     * Before the first load finishes, or after the view is gone, it only stores the options, and
     * the next load reads them when building items. Otherwise it snapshots the current sections
     * first, because this.options is about to be replaced, and reloads only if the location or
     * facility sets differ.
     */
    override fun setOptions(options: PlaceFilterOptions) {
        if (isViewDestroyed() || !optionsLoaded) {
            this.options = options
            return
        }

        val builder = PlaceFilterOptions.Builder()
        addEnabledOptions(builder)
        val unsaved = builder.build()

        // Assigned after the snapshot; assigning earlier would compare the new options with
        // themselves and never reload.
        this.options = options

        // Reload items to correctly set selection state.
        if (options.locationTypeFilterOptions != unsaved.locationTypeFilterOptions || options
                .facilityTypeFilterOptions != unsaved.facilityTypeFilterOptions) {
            loadFilterOptionsAsync()
        }
    }

    /**
     * Clears the list and shows the spinner, cancels any earlier task, then starts a new task. The
     * task captures config, whitelist and language at this moment and runs on the CommonPool
     * background threads.
     */
    private fun loadFilterOptionsAsync() {
        adapter!!.dataSource = emptyList()
        adapter!!.notifyDataSetChanged()
        loadingIndicator!!.visibility = View.VISIBLE
        optionsLoaded = false
        loadCategoriesTask?.cancelled = true

        val task = LoadCategoriesTask(config, whitelistedOptions, language)
        loadCategoriesTask = task

        launch(CommonPool) {
            task.run()
        }
    }

    override fun areOptionsLoaded(): Boolean {
        // False after the view is destroyed, even if a load had completed.
        return !isViewDestroyed() && optionsLoaded
    }

    override fun getTitle(resources: Resources): String {
        return resources.getString(R.string.filter_group_categories)
    }

    /**
     * Handles a tap on the all-categories item, a group item or a type item. Each branch updates
     * the item flags first and then writes the change into options.
     */
    override fun onItemPrimaryAction(position: Int) {
        val listItem = adapter!!.getItem(position)

        if (listItem is SyntheticCategoryListItem && listItem.option == SyntheticCategoryOption
                .ALL_CATEGORIES) {
            val oldEnabled = listItem.isEnabled
            // Null (mixed) or false becomes true, and true becomes false, so tapping a mixed item
            // checks everything.
            val newEnabled = oldEnabled == null || !oldEnabled

            listItem.setEnabled(newEnabled)

            // Update all category group and subcategory items.
            val dataSource = adapter!!.getDataSource()
            // Collects every type item so that options is rewritten for the whole list in one
            // pass.
            val subcategoryItems = ArrayList<PlaceFilterOptionSubcategoryListItem<*>>(dataSource
                    .size)

            for (item in dataSource) {
                if (item is PlaceFilterOptionCategoryListItem<*>) {
                    item.setEnabled(newEnabled)
                } else if (item is PlaceFilterOptionSubcategoryListItem<*>) {
                    item.enabled = newEnabled
                    subcategoryItems.add(item)
                }
            }

            updateOptionsForSubcategoryItemsChange(subcategoryItems)

            adapter!!.notifyDataSetChanged()
        } else {
            if (listItem is PlaceFilterOptionCategoryListItem<*>) {
                val oldEnabled = listItem.isEnabled
                // Uses the same rule as the all-categories item. updateChildren runs before the
                // children are read, so options receives their updated flags.
                listItem.setEnabled(oldEnabled == null || !oldEnabled)
                PlaceFilterOptionCategoryListItem.updateChildren(listItem)

                val subcategoryListItems = listItem.getChildren() as List<PlaceFilterOptionSubcategoryListItem<*>>

                updateOptionsForSubcategoryItemsChange(subcategoryListItems)
            } else if (listItem is PlaceFilterOptionSubcategoryListItem<*>) {
                val previouslyEnabled = listItem.enabled
                // Flips one type, recomputes its group's tri-state and writes only this type's id
                // into options.
                listItem.enabled = !previouslyEnabled

                val parent = listItem.getParent()

                updateParent(parent)

                updateOptionsForSubcategoryItemsChange(listOf(listItem))
            }

            // After any group or type toggle, the all-categories item is recomputed from the whole
            // list.
            updateAllCategoriesItem(adapter!!.getDataSource())
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Keys the current options by id, then for each given item either puts a new option built from
     * the id alone, replacing any entry with that id, or removes the id. Ids that are not in the
     * list keep their entries. Builder(options) leaves the other sections unchanged.
     */
    private fun updateOptionsForSubcategoryItemsChange(subcategoryListItems: List<PlaceFilterOptionSubcategoryListItem<*>>) {
        val locationTypeOptions = options.locationTypeFilterOptions.associate { it.locationTypeId to it }.toMutableMap()
        val facilityOptions = options.facilityTypeFilterOptions.associate { it.facilityTypeId to it }.toMutableMap()

        for (listItem in subcategoryListItems) {
            if (listItem is LocationTypeListItem) {
                val locationTypeId = listItem.type.locationTypeId
                val filterOption = LocationTypeFilterOption(locationTypeId)

                if (listItem.enabled) {
                    locationTypeOptions[filterOption.locationTypeId] = filterOption
                } else {
                    locationTypeOptions.remove(filterOption.locationTypeId)
                }
            } else if (listItem is FacilityTypeListItem) {
                val facilityTypeId = listItem.type.typeId

                val facilityTypeFilterOption = FacilityTypeFilterOption(facilityTypeId)

                if (listItem.enabled) {
                    facilityOptions[facilityTypeFilterOption.facilityTypeId] = facilityTypeFilterOption
                } else {
                    facilityOptions.remove(facilityTypeFilterOption.facilityTypeId)
                }
            }
        }

        options = PlaceFilterOptions.Builder(options)
                .setLocationTypeFilterOptions(HashSet(locationTypeOptions.values))
                .setFacilityTypeFilterOptions(HashSet(facilityOptions.values))
                .build()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the group screen's result is handled, and its options replace the current ones
        // wholesale.
        if (requestCode == REQUEST_CODE_FILTER_FOR_GROUP && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply from that screen is expected to carry data, hence the non-null
            // assertion.
            options = SubcategoryFilterTabFragment.getResult(data!!)
            refreshSelectedState()
        }
    }

    /**
     * Re-derives every checked state from options without reloading from the databases; group
     * items are recomputed after their children.
     */
    private fun refreshSelectedState() {
        // Make sure the category and subcategory item selection states match the options.
        for (listItem in adapter!!.getDataSource()) {
            if (listItem is SyntheticCategoryListItem) {
                // The synthetic "all categories" item is skipped.
            } else if (listItem is PlaceFilterOptionCategoryListItem<*>) {
                for (child in listItem.getChildren() as List<PlaceFilterOptionSubcategoryListItem<*>>) {
                    if (child is LocationTypeListItem) {
                        val childType = child.type

                        child.enabled = options.locationTypeFilterOptions.any {
                            it.locationTypeId == childType.locationTypeId
                        }
                    } else if (child is FacilityTypeListItem) {
                        val childType = child.type
                        child.enabled = options.facilityTypeFilterOptions.any {
                            it.facilityTypeId == childType.typeId
                        }
                    }
                }

                updateParent(listItem)
            }
        }

        updateAllCategoriesItem(adapter!!.getDataSource())
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Only group items have a secondary action; any other item type throws. The location group id
     * is passed positionally and the facility group id by name.
     */
    override fun onSecondaryAction(position: Int) {
        val listItem = adapter!!.getItem(position)

        val intent: Intent
        if (listItem is LocationTypeGroupListItem) {
            val group = listItem.getGroup()
            intent = SubcategoryFilterActivity.newIntent(context, options, whitelistedOptions, config, group
                    .locationTypeGroupId)
        } else if (listItem is FacilityTypeGroupListItem) {
            val group = listItem.group
            intent = SubcategoryFilterActivity.newIntent(context, options, whitelistedOptions, config,
                    facilityTypeGroup = group.facilityGroupId)
        } else {
            throw IllegalStateException("Unhandled secondary action for item: " + listItem)
        }

        // The primary colour is added to the intent before it starts, and the slide-up transition
        // runs after startActivityForResult.
        ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent)
        startActivityForResult(intent, REQUEST_CODE_FILTER_FOR_GROUP)
        ActivityHelper.transitionSlideUp(activity)
    }

    /**
     * Runs only when the first item is the synthetic one. It counts type items: a facility type
     * counts as enabled on its flag alone, while a location type also needs options to contain an
     * option equal to LocationTypeFilterOption(its id). All enabled gives true and none gives
     * false; for example, 3 enabled and 1 disabled gives null. No type items at all gives false.
     */
    private fun updateAllCategoriesItem(dataSource: List<PlaceFilterOptionListItem>) {
        if (dataSource.isNotEmpty()) {
            val syntheticListItem = dataSource[0] as? SyntheticCategoryListItem ?: return

            var enabledCount = 0
            var disabledCount = 0

            for (listItem in dataSource) {
                if (listItem is PlaceFilterOptionSubcategoryListItem<*>) {
                    var enabled = false

                    if (listItem.enabled) {
                        if (listItem is LocationTypeListItem) {
                            val type = listItem.type
                            if (options.locationTypeFilterOptions.contains(LocationTypeFilterOption(type.locationTypeId))) {
                                enabled = true
                            }
                        } else {
                            enabled = true
                        }
                    }

                    if (enabled) {
                        ++enabledCount
                    } else {
                        ++disabledCount
                    }
                }
            }

            val enabled: Boolean?
            if (enabledCount == 0) {
                enabled = false
            } else if (disabledCount == 0) {
                enabled = true
            } else {
                enabled = null
            }

            syntheticListItem.setEnabled(enabled)
        }
    }

    /**
     * Sets a group's tri-state from its children. If any enabled location child has an option with
     * non-empty factTypeToOptions, the group is mixed (null) straight away. Otherwise all enabled
     * gives true, none gives false, and anything else gives null.
     */
    private fun updateParent(categoryListItem: PlaceFilterOptionCategoryListItem<*>) {
        var partiallyEnabled = false
        var enabledCount = 0
        var disabledCount = 0

        for (child in categoryListItem.getChildren() as List<PlaceFilterOptionSubcategoryListItem<*>>) {
            if (child.enabled) {
                if (child is LocationTypeListItem) {
                    val childOption = child.type
                    if (options.locationTypeFilterOptions.any {
                                it.locationTypeId == childOption.locationTypeId
                                        && !it.factTypeToOptions.isEmpty()
                            }) {
                        partiallyEnabled = true
                        break
                    }
                }

                ++enabledCount
            } else {
                ++disabledCount
            }

            // Once both counts are nonzero and unequal, the result must be null, so the scan can
            // stop. For example, enabled, disabled, enabled stops after the third child with
            // counts 2 and 1.
            if (enabledCount != disabledCount && enabledCount != 0 && disabledCount != 0) {
                break
            }
        }

        val enabled: Boolean?
        if (partiallyEnabled) {
            enabled = null
        } else if (enabledCount == 0) {
            enabled = false
        } else if (disabledCount == 0) {
            enabled = true
        } else {
            enabled = null
        }

        categoryListItem.setEnabled(enabled)
    }

    /**
     * LinkedHashMap keeps groups in the order the DAOs returned them, and the list is built in
     * that order.
     */
    data class CategoriesLoadedEvent(
            val locationGroupsToTypes: LinkedHashMap<LocationTypeGroup, List<LocationType>>,
            val facilityGroupsToTypes: LinkedHashMap<FacilityTypeGroup, List<FacilityType>>
    )

    /**
     * Holds its own copies of the inputs so the background thread reads nothing else from the
     * fragment.
     */
    private class LoadCategoriesTask(
            private val config: PlaceFilterConfig,
            private val whitelistedOptions: PlaceFilterOptions?,
            private val language: Language
    ) : Runnable {

        /**
         * Written by the fragment on the main thread and checked by run between database steps.
         */
        var cancelled = false

        /**
         * Loads only the requested sections; a section that is not requested stays an empty map.
         * The result is posted only if the task was not cancelled in the meantime.
         */
        override fun run() {
            var locationTypesToGroups = LinkedHashMap<LocationTypeGroup, List<LocationType>>()

            if (config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES)) {
                val helper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)
                locationTypesToGroups = loadLocationCategories(helper)
            }

            if (cancelled) {
                return
            }

            var facilityTypesToGroups = LinkedHashMap<FacilityTypeGroup, List<FacilityType>>()

            if (config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES)) {
                val helper = DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)
                facilityTypesToGroups = loadFacilityCategories(helper)
            }

            if (cancelled) {
                return
            }

            EventBus.getDefault().post(CategoriesLoadedEvent(locationTypesToGroups, facilityTypesToGroups))
        }

        /**
         * Queries types for the configured path, applies the whitelist, groups the types by group
         * id and then fetches those groups. A SQLException at either query is logged and yields an
         * empty map, so that section simply shows nothing.
         */
        private fun loadLocationCategories(helper: DatabaseHelper): LinkedHashMap<LocationTypeGroup, List<LocationType>> {
            var locationTypes: List<LocationType>
            try {
                val start = System.nanoTime()

                locationTypes = helper.locationTypeDao.getTypesInPathForFiltering(config.path,
                        config.descendPath, config.guideId, language)

                TwLog.i(javaClass, "Loaded location types for path " + config.path + " in: " +
                        (System.nanoTime() - start))
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load location types for path: " + config.path, e)
                return LinkedHashMap()
            }

            if (whitelistedOptions != null) {
                // Only location types are filtered by the whitelist; facility types are not.
                val whitelistIds = whitelistedOptions.locationTypeFilterOptions.mapTo(
                        ArrayList(), { it.locationTypeId })
                locationTypes = locationTypes.filter { whitelistIds.contains(it.locationTypeId) }
            }

            if (cancelled) {
                return LinkedHashMap()
            }

            // groupBy keeps keys in order of first appearance and types in query order within each
            // group.
            val locationTypeGroupIds = locationTypes.groupBy { it.locationTypeGroupId }

            if (cancelled) {
                return LinkedHashMap()
            }

            val locationTypeGroups: List<LocationTypeGroup>
            try {
                locationTypeGroups = helper.locationTypeGroupDao
                        .getTypeGroupsForIds(locationTypeGroupIds.keys.toList(), language)
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load location type groups for path: "
                        + config.path, e)
                return LinkedHashMap()
            }

            if (cancelled) {
                return LinkedHashMap()
            }

            val categoryGroupToCategories = LinkedHashMap<LocationTypeGroup, List<LocationType>>()
            for (group in locationTypeGroups) {
                // The non-null assertion relies on the DAO returning only groups whose ids were
                // requested.
                categoryGroupToCategories[group] = locationTypeGroupIds[group.locationTypeGroupId]!!
            }

            return categoryGroupToCategories
        }

        /**
         * Same steps as loadLocationCategories but for the guide's non-empty facility types, with
         * no whitelist filtering.
         */
        private fun loadFacilityCategories(helper: DatabaseHelper): LinkedHashMap<FacilityTypeGroup, List<FacilityType>> {
            var facilityTypes: List<FacilityType>
            try {
                val start = System.nanoTime()

                facilityTypes = helper.facilityTypeDao.getNonEmptyTypesForGuide(
                        config.guideId, language)

                TwLog.i(javaClass, "Loaded facility types in: " + (System.nanoTime() - start))
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load facility types for guide!", e)
                return LinkedHashMap()
            }

            if (cancelled) {
                return LinkedHashMap()
            }

            val facilityTypeGroupIds = facilityTypes.groupBy { it.facilityGroupId }

            if (cancelled) {
                return LinkedHashMap()
            }

            var facilityTypeGroups: List<FacilityTypeGroup>
            try {
                facilityTypeGroups = helper.facilityTypeGroupDao
                        .getGroupsForIds(facilityTypeGroupIds.keys.toList(), language)
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load facility type groups for guide!", e)
                return LinkedHashMap()
            }

            if (cancelled) {
                return LinkedHashMap()
            }

            val facilityGroupToTypes = LinkedHashMap<FacilityTypeGroup, List<FacilityType>>()
            for (group in facilityTypeGroups) {
                // The non-null assertion relies on getGroupsForIds returning only the requested
                // group ids.
                facilityGroupToTypes[group] = facilityTypeGroupIds[group.facilityGroupId]!!
            }
            return facilityGroupToTypes
        }
    }

    companion object {
        /**
         * Tags the subcategory screen's request so onActivityResult can recognise its reply.
         */
        private var REQUEST_CODE_FILTER_FOR_GROUP = 1
    }
}
