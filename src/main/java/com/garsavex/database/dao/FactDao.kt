/*
 * Reads and updates location facts through ORMLite, matching rows on guide, trip, language,
 * location and fact type. The single-location lookups and the update bind their inputs into shared
 * SelectArg fields. Each builds its prepared statement once, on first call, and then reuses it, so
 * every call must set all its arguments before running it. The multi-location and type-list
 * lookups build a fresh query on each call, and getDistinctFacts assembles raw SQL that joins
 * facts to locations and their paths.
 */
package com.garsavex.database.dao

import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.PreparedUpdate
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig
import com.garsavex.helpers.CollectionUtils
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.Language
import com.garsavex.models.Location
import java.sql.SQLException

class FactDao : TwBaseDao<Fact, Void> {
    /**
     * Each prepared statement stays null until its method first runs, then is kept for the life of
     * this DAO.
     */
    private var mFactValueExistsQuery: PreparedQuery<Fact>? = null
    private var mExtractFactValueQuery: PreparedQuery<Fact>? = null
    private var mQueryFactValuesOrderedByValue: PreparedQuery<Fact>? = null
    private var mQueryFactValuesOrdered: PreparedQuery<Fact>? = null
    private var mUpdateFactValueByType: PreparedUpdate<Fact>? = null
    /**
     * Argument holders shared by every cached statement; a statement reads their current values
     * when it executes, so setting them before or after preparing both work.
     */
    private val mFactValueArg = SelectArg()
    private val mFactTypeIdArg = SelectArg()
    private val mLocationIdArg = SelectArg()
    private val mGuideIdArg = SelectArg()
    private val mLanguageArg = SelectArg()
    private val mTripIdArg = SelectArg()

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<Fact>) : super(connectionSource, dataClass)

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<Fact>) : super(connectionSource,
        tableConfig)

    /**
     * Only facts with tripId 0 count, because the trip is a literal in the query rather than an
     * argument; limit 1 and the single selected column keep the check to at most one small row.
     */
    @Throws(SQLException::class)
    fun factExists(locationId: Int, guideId: Int, language: Language, factTypeId: Int): Boolean {
        mGuideIdArg.setValue(guideId)
        mLocationIdArg.setValue(locationId)
        mFactTypeIdArg.setValue(factTypeId)
        mLanguageArg.setValue(language)

        if (mFactValueExistsQuery == null) {
            mFactValueExistsQuery = queryBuilder()
                .limit(1L)
                .selectColumns("guideId")
                .where().eq("guideId", mGuideIdArg).and()
                .eq("tripId", 0).and()
                .eq("language", mLanguageArg).and()
                .eq("locationId", mLocationIdArg).and()
                .eq("typeId", mFactTypeIdArg)
                .prepare()
        }

        return query(mFactValueExistsQuery!!).isNotEmpty()
    }

    /**
     * Matches on the location's own trip id, unlike factExists, and returns the first matching row
     * or null when none match.
     */
    @Throws(SQLException::class)
    fun findFact(location: Location, language: Language, type: FactType): Fact? {
        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mFactTypeIdArg.setValue(type.id)
        mLanguageArg.setValue(language)

        if (mExtractFactValueQuery == null) {
            mExtractFactValueQuery = queryBuilder()
                .where().eq("guideId", mGuideIdArg).and()
                .eq("tripId", mTripIdArg).and()
                .eq("language", mLanguageArg).and()
                .eq("locationId", mLocationIdArg).and()
                .eq("typeId", mFactTypeIdArg)
                .prepare()
        }

        return queryForFirst(mExtractFactValueQuery!!)
    }

    /**
     * Built anew each call because the IN list follows the types list; values go into the query
     * directly, so the shared argument holders are untouched.
     */
    @Throws(SQLException::class)
    fun findFacts(location: Location, language: Language, types: List<Int>): List<Fact> {
        return queryBuilder()
            .where().eq("locationId", location.locationId).and()
            .eq("guideId", location.guideId).and()
            .eq("tripId", location.tripId).and()
            .eq("language", language).and()
            .`in`("typeId", types)
            .query()
    }

    /**
     * Restricted to trip 0 and to the given guideId, ignoring each location's own guide and trip;
     * rows for all locations come back in one query and are then grouped by locationId.
     */
    @Throws(SQLException::class)
    fun findFacts(locations: List<Location>, guideId: Int, language: Language, types: List<Int>):
            Map<Int, List<Fact>> {
        val locationIds = ArrayList<Int>(locations.size)
        locations.forEach { locationIds.add(it.locationId) }

        return CollectionUtils.groupBy(
            queryBuilder()
                .where().`in`("locationId", locationIds).and()
                .eq("guideId", guideId).and()
                .eq("tripId", 0).and()
                .eq("language", language).and()
                .`in`("typeId", types)
                .query()
        ) { it.locationId }
    }

    /**
     * Unlike findFact, returns every matching row rather than the first, sorted ascending on the
     * value column.
     */
    @Throws(SQLException::class)
    fun getFactsOrderedByValue(location: Location, language: Language, type: FactType): List<Fact> {
        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mFactTypeIdArg.setValue(type.id)
        mLanguageArg.setValue(language)

        if (mQueryFactValuesOrderedByValue == null) {
            mQueryFactValuesOrderedByValue = queryBuilder()
                .orderBy("value", true)
                .where().eq("guideId", mGuideIdArg).and()
                .eq("tripId", mTripIdArg).and()
                .eq("language", mLanguageArg).and()
                .eq("locationId", mLocationIdArg).and()
                .eq("typeId", mFactTypeIdArg)
                .prepare()
        }

        return query(mQueryFactValuesOrderedByValue!!)
    }

    /**
     * Returns facts of every type for the location, sorted by seqOrder; the fact type holder is
     * not used by this query.
     */
    @Throws(SQLException::class)
    fun getFactsOrdered(location: Location, language: Language): List<Fact> {
        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mLanguageArg.setValue(language)

        if (mQueryFactValuesOrdered == null) {
            mQueryFactValuesOrdered = queryBuilder()
                .orderBy("seqOrder", true)
                .where().eq("locationId", mLocationIdArg).and()
                .eq("guideId", mGuideIdArg).and()
                .eq("tripId", mTripIdArg).and()
                .eq("language", mLanguageArg)
                .prepare()
        }

        return query(mQueryFactValuesOrdered!!)
    }

    /**
     * Changes only existing rows and returns how many were updated, so 0 means no fact matched and
     * nothing was inserted; a null value writes null into the column.
     */
    @Throws(SQLException::class)
    fun updateFactValue(location: Location, language: Language, value: String?, type: FactType): Int {
        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mFactTypeIdArg.setValue(type.id)
        mLanguageArg.setValue(language)
        mFactValueArg.setValue(value)

        if (mUpdateFactValueByType == null) {
            val updateBuilder = updateBuilder()
            updateBuilder.where().eq("guideId", mGuideIdArg).and()
                .eq("tripId", mTripIdArg).and()
                .eq("language", mLanguageArg).and()
                .eq("locationId", mLocationIdArg).and()
                .eq("typeId", mFactTypeIdArg)
            // The new value is bound through an argument holder too, so the one cached statement
            // serves every value.
            updateBuilder.updateColumnValue("value", mFactValueArg)
            mUpdateFactValueByType = updateBuilder.prepare()
        }
        return update(mUpdateFactValueByType!!)
    }

    /**
     * Guide id, language and type ids are written straight into the SQL text; only the path values
     * are bound as arguments. Because factTypes has a default but locationTypes does not, callers
     * relying on that default must pass locationTypes by name.
     */
    @Throws(SQLException::class)
    fun getDistinctFacts(guideId: Int,
        language: Language,
        path: String,
        descendPath: Boolean,
        factTypes: Collection<Int> = emptyList(),
        locationTypes: Collection<Int>): List<Fact> {

        val args = mutableListOf<String>()
        val sql = StringBuilder()
        sql.append("SELECT lf.*\n")
        sql.append("FROM LocationFacts lf\n")
        sql.append("JOIN Location l\n")
        sql.append("ON lf.locationId = l.locationId\n")
        sql.append("AND lf.guideId = $guideId\n")
        sql.append("AND lf.language = '$language'\n")
        // An empty factTypes adds no type filter, so facts of all types qualify.
        sql.append(if (factTypes.isNotEmpty())
            "AND lf.typeId IN (${factTypes.joinToString(separator = ",")})\n"
        else
            ""
        )
        // The guide root takes every location; otherwise match the exact path or, when descending, all sub-paths
        sql.append(when {
            "/$guideId/" == path -> "WHERE l.guideId =\n$guideId\n"
            !descendPath -> {
                args.add(path)
                "WHERE l.locationId IN( \n" +
                        "SELECT lp.locationId FROM LocationPath lp\n" +
                        "WHERE lp.guideId = $guideId\n" +
                        "AND lp.path = ?)\n" +
                        "AND l.guideId =\n$guideId\n"
            }
            else -> {
                // For path /3/12/ the range runs from /3/12/ to /3/12/: and since ':' sorts just
                // after the digits, a sub-path such as /3/12/40/ falls inside it while a sibling
                // such as /3/13/ does not.
                args.add(path)
                args.add("$path:")
                "JOIN LocationPath lp\n" +
                        "ON l.guideId =\n$guideId\n" +
                        "AND l.locationId = lp.locationId\n" +
                        "AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n" +
                        "WHERE l.guideId =\n$guideId\n"
            }
        })
        // The location whose id equals the guide id is left out of every result.
        sql.append("AND l.locationId <> $guideId\n")
        sql.append("AND l.categorySubId IN (${locationTypes.joinToString(separator = ",")})\n")
        // Grouping on value and type keeps one row per distinct value of each fact type; the
        // remaining columns come from one of the rows in that group.
        sql.append("GROUP BY lf.value, lf.typeId\n")
        sql.append("ORDER BY lf.value ASC;")

        // The bound args follow the order of the ? placeholders: the path, then, in the descending
        // case, the path with ':' appended.
        return queryRaw(sql.toString(), rawRowMapper, *args.toTypedArray()).results
    }
}
