/*
 * Splits the combined guide database into one shared core database plus per-guide location and
 * facility databases. Tables are copied through an SQLite ATTACH. migrate exports the CORE tables
 * once, then exports GUIDES and FACILITIES tables for each guide. Each export runs in its own
 * transaction on the target database. Core tables, and the rows of guide-scoped tables, are
 * deleted from the combined database as they are copied. If any step fails, the failure is logged
 * with the guide and database type in progress, and the combined database stays on disk.
 */
package com.garsavex.migration

import android.content.Context
import android.database.SQLException
import android.os.Handler

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.TimedLogger
import com.garsavex.helpers.TwLog
import com.garsavex.models.CloudGuideLanguage

import java.util.Locale

class GuideDbSplitMigrationHandler : MigrationManager.MigrationHandler {
    /**
     * Lists the tables copied into each target database type; every type passed to export must
     * have an entry here.
     */
    val DB_TYPE_TABLES = mapOf(
            DatabaseType.GUIDES to listOf(
                    "LocationReviews",
                    "LocationChapters",
                    "LocationFacts",
                    "FlatLocationHierarchy",
                    "CategoryLocationMapping",
                    "Location",
                    "LocationLanguage",
                    "GuideMetaData",
                    "LocationMedia",
                    "MapBoundaries",
                    "LocationType",
                    "LocationTypeGroup",
                    "LocationPath",
                    "LocationMapEntry",
                    "LocationMapGuideMapping"
            ),
            DatabaseType.FACILITIES to listOf(
                    "Facility",
                    "FacilityType",
                    "FacilityGroup"
            ),
            DatabaseType.CORE to listOf(
                    "Guide",
                    "GuideLanguage",
                    "PlaceList",
                    "PlaceListData",
                    "PlaceListItem",
                    "PlaceListItemData",
                    "PlaceListToPlaceListItem",
                    "ExchangeRates"
            )
    )

    override fun migrate(context: Context, uiHandler: Handler) {
        val helper = DBHelperFactory.getHelper(DatabaseType.GUIDES)
        // Sorts languages newest download first, but only when there is more than one row. groupBy
        // keeps this order, so the first language in each group is the guide's most recently
        // downloaded one.
        val latestLanguages = helper.cloudGuideLanguageDao.queryForAll().run {
            if (size > 1) {
                sortedByDescending { it.lastDownloadedGuide }
            } else {
                this
            }
        }
        val langsByGuide = latestLanguages.groupBy { it.guideId }

        // ok becomes true only when the loop finishes. currentGuide and currentDbType record the
        // step in progress so the catch blocks can name it, for example "Failed while splitting
        // FACILITIES DB for" plus the guide name.
        var ok = false
        var currentGuide: CloudGuideLanguage? = null
        var currentDbType: DatabaseType = DatabaseType.CORE
        val timedLogger = TimedLogger(javaClass).message("Splitting guides into separate DBs...")
        try {
            // Start by exporting listed db tables for the combined guide database
            export(null, helper.writableDatabase.path, DatabaseType.CORE)

            for ((_, langs) in langsByGuide) {
                // Get the most recently downloaded guide
                val guide = langs[0]
                currentGuide = guide

                // Export location specific data for the combined guide database
                currentDbType = DatabaseType.GUIDES
                export(guide, helper.writableDatabase.path, DatabaseType.GUIDES)

                // Export facility data for the combined guide database
                currentDbType = DatabaseType.FACILITIES
                export(guide, helper.writableDatabase.path, DatabaseType.FACILITIES)

                timedLogger.progress("Exported ${guide.name} entirely")
            }

            ok = true
        } catch (e: SQLException) {
            TwLog.e(javaClass, "Failed while splitting $currentDbType DB${currentGuide?.let { " for ${it.name}" } ?: ""}...")
            CrashLogger.getInstance().logException(e)
        } catch (e: java.sql.SQLException) {
            TwLog.e(javaClass, "Failed while splitting $currentDbType DB${currentGuide?.let { " for ${it.name}" } ?: ""}...")
            CrashLogger.getInstance().logException(e)
        }

        if (ok) {
            timedLogger.total("Split guides into separate DBs")
            // The combined DB is removed only when the split finished for every guide.
            helper.deleteDatabase()
        }
    }

    private fun export(guide: CloudGuideLanguage?, oldDbPath: String, toDbType: DatabaseType) {
        // Builds the label used in logs and errors, for example "GUIDES DB for" plus the guide
        // name, or "CORE DB..." when guide is null.
        val dbName = "$toDbType DB${guide?.let { " for ${it.name}" } ?: ""}..."
        // A null guide selects the shared database of that type; any other guide selects that
        // guide's own database.
        val newHelper: DatabaseHelper = if (guide != null) DBHelperFactory.getHelper(guide.guideId, toDbType) else DBHelperFactory.getHelper(toDbType)
        var err: Exception? = null
        val db = newHelper.writableDatabase

        val tablesToExport = DB_TYPE_TABLES[toDbType]!!
        val timedLogger = TimedLogger(javaClass).message("Exporting $dbName")
        try {
            // Attaching the combined database as importdb lets a single INSERT ... SELECT copy a
            // whole table between the two files.
            db.execSQL("ATTACH DATABASE '$oldDbPath' AS importdb;")
            db.execSQL("BEGIN;")
            for (table in tablesToExport) {
                // Reads at most one row, only to learn the column names. The lowercased check
                // decides whether the table is filtered by guideId.
                val cursor = db.rawQuery("SELECT * FROM importdb.$table LIMIT 1", emptyArray())
                cursor.moveToFirst()
                val columnNames = cursor.columnNames.map { it.lowercase(Locale.US) }
                val needsGuideWhere = columnNames.toSet().contains("guideid")
                cursor.close()

                timedLogger.message("Exporting $table...")
                // SELECT * inserts by column position, so the target table must have the same
                // columns in the same order. For a guide, a table with a guideId column gets only
                // that guide's rows; a table without one is copied whole into every guide's
                // database.
                db.execSQL("INSERT INTO $table SELECT * FROM importdb.$table${if (needsGuideWhere && guide != null) " WHERE guideId = ${guide.guideId}" else ""}")
                timedLogger.progress("Exported $table")

                // Only delete from the original DB when copying the CORE DB or when the table has a guideId column
                // (then only the rows of this guide).
                if (toDbType != DatabaseType.CORE && !needsGuideWhere) continue

                timedLogger.message("Deleting $table from old DB...")
                // For a guide-scoped table this removes only the rows just copied, so later guides
                // still find their own rows.
                db.execSQL("DELETE FROM importdb.$table${if (needsGuideWhere) " WHERE guideId = ${guide?.guideId}" else ""};")
                timedLogger.progress("Deleted $table from old DB")
            }
            db.execSQL("COMMIT;")
        } catch (e: SQLException) {
            err = e
        } finally {
            // ROLLBACK runs only after a failure; a failure before BEGIN makes it fail too, and
            // that second error is swallowed.
            try {
                if (err != null) {
                    db.execSQL("ROLLBACK;")
                }
            } catch (e: SQLException) {
                // The original error in err is rethrown below.
            }
            // DETACH always runs so importdb is not left attached. Its error is kept only when
            // nothing failed earlier.
            try {
                db.execSQL("DETACH DATABASE importdb;")
            } catch (e: SQLException) {
                if (err == null) err = e
            }
        }

        if (err != null) {
            // Wraps the error as java.sql.SQLException, which migrate catches in its second
            // handler.
            throw java.sql.SQLException("Could not export $dbName!", err)
        }

        timedLogger.total("Exported $dbName")
    }
}
