/*
 * Loads the location types, in one language, that are used by a guide's locations, optionally
 * narrowed to a path subtree or an exact path and to one type group; it also looks up types by id.
 * The path filter is raw SQL built as text. Values for its '?' placeholders are collected in order
 * and passed to queryRaw with the raw row mapper.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationTypeDao extends TwBaseDao<LocationType, Void> {
    public LocationTypeDao(Class<LocationType> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationTypeDao(ConnectionSource connectionSource, Class<LocationType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationTypeDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }


    public List<LocationType> getTypesInPathForFiltering(String path,
                                                         boolean descendPath,
                                                         int guideId,
                                                         Language language) throws SQLException {
        // Same as the five-argument form with no type-group filter.
        return getTypesInPathForFiltering(path, descendPath, null, guideId, language);
    }

    public List<LocationType> getTypesInPathForFiltering(String path,
                                                         boolean descendPath,
                                                         Integer typeGroupId,
                                                         int guideId,
                                                         Language language) throws SQLException {

        // Values bound to the '?' placeholders, in order of appearance
        List<String> arguments = new ArrayList<>();

        StringBuilder queryBuilder = new StringBuilder()
                .append("SELECT * FROM LocationType\n")
                .append("WHERE locationTypeId IN (\n")
                .append("SELECT DISTINCT l.categorySubId\n");

        // The path "/<guideId>/" covers the whole guide, so the path table is skipped. Each branch
        // ends inside a WHERE clause, so the AND appended after the branches continues it.
        if (path.equals("/" + guideId + "/")) {
            queryBuilder.append("FROM Location l\n")
                    .append("WHERE l.guideId = ").append(guideId).append("\n");

        } else if (descendPath) {
            queryBuilder.append("FROM Location l\n")
                    .append("JOIN LocationPath lp\n")
                    .append("ON lp.locationId = l.locationId\n")
                    .append("WHERE l.guideId = ").append(guideId).append("\n")
                    .append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
            // BETWEEN path AND path+":" matches the path itself and longer paths that continue
            // with '/' or a digit, because ':' sorts right after '9'. For example, path "/5/12/"
            // matches "/5/12/40/" since '4' < ':'. NOCASE makes the comparison ignore letter case.
            arguments.add(path);
            arguments.add(path + ":");

        } else {
            queryBuilder.append("FROM Location l\n")
                    .append("WHERE l.locationId IN( \n")
                    .append("SELECT lp.locationId FROM LocationPath lp\n")
                    .append("WHERE \n")
                    .append("lp.guideId = ").append(guideId).append("\n")
                    .append("AND lp.path = ?)\n");
            // Without descending, only locations whose path equals the given one exactly are used.
            arguments.add(path);
        }

        // Still inside the subquery, the location whose id equals guideId is dropped. The
        // parenthesis then closes the IN list, and the later conditions, including the fixed
        // exclusion of type group 10, apply to LocationType rows.
        queryBuilder.append("AND l.locationId <> ").append(guideId).append(")\n")
                .append("AND locationTypeGroupId <> 10\n");

        if (typeGroupId != null) {
            queryBuilder.append("AND locationTypeGroupId = ").append(typeGroupId).append("\n");
        }

        // Language is bound last, matching its place as the final placeholder, and is passed as
        // String.valueOf(language).
        queryBuilder.append("AND language = ? ;");
        arguments.add(String.valueOf(language));

        return queryRaw(queryBuilder.toString(), getRawRowMapper(), arguments.toArray(new String[0])).getResults();
    }

    public List<LocationType> getTypesForTypeIds(Iterable<Integer> typeIds, Language language) throws SQLException {
        return queryBuilder().where().eq("language", language).and().in("locationTypeId", typeIds).query();
    }

    /**
     * Returns null when the type id has no row in that language.
     */
    public LocationType getTypeForTypeId(int locationTypeId, Language language) throws SQLException {
        return queryBuilder().where().eq("language", language)
                .and().eq("locationTypeId", locationTypeId).queryForFirst();
    }
}
