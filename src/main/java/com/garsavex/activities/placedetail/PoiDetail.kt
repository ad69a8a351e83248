/*
 * Holds everything the place-detail event carries for one location, with facts grouped by type id
 * in insertion order.
 */
package com.garsavex.activities.placedetail

import com.garsavex.models.Chapter
import com.garsavex.models.Fact
import com.garsavex.models.GuideLocation
import com.garsavex.models.Review
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Texts

/**
 * readMoreUrl is an empty string, not null, when the location has no such fact.
 */
data class PoiDetail(
        val guideLocation: GuideLocation,
        val texts: Texts?,
        val factTypeToFactsMap: LinkedHashMap<Int, LinkedHashSet<Fact>>,
        val reviews: List<Review>,
        val wikiChapter: Chapter?,
        val readMoreUrl: String,
        val guideToursChapter: ServerSideChapter?,
        val overlayColors: List<Int>
)
