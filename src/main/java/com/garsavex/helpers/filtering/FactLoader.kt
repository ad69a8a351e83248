/*
 * Builds the filter list for the fragment's selected location types. It collects the fact types
 * those locations can filter by, reads their distinct facts from the guides database, and turns
 * each fact type into a section header followed by its filter items. Text facts become one
 * checkable item per value, and price facts become a single range item. The fragment's current
 * options decide what is pre-selected, and sections are ordered by each filterable's sequence
 * order.
 */
package com.garsavex.helpers.filtering

import android.content.res.Resources

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.java.collection.minAndMax
import com.garsavex.helpers.DecorationHelper
import com.garsavex.models.Fact
import com.garsavex.models.FactClass
import com.garsavex.view.SectionHeader

internal class FactLoader(
    private val fragment: SubcategoryFilterTabFragment,
    private val locationTypes: Set<Int>,
    private val resources: Resources
) {

    fun load(): ArrayList<Any> {

        val items = arrayListOf<Any>()
        // Only mappings for the requested location types count, and their fact types are merged
        // into one set so each type is queried once.
        val locTypeToFilterableFactTypes = fragment.locationTypeToFilterableFactTypes.filterKeys { it in locationTypes }

        val filterableFactTypesForLocations = locTypeToFilterableFactTypes.values.flatten().toSet()

        // With no filterable fact types the database is not queried and an empty list is returned.
        if (filterableFactTypesForLocations.isNotEmpty()) {

            val enabledOptions = fragment.options.locationTypeFilterOptions.flatMap { it.factTypeToOptions }
            // This map keeps all enabled options per fact type for the price range, while the next
            // one keeps only text options, flattened to their selected values.
            val factTypeToEnabledOption = enabledOptions.groupBy { it.factType }
            val factTypeToEnabledOptions = enabledOptions
                .filterIsInstance<TextFactFilterOption>()
                .groupBy { it.factType }
                .mapValues { it.value.map { it.values }.flatten() }
            val sections = arrayListOf<SectionHeader>()
            val factTypeToFacts = DBHelperFactory.getHelper(fragment.config.guideId, DatabaseType.GUIDES)
                .factDao
                .getDistinctFacts(
                    fragment.config.guideId,
                    fragment.language,
                    fragment.config.path,
                    fragment.config.descendPath,
                    filterableFactTypesForLocations,
                    locationTypes
                )
                .groupBy { it.typeId }

            for ((factType, facts) in factTypeToFacts) {

                val filterable = linkedSetOf<FactFilterItem>()
                // This throws if the query returns a fact type that has no filterable entry.
                val factFilterable = fragment.factTypeToFactFilterable[factType]!!

                when (factFilterable.factClass) {

                    FactClass.TEXT -> {
                        for (fact in facts as List<Fact>) {
                            // A value is pre-checked when it is among the enabled text values of
                            // its fact type.
                            filterable.add(
                                TextFactFilterItem(
                                    factType,
                                    fact.value,
                                    DecorationHelper.getFactTextValueFiltering(
                                        resources,
                                        fact
                                    ),
                                    factTypeToEnabledOptions[factType]?.contains(fact.value) ?: false
                                )
                            )
                        }
                    }
                    FactClass.PRICE_RANGE -> {
                        // create price ranges
                        val priceRanges = facts.mapNotNull {
                            // Values that do not parse as whole numbers are skipped.
                            it.value.toLongOrNull()
                        }

                        val (min, max) = priceRanges.minAndMax()
                        val priceRangeFilter = factTypeToEnabledOption[factType]?.firstOrNull { it is PriceRangeFactFilterOption } as? PriceRangeFactFilterOption
                        // A range needs two different numeric values; otherwise no item, and so no
                        // section, is made.
                        if (min != null && max != null && min != max) {
                            val minFloor = (min / 100) * 100
                            // Bounds snap to hundreds, so a min of 1234 becomes 1200 and a max of
                            // 5678 becomes 5700, while a max of exactly 5600 still rises to 5700.
                            val maxCeil = ((max + 100) / 100) * 100
                            // A saved selection is kept only inside the new bounds, and an end
                            // that falls outside falls back to the bound.
                            val priceRangeItem =
                                PriceRangeFactFilterItem(
                                    factType,
                                    minFloor,
                                    maxCeil,
                                    priceRangeFilter?.minEurocents?.takeIf { it >= minFloor } ?: minFloor,
                                    priceRangeFilter?.maxEurocents?.takeIf { it <= maxCeil } ?: maxCeil
                                )
                            filterable.add(priceRangeItem)
                        }
                    }
                    else -> {
                    }
                }

                // Fact classes that produced no items get no header, which also keeps the sort
                // below safe when it reads each section's first item.
                if (filterable.isNotEmpty()) {
                    sections.add(
                        SectionHeader(
                            facts[0].typeName.capitalize(),
                            filterable,
                            3
                        )
                    )
                }
            }

            // sort the sections by the sequence order of their fact filterable
            val sortedFacts = sections.sortedBy { section -> fragment.factTypeToFactFilterable[(section.sectionItems.first() as FactFilterItem).factType]!!.seqOrder }
            // Each header is placed directly before its own items, so the list can be shown flat.
            sortedFacts.forEach {
                items.add(it)
                items.addAll(it.sectionItems)
            }
        }

        return items
    }
}
