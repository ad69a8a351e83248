package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType

/**
 * Runs [TripPlannerDataMigrateCallable] on the CORE DB, which holds the place lists, in one
 * transaction where supported.
 */
class TripPlannerDataMigrationHandler : MigrationManager.MigrationHandler {

    override fun migrate(context: Context, uiHandler: Handler) {
        val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        coreHelper.doInTransactionIfSupported(TripPlannerDataMigrateCallable(coreHelper))
    }

}
