package com.garsavex.database.dao;

import android.location.Location;
import android.os.Build;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.filtering.FactFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceSortCriterion;
import com.garsavex.helpers.filtering.PriceRangeFactFilterOption;
import com.garsavex.helpers.filtering.TextFactFilterOption;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom extensions for interacting with GuideLocation data from a database.
 */
public class GuideLocationDao extends TwBaseDao<GuideLocation, Void> {
    /**
     * Every method overwrites these shared holders before running its query. The lazily prepared
     * queries read the holders' current values when they execute, so each call must set every
     * argument its query uses.
     */
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mLanguageArg = new SelectArg();
    private final SelectArg mLocationIdArg = new SelectArg();

    private PreparedQuery<GuideLocation> mQueryLocationsWithImageByGuideId;
    private PreparedQuery<GuideLocation> mQueryLocationWithId;

    public GuideLocationDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, GuideLocation.class);
    }

    public GuideLocationDao(ConnectionSource connectionSource, DatabaseTableConfig<GuideLocation> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Counts this guide's rows in the given language that have hasImage set to true.
     */
    public long getNumberOfLocationsWithImage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        // The query is built once, on first use, and bound to the SelectArg holders. Later calls
        // only change the holder values.
        if (mQueryLocationsWithImageByGuideId == null) {
            mQueryLocationsWithImageByGuideId = queryBuilder()
                    .setCountOf(true)
                    .selectColumns("guideId", "language", "hasImage")
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("hasImage", true)
                    .prepare();
        }

        return countOf(mQueryLocationsWithImageByGuideId);
    }

    /**
     * Passing the root path "/<guideId>/" skips the LocationPath join. An empty filter string adds
     * no text filter, and a null location with offset 0 adds neither a distance column nor an
     * OFFSET clause. A maxLocationCount of 0 adds no LIMIT.
     */
    public List<GuideLocation> getRankedGuideLocationsForTypes(
            Guide guide, Set<LocationTypeFilterOption> locationTypeFilterOptions,
            boolean poisOnly, long maxLocationCount, BoundingBox boundingBox) throws SQLException {
        return getFilteredAndOrderedLocations(
                guide,
                null,
                PlaceSortCriterion.POPULARITY,
                false,
                locationTypeFilterOptions,
                '/' + String.valueOf(guide.getGuideId()) + '/',
                false,
                "",
                poisOnly,
                maxLocationCount,
                0,
                boundingBox);
    }

    /**
     * Gets all guide locations for locationIds that belong to typeIds for a guide
     *
     * @param guide the guide
     * @param locationIds the list of location ids
     * @param locationTypeIds the list of location type ids
     * @param maxLocationCount the maximum number of locations
     * @param boundingBox the bounding box
     * @return the list of guide locations matched
     */
    public List<GuideLocation> getGuideLocationsForIds(
            Guide guide, Collection<Integer> locationIds, Collection<Integer> locationTypeIds,
            long maxLocationCount, BoundingBox boundingBox) throws SQLException {
        // Grouping by locationId returns one row per location. The limit applies after grouping.
        QueryBuilder<GuideLocation, Void> builder = queryBuilder()
                .groupBy("locationId")
                .limit(maxLocationCount);

        Where<GuideLocation, Void> where = builder.where()
                .in("locationId", locationIds)
                .and()
                .in("categorySubId", locationTypeIds)
                .and()
                .eq("guideId", guide.getLocationId())
                .and()
                .eq("language", guide.getLanguage());

        // Both BETWEEN ranges are inclusive, so locations exactly on the box edge are included.
        if (boundingBox != null) {
            where.and()
                    .between("latitude", boundingBox.getMinimumLatitude(),
                            boundingBox.getMaximumLatitude())
                    .and()
                    .between("longitude", boundingBox.getMinimumLongitude(),
                            boundingBox.getMaximumLongitude());
        }

        return builder.query();
    }

    /**
     * Get a GuideLocation with id.
     *
     * @param guide The Guide the GuideLocation belongs to
     * @param locationId The id of the GuideLocation
     * @return The GuideLocation
     * @throws java.sql.SQLException
     */
    public GuideLocation getGuideLocationWithId(Guide guide, int locationId) throws SQLException {
        return getGuideLocationWithId(locationId, guide.getGuideId(), guide.getLanguage());
    }

    /**
     * Get a GuideLocation with id.
     *
     * @param locationId The id of the GuideLocation
     * @param guideId The id of the guide the GuideLocation belongs to
     * @param language The language of the guide
     * @return The GuideLocation
     * @throws java.sql.SQLException
     */
    public GuideLocation getGuideLocationWithId(int locationId, int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        mLocationIdArg.setValue(locationId);

        // Prepared on first use. The three holders are set above, before it runs.
        if (mQueryLocationWithId == null) {
            mQueryLocationWithId = queryBuilder()
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("locationId", mLocationIdArg)
                    .prepare();
        }

        // Returns null when no row matches guide, language and id.
        return queryForFirst(mQueryLocationWithId);
    }

    /**
     * Ranks locations by score divided by their coordinate distance to the given location. A
     * location matches when its name, or on API 21+ one of its other-name, native-name or address
     * facts, contains filterString.
     */
    public List<GuideLocation> getFilteredRankedGuideLocationsByDistance(Guide guide, Location location, String filterString, long limit) throws SQLException {
        int guideId = guide.getGuideId();
        Language language = guide.getLanguage();

        List<Integer> filterTextFactTypes = new ArrayList<>();

        // The '%' wrappers make LIKE a substring match. SQLite's LIKE ignores case for ASCII
        // letters.
        String lowercaseFilterString = '%' + filterString + '%';

        // The distance is the sum of the absolute latitude and longitude differences in degrees.
        // For a reference of (48.0, 11.0), a row at (48.5, 11.25) with score 3 gets 3 / 0.75 = 4.
        // A row at exactly the reference point divides by zero, which SQLite evaluates to NULL.
        String scoreExpression = "l.score / (abs(" + location.getLatitude() + " - latitude) + abs(" + location.getLongitude() + " - longitude)) as scoreByDistance";

        List<String> whereArgs = new ArrayList<>();

        // build query manually because the score is weighted by the distance to the given location
        String query = "SELECT l.*, ll.name as name, "
                + "ll.categorySubName as categorySubName, "
                + "ll.language as language, "
                + scoreExpression + " ";
        // join Location and LocationLanguage
        query += "FROM Location l ";
        // The inner join keeps only locations that have a translation for this guide and language.
        query += "JOIN LocationLanguage ll "
                + "ON ll.locationId = l.locationId "
                + "AND ll.guideId = " + guideId + " "
                + "AND ll.language = '" + language + "' ";

        // other names, native name and address facts are only searched on API level 21 and above
        if (Build.VERSION.SDK_INT > 20) {
            // The facts below are LEFT JOINed so that locations without them can still match by
            // name. Several matching fact rows per location are collapsed later by the GROUP BY.
            filterTextFactTypes.add(FactType.OTHER_NAMES.id);
            filterTextFactTypes.add(FactType.NATIVE_NAME.id);
            filterTextFactTypes.add(FactType.ADDRESS.id);
        }

        // join facts table if needed
        if (!filterTextFactTypes.isEmpty()) {
            // join LocationFacts
            query += "LEFT JOIN LocationFacts lf "
                    + "ON lf.locationId = l.locationId "
                    + "AND lf.guideId = " + guideId + " "
                    + "AND lf.language = '" + language + "' "
                    + "AND lf.typeId IN (" + StringUtils.join(filterTextFactTypes, ',') + ") ";
        }

        // Ids strictly between 0 and 1000000000 are kept here, the same range the poisOnly flag
        // selects in getFilteredAndOrderedLocations.
        query += "WHERE ";
        // select all guideLocations where guideId and language match
        query += "l.guideId = " + guide.getGuideId() + " "
                + "AND ll.language = '" + language + "' "
                + "AND l.locationId > 0 "
                + "AND l.locationId < " + 1000000000 + " ";
        // handle consumer filter
        query += "AND (name LIKE ? ";
        // if present, filter with string in filterTextFactTypes
        whereArgs.add(lowercaseFilterString);
        // This second placeholder appears only when facts are joined, so whereArgs gets a second
        // copy of the pattern in the same order.
        if (!filterTextFactTypes.isEmpty()) {
            query += "OR lf.value LIKE ? ";
            whereArgs.add(lowercaseFilterString);
        }
        query += ") ";

        // group results by locationId to avoid duplicates
        query += "GROUP BY l.locationId ";

        // In SQLite, NULL sorts below every value, so rows with a NULL scoreByDistance come last
        // in DESC order.
        query += "ORDER BY scoreByDistance DESC " + "LIMIT " + limit + ";";

        // The whereArgs entries are bound to the '?' placeholders in the order they were added.
        return (queryRaw(query, getRawRowMapper(), CollectionUtils.toArray(whereArgs, String.class))).getResults();
    }

    /**
     * Same query without a bounding box restriction.
     */
    public List<GuideLocation> getFilteredAndOrderedLocations(
            Guide guide, Location location, PlaceSortCriterion sortCriterion,
            boolean ascending, Set<LocationTypeFilterOption> locationTypeFilterOptions,
            String path, boolean descendPath, String filterString, boolean poisOnly,
            long limit, long offset) throws SQLException {
        return getFilteredAndOrderedLocations(guide, location, sortCriterion,
                ascending, locationTypeFilterOptions, path, descendPath, filterString,
                poisOnly, limit, offset, null);
    }

    /**
     * Get ordered and filtered locations for guide
     *
     * @param guide                   the guide
     * @param location                the reference location for sorting by distance
     * @param sortCriterion           the sort criterion (DISTANCE, POPULARITY, ALPHABET)
     * @param ascending               if sort ascending (true) or descending (false)
     * @param locationTypeFilterOptions     the location type filter options
     * @param path                    the location path
     * @param descendPath             if all descendants of the path are included (true) or only the path itself (false)
     * @param filterString            the filter String
     * @param poisOnly                if only locations with ids in the POI range are included
     * @param limit                   the limit
     * @param offset                  the offset
     * @param boundingBox             the rectangular box to filter locations within
     * @return the list of matched locations
     * @throws java.sql.SQLException
     */
    public List<GuideLocation> getFilteredAndOrderedLocations(
            Guide guide, Location location, PlaceSortCriterion sortCriterion,
            boolean ascending, Set<LocationTypeFilterOption> locationTypeFilterOptions,
            String path, boolean descendPath, String filterString, boolean poisOnly,
            long limit, long offset, BoundingBox boundingBox) throws SQLException {
        // whereArgs must follow the textual order of the '?' placeholders. Path arguments appear
        // in the join clauses, then the name/fact filter, then the text fact values. The path must
        // not be null, because it is compared with equals below.
        int guideId = guide.getGuideId();
        Language language = guide.getLanguage();

        StringBuilder query = new StringBuilder();

        List<Integer> requiredFactTypeIds = new ArrayList<>();
        List<Integer> filterTextFactTypes = new ArrayList<>();
        Set<Integer> locationFilterFactTypes = new HashSet<>();

        // This collects each distinct fact type used by any filter option. The Set ensures each
        // gets exactly one aliased join, so no alias is declared twice.
        for (LocationTypeFilterOption locationTypeFilterOption : locationTypeFilterOptions) {
            locationFilterFactTypes.addAll(CollectionUtils.map(locationTypeFilterOption.factTypeToOptions,
                    new Mapper<FactFilterOption, Integer>() {
                        @Override
                        public Integer apply(FactFilterOption input) {
                            return input.getFactType() ;
                        }
                    }));
        }

        FactType sortCriterionFactType = sortCriterion.factType;

        // The pattern is built even for a null or empty filterString, but it is only bound when
        // hasFilterString is true.
        boolean hasFilterString = filterString != null && !filterString.isEmpty();
        String lowercaseFilterString = '%' + filterString + '%';

        // Positional arguments, in the same order as their '?' placeholders appear in the query
        // text.
        List<String> whereArgs = new ArrayList<>();

        query.append("SELECT l.*,\n");
        // get the corresponding name and category sub name (translation) from LocationLanguage
        query.append("ll.");
        query.append("name");
        query.append(" as name,\n");
        query.append("ll.");
        query.append("categorySubName");
        query.append(" as categorySubName,\n");
        // get the corresponding language (translation) from LocationLanguage
        query.append("'");
        query.append(language);
        query.append("' as language\n");

        // if sortCriterion requires the facts, add the fact type to fact type query list
        if (sortCriterionFactType != FactType.UNKNOWN) {
            // The sort criterion's fact type shares the lf join with the text-search fact types.
            requiredFactTypeIds.add(sortCriterionFactType.id);
        }

        // Manhattan distance in degrees. For a reference of (48.0, 11.0), a row at (47.9, 11.3)
        // gives 0.1 + 0.3 = 0.4.
        if (sortCriterion == PlaceSortCriterion.DISTANCE && location != null) {
            query.append(",abs(");
            query.append(location.getLatitude());
            query.append(" - latitude) + abs(");
            query.append(location.getLongitude());
            query.append(" - longitude) as distance\n");
        }

        // other names and native name facts are only searched on API level 21 and above
        if (hasFilterString && Build.VERSION.SDK_INT > 20) {
            filterTextFactTypes.add(FactType.OTHER_NAMES.id);
            filterTextFactTypes.add(FactType.NATIVE_NAME.id);
            requiredFactTypeIds.addAll(filterTextFactTypes);
        }

        query.append("FROM Location l\n");
        // join language info from LocationLanguage
        query.append("JOIN LocationLanguage ll\n");
        query.append("ON ll.locationId = l.locationId\n");
        query.append("AND ll.guideId = ");
        query.append(guideId);
        query.append("\n");
        query.append("AND ll.language = '");
        query.append(language);
        query.append("'\n");
        // if we need to look inside a different location's list - we join the location path for that location
        if (!path.equals("/" + guideId + "/")) {
            // Reached only when path is not the guide root "/<guideId>/". The root path applies no
            // path restriction.
            if (descendPath) {
                query.append("JOIN LocationPath lp\n");
                query.append("ON l.locationId = lp.locationId\n");
                query.append("AND l.guideId = ");
                query.append(guideId);
                query.append("\n");
                // Example: path "/12/34/" matches "/12/34/" and "/12/34/567/", because the digits
                // and '/' all sort below ':'.
                query.append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
                // descendant paths start with path and sort before path followed by ':'
                whereArgs.add(path);
                whereArgs.add(path + ":");
            } else {
                // This condition extends the ON clause of the inner LocationLanguage join, so it
                // filters rows just as a WHERE condition would.
                query.append("AND l.locationId IN (");
                query.append("SELECT locationId\n");
                query.append("FROM LocationPath\n");
                query.append("WHERE guideId = ");
                query.append(guideId);
                query.append(" AND path = ?)\n");
                whereArgs.add(path);
            }
        }

        // join facts table if needed
        if (!requiredFactTypeIds.isEmpty()) {
            // join LocationFacts
            query.append("LEFT JOIN LocationFacts lf\n");
            // LEFT JOIN keeps locations without these facts. Multiple fact rows per location
            // multiply result rows until the GROUP BY.
            query.append("ON lf.locationId = l.locationId\n");
            query.append("AND lf.guideId = ").append(guideId).append("\n");
            query.append("AND lf.language = '").append(language).append("'\n");
            query.append("AND lf.typeId IN (").append(StringUtils.join(requiredFactTypeIds, ',')).append(")\n");
        }

        if (!locationFilterFactTypes.isEmpty()) {
            // Each fact type gets its own alias, for example typeId 7 becomes lf7. That way a
            // filter can test one specific fact's value.
            for (int typeId : locationFilterFactTypes) {
                query.append("LEFT JOIN LocationFacts lf").append(typeId).append("\n");
                query.append("ON lf").append(typeId).append(".locationId = l.locationId\n");
                query.append("AND lf").append(typeId).append(".guideId = ").append(guideId).append("\n");
                query.append("AND lf").append(typeId).append(".language = '").append(language).append("'\n");
                query.append("AND lf").append(typeId).append(".typeId = ").append(typeId).append("\n");
            }
        }

        query.append("WHERE l.guideId =\n");
        query.append(guideId);
        query.append("\n");
        // filter out parent location standing ontop of the entire guide (id equals guide id)
        query.append("AND l.locationId <> ");
        query.append(guideId);
        query.append("\n");

        if (poisOnly) {
            // Ids strictly between 0 and 1000000000 are the range poisOnly keeps.
            query.append("AND l.locationId > 0");
            query.append("\n");
            query.append("AND l.locationId < ");
            query.append(1000000000);
            query.append("\n");
        }

        // handle consumer filter
        if (filterString != null && !filterString.isEmpty()) {
            query.append("AND (ll.");
            query.append("name");
            query.append(" LIKE ?\n");
            // Only the name filter is bound here. The fact placeholder below adds a second copy of
            // the same pattern.
            whereArgs.add(lowercaseFilterString);
            // if present, filter with string in filterTextFactTypes
            if (!filterTextFactTypes.isEmpty()) {
                // lf may also hold rows of the sort criterion's fact type. Restricting typeId
                // keeps those rows from counting as text matches.
                query.append("OR (lf.typeId IN (").append(StringUtils.join(filterTextFactTypes, ','))
                        .append(") AND lf.value LIKE ?)\n");
                whereArgs.add(lowercaseFilterString);
            }
            query.append(")\n");
        }

        if (!locationTypeFilterOptions.isEmpty()) {
            // Produces (categorySubId = A AND (fact1 AND fact2)) OR (categorySubId = B) and so on.
            // The options are ORed, and each option's fact filters are ANDed.
            query.append("AND (\n");
            boolean addOrOuter = false;

            for (LocationTypeFilterOption locationTypeFilterOption : locationTypeFilterOptions) {
                if (addOrOuter) {
                    query.append("\nOR ");
                } else {
                    addOrOuter = true;
                }

                query.append("(");

                query.append("l.").append("categorySubId");
                query.append(" = ").append(locationTypeFilterOption.locationTypeId);

                // An option without fact filters matches on its location type alone.
                if (locationTypeFilterOption.factTypeToOptions.isEmpty()) {
                    query.append(")");
                    continue;
                } else {
                    query.append(" AND ");
                }

                query.append("(\n");
                // 'outer' AND-loop over all fact values (this is strict: all fact filters are required)
                boolean addOr = false;
                for (final FactFilterOption factFilterOption : locationTypeFilterOption.factTypeToOptions) {
                    if (addOr) {
                        query.append("\nAND ");
                    } else {
                        addOr = true;
                    }

                    if (factFilterOption instanceof TextFactFilterOption) {
                        TextFactFilterOption textFilter = (TextFactFilterOption) factFilterOption;
                        // The placeholders are bound in the order of getValues(). An empty value
                        // list yields "IN()", which SQLite accepts and which never matches.
                        query.append("(lf").append(factFilterOption.getFactType()).append(".value IN(");
                        // inner OR-loop over all fact options (values) that are a match
                        query.append(StringUtils.join(Collections.nCopies(textFilter.getValues().size(), "?"), ','));
                        query.append("))");

                        whereArgs.addAll(textFilter.getValues());
                    } else if (factFilterOption instanceof PriceRangeFactFilterOption) {
                        PriceRangeFactFilterOption priceFilter = (PriceRangeFactFilterOption) factFilterOption;
                        // The bounds are inclusive integer eurocents. For example, 500 to 1500
                        // selects values from 5.00 through 15.00 inclusive.
                        query.append("(CAST(lf")
                                .append(factFilterOption.getFactType())
                                .append(".value AS INTEGER) BETWEEN ")
                                .append(priceFilter.getMinEurocents())
                                .append(" AND ")
                                .append(priceFilter.getMaxEurocents())
                                .append(")");
                    }

                }
                // Closes the fact group and then the option's outer parenthesis.
                query.append("\n)\n)\n");
            }
            query.append(")\n");
        }

        if (!locationTypeFilterOptions.isEmpty()) {
            // Repeats the type restriction as a flat IN list over the same location type ids.
            query.append("AND l.");
            query.append("categorySubId");
            query.append(" IN (")
                    .append(StringUtils.join(CollectionUtils.map(locationTypeFilterOptions,
                            new Mapper<LocationTypeFilterOption, Integer>() {
                                @Override
                                public Integer apply(LocationTypeFilterOption input) {
                                    return input.locationTypeId;
                                }
                            }), ",")).append(")\n");
        }

        // Both BETWEEN ranges include the box edges.
        if (boundingBox != null) {
            query.append("AND l.");
            query.append("latitude");
            query.append(" BETWEEN ")
                    .append(boundingBox.getMinimumLatitude())
                    .append(" AND ")
                    .append(boundingBox.getMaximumLatitude())
                    .append("\n");
            query.append("AND l.");
            query.append("longitude");
            query.append(" BETWEEN ")
                    .append(boundingBox.getMinimumLongitude())
                    .append(" AND ")
                    .append(boundingBox.getMaximumLongitude())
                    .append("\n");
        }

        // group results by locationId to avoid duplicates
        query.append("GROUP BY l.");
        query.append("locationId");
        query.append("\n");

        query.append("ORDER BY ");

        switch (sortCriterion) {
            case POPULARITY:
                query.append("l.");
                query.append("score");
                query.append(" ");
                break;
            case DISTANCE:
                query.append("distance");
                query.append(" ");
                break;
            case ALPHABET:
                query.append("ll.");
                query.append("name");
                // Sorts names case-insensitively, so "amsterdam" and "Amsterdam" are adjacent.
                query.append(" COLLATE NOCASE ");
                break;
            default:
                break;
        }

        query.append(ascending ? "ASC\n" : "DESC\n");

        // A limit of 0 means no LIMIT clause, and an offset of 0 means no OFFSET clause.
        if (limit != 0) {
            query.append("LIMIT ").append(limit).append("\n");
        }
        if (offset != 0) {
            query.append("OFFSET ").append(offset);
        }
        query.append(";");


        return (queryRaw(query.toString(), getRawRowMapper(), CollectionUtils.toArray(whereArgs, String.class))).getResults();
    }

    /**
     * Get the location count for a location path
     * @param path  The location path
     * @param descendPath  If all descendants of the path are counted (true) or only the path itself (false)
     * @param locationTypeIds The types of the locations to be counted
     * @param guideId ID of the guide to count for
     * @param language Language of the guide to count for
     * @return The number of locations as a long
     * @throws java.sql.SQLException
     */
    public long getPathAndTypeLocationCount(String path, boolean descendPath,
                                            List<Integer> locationTypeIds, int guideId, Language language) throws SQLException {
        // Counts distinct locations of the guide in the given language, optionally restricted by
        // path and type. The guide's own location is excluded.
        StringBuilder query = new StringBuilder();
        List<String> queryArgs = new ArrayList<>();

        // DISTINCT is needed because the path join can return several rows for one location.
        query.append("SELECT COUNT(distinct l.locationId)\n");
        query.append("FROM Location l\n");
        // join language info from LocationLanguage
        query.append("JOIN LocationLanguage ll\n");
        query.append("ON ll.locationId = l.locationId\n");
        query.append("AND ll.guideId = ");
        query.append(guideId);
        query.append("\n");
        query.append("AND ll.language = '");
        query.append(language);
        query.append("'\n");
        // if we need to look inside a different location's list - we join the location path for that location
        if (!path.equals("/" + guideId + '/')) {
            if (descendPath) {
                query.append("JOIN LocationPath lp\n");
                query.append("ON l.locationId = lp.locationId\n");
                query.append("AND l.guideId = ");
                query.append(guideId);
                query.append("\n");
                query.append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
                // descendant paths start with path and sort before path followed by ':'
                queryArgs.add(path);
                queryArgs.add(path + ":");
            } else {
                query.append("AND l.locationId IN (");
                query.append("SELECT locationId\n");
                query.append("FROM LocationPath\n");
                query.append("WHERE guideId = ");
                query.append(guideId);
                query.append(" AND path = ?)\n");
                queryArgs.add(path);
            }
        }

        query.append("WHERE l.guideId =\n");
        query.append(guideId);
        query.append("\n");
        query.append("AND l.locationId <> ");
        query.append(guideId);
        query.append("\n");

        // An empty type list applies no type restriction, so all types are counted.
        if (!locationTypeIds.isEmpty()) {
            query.append("AND l.categorySubId IN (");
            query.append(StringUtils.join(locationTypeIds, ","));
            query.append(")\n");
        }
        query.append(";");

        return queryRawValue(query.toString(), CollectionUtils.toArray(queryArgs, String.class));
    }

    /**
     * Get all locations that have any ID in locationIds
     * @param guideId  the guide id
     * @param language the selected language
     * @param locationIds List of location IDs
     * @return The locations belong to the location IDs
     * @throws java.sql.SQLException
     */
    public List<GuideLocation> getForLocationIds(int guideId, Language language, List<Integer> locationIds) throws SQLException {
        return queryBuilder().where().eq("guideId", guideId).and().eq("language", language)
                .and().in("locationId", locationIds).query();
    }

    /**
     * scoreByDistance is computed by the distance-ranked raw query and has no matching
     * GuideLocation field.
     */
    @Override
    protected Set<String> getUnmappedColumnNames() {
        return new HashSet<>(Collections.singletonList("scoreByDistance"));
    }
}
