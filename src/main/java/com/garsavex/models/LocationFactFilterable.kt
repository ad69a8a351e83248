/*
 * Defines an ORMLite table entity that links a location type, fact type, guide and optional
 * language, and adds a sequence order. Those four key columns form a unique combination. The fact
 * class is stored as a name string and read back as a FactClass value.
 */
package com.garsavex.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.garsavex.database.dao.LocationFactFilterableDao

@DatabaseTable(daoClass = LocationFactFilterableDao::class)
data class LocationFactFilterable(

        @DatabaseField(columnName = COLUMN_LOCATION_TYPE, uniqueCombo = true)
        var locationType: Int,
        @DatabaseField(columnName = COLUMN_FACT_TYPE, uniqueCombo = true)
        var factType: Int,
        @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
        var guideId: Int,
        /**
         * Optional language; null when the entry is not language specific.
         */
        @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
        var language: Language?,
        @DatabaseField(columnName = COLUMN_FACT_CLASS)
        private var factClassName: String,
        @DatabaseField(columnName = COLUMN_SEQ_ORDER)
        var seqOrder: Int

) {

    /**
     * This is the no-argument constructor ORMLite needs. It uses zeros, a null language, seqOrder
     * -1 and an empty fact class name, which reads as UNKNOWN.
     */
    constructor(): this(0, 0, 0, null, "", -1)

    val factClass: FactClass get() {
        // The stored name must exactly match an enum name, and any other name yields UNKNOWN.
        return FactClass.values().firstOrNull{ factClassName == it.name } ?: FactClass.UNKNOWN
    }

    companion object {
        const val COLUMN_LOCATION_TYPE = "locationTypeId"
        const val COLUMN_FACT_TYPE = "factTypeId"
        const val COLUMN_LANGUAGE = "language"
        const val COLUMN_GUIDE_ID = "guideId"
        const val COLUMN_FACT_CLASS = "factClass"
        const val COLUMN_SEQ_ORDER = "seqOrder"
    }
}
