/*
 * Fills the location-fact filterable table of every guide listed in the core database from a
 * bundled raw resource. The resource holds one SQL statement per line. The rows are then stamped
 * with that guide's id and language.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.R
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType

import java.io.InputStreamReader

class LocationFactFilterablePrefillHandler : MigrationManager.MigrationHandler {
    override fun migrate(context: Context, uiHandler: Handler) {
        // Reads the statements once and replays them for every guide.
        val statements = InputStreamReader(context.resources.openRawResource(R.raw.location_fact_filterable_prefill), Charsets.UTF_8).readLines()
        val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val guideLanguages = coreHelper.cloudGuideLanguageDao.queryForAll()
        for (guideLang in guideLanguages) {
            val guideHelper = DBHelperFactory.getHelper(guideLang.guideId, DatabaseType.GUIDES)
            val lfDao = guideHelper.locationFactFilterableDao
            // The inserts and the id/language update share one transaction when the helper
            // supports it, so a failing guide is not left half-filled.
            guideHelper.doInTransactionIfSupported {
                for (statement in statements) {
                    lfDao.executeRaw(statement)
                }
                lfDao.updateGuideIdAndLanguage(guideLang.guideId, guideLang.language)
            }
        }
    }
}
