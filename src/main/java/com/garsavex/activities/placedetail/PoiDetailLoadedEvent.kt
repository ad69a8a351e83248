package com.garsavex.activities.placedetail

/**
 * Posted by LoadPoiDetailAsync once the details of a place are read from the guide database.
 */
class PoiDetailLoadedEvent(@JvmField val poiDetail: PoiDetail)
