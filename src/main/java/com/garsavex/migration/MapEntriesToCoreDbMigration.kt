/*
 * Moves map entries from each guide database into the core database. Guide ids come from the
 * distinct ids in the core cloud guide language table, and each guide's entries are migrated by a
 * callable run in a core transaction where supported.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog

class MapEntriesToCoreDbMigration :
        MigrationManager.MigrationHandler {

    override fun migrate(context: Context, uiHandler: Handler) {
        val coreDbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val cloudGuideLanguageDao = coreDbHelper.cloudGuideLanguageDao
        val guideIds = cloudGuideLanguageDao.distinctGuideIds
        for (guideId in guideIds) {
            try {
                val guideDbHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
                coreDbHelper.doInTransactionIfSupported(MapEntriesMigrateCallable(coreDbHelper, guideDbHelper))
            } catch (e: Exception) {
                // Failures are logged per guide, so one broken guide does not stop the others.
                TwLog.e(javaClass, "Could not migrate map entries from guideId $guideId!", e)
            }

        }
    }

}
