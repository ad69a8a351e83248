package com.garsavex.migration

import com.garsavex.database.DatabaseHelper

import java.util.concurrent.Callable

/**
 * Copies the map entries and their guide mappings of one guide DB into the CORE DB. Entries and
 * mappings already present in the CORE DB are skipped. Returns the number of rows created.
 */
internal class MapEntriesMigrateCallable(
        private val coreHelper: DatabaseHelper,
        private val guideHelper: DatabaseHelper
) : Callable<Int> {

    override fun call(): Int {
        var created = 0

        val coreEntryDao = coreHelper.locationMapEntryDao
        for (entry in guideHelper.locationMapEntryDao.queryForAll()) {
            if (!coreEntryDao.idExists(entry.locationId)) {
                created += coreEntryDao.create(entry)
            }
        }

        val coreMappingDao = coreHelper.locationMapGuideMappingDao
        for (mapping in guideHelper.locationMapGuideMappingDao.queryForAll()) {
            val exists = coreMappingDao.queryBuilder().where()
                    .eq("locationId", mapping.locationId).and()
                    .eq("guideId", mapping.guideId)
                    .countOf() > 0
            if (!exists) {
                created += coreMappingDao.create(mapping)
            }
        }

        return created
    }

}
