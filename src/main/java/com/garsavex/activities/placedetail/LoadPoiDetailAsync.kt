/*
 * Loads one guide location from the guides database on whichever thread runs it, groups its facts
 * by type id and posts a PoiDetailLoadedEvent wrapping a PoiDetail to the default EventBus. The
 * location's texts, reviews, first chapter and the guide's guided-tours chapter are gathered in
 * the same pass. Nothing is posted when the location is missing or an SQLException occurs; the
 * latter is only logged.
 */
package com.garsavex.activities.placedetail

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.PoiOverlayColorExtractor
import com.garsavex.helpers.TwLog
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.Guide

import de.greenrobot.event.EventBus

import java.sql.SQLException

class LoadPoiDetailAsync(private val guide: Guide, private val locationId: Int) : Runnable {

    override fun run() {
        try {
            val guideLocation = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
                    .guideLocationDao.getGuideLocationWithId(locationId, guide.guideId, guide.language)

            guideLocation?.let {
                val facts = guideLocation.getFacts(guideLocation.language)
                val guidedToursChapter = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
                        .serverSideChapterDao
                        .getGuidedToursWithMostChildren(guide.guideId, guide.language)
                val categorizedFacts = getCategorizedFacts(facts)
                // The read-more URL comes from the first fact of that type in insertion order,
                // else an empty string; missing overlay facts yield an empty input set.
                EventBus.getDefault().post(PoiDetailLoadedEvent(
                        PoiDetail(guideLocation,
                                guideLocation.getTexts(guideLocation.language),
                                categorizedFacts,
                                guideLocation.reviews,
                                guideLocation.getChapter(guideLocation.language, 1),
                                categorizedFacts[FactType.READ_MORE_URL.id]?.iterator()?.next()?.value ?: "",
                                guidedToursChapter,
                                PoiOverlayColorExtractor.extract(categorizedFacts[FactType.POI_IMAGE_OVERLAY.id]
                                        ?: emptySet())
                        )))
            }
        } catch (e: SQLException) {
            e.printStackTrace()
            TwLog.e(javaClass, "Location loading failed: " + e.sqlState)
        }
    }

    /**
     * Keys keep first-seen type order: types 3, 5, 3 give keys 3 then 5, with two facts under 3.
     */
    private fun getCategorizedFacts(facts: List<Fact>): LinkedHashMap<Int, LinkedHashSet<Fact>> {
        val typeToFactMap = LinkedHashMap<Int, LinkedHashSet<Fact>>()

        for (fact in facts) {
            val currentType = fact.typeId
            typeToFactMap[currentType]?.let {
                it.add(fact)
            } ?: typeToFactMap.put(currentType, linkedSetOf(fact))
        }
        return typeToFactMap
    }

}
