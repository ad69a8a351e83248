package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

/**
 * Chapters have no id type, so every lookup here filters by columns. A chapter sits in a view
 * chain of ancestorViewId, parentViewId, currentViewId and childViewId, and parents and children
 * are found by shifting that chain one step.
 */
public class ServerSideChapterDao extends TwBaseDao<ServerSideChapter, Void> {
    //region ctor
    public ServerSideChapterDao(ConnectionSource connectionSource,
                                DatabaseTableConfig<ServerSideChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideChapterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideChapter.class);
    }
    //endregion

    //region public methods

    /**
     * Returns the {@link ServerSideChapter}s of the given {@code guide} with the given {@code itemType}.
     *
     * @return list of {@link ServerSideChapter}
     */
    public List<ServerSideChapter> getChaptersByItemType(Guide guide, ListItemType itemType) throws SQLException {
        return queryBuilder().where().eq("guideId", guide.getGuideId()).
                and().eq("listItemTypeId",
                        itemType.getId()).query();
    }

    /**
     * Returns the {@link ServerSideChapter}s with the given {@code locationId}.
     *
     * @return list of {@link ServerSideChapter}
     */
    public List<ServerSideChapter> getChaptersByLocationId(int locationId)
            throws SQLException {
        return queryBuilder().where().eq("locationId", locationId).query();
    }


    /**
     * Returns the {@link ServerSideChapter} with {@code parentViewId},
     * {@code currentViewId}, {@code childViewId}, {@code language} and {@code guideId}.
     *
     * @return {@link ServerSideChapter}
     */
    public ServerSideChapter findServerSideChapter(int parentViewId, int currentViewId, int childViewId,
                                                   int guideId, Language language) throws java.sql.SQLException {
        // All five values must match. Null when no chapter does.
        return queryBuilder().where().eq("parentViewId", parentViewId).
                and().eq("currentViewId", currentViewId).
                and().eq("childViewId", childViewId).
                and().eq("language", language).
                and().eq("guideId", guideId).queryForFirst();
    }

    /**
     * This overload takes guideId first and locationId last, unlike the one above. Swapped
     * arguments still compile, since all are ints.
     */
    public ServerSideChapter findServerSideChapter(int guideId, int tripId, Language language,
                                                   int locationId) throws java.sql.SQLException {
        return queryBuilder().where().eq("guideId", guideId).
                and().eq("tripId", tripId).
                and().eq("language", language).
                and().eq("locationId", locationId).queryForFirst();
    }

    /**
     * Returns all chapters whose child view is the given {@code locationId}.
     */
    public List<ServerSideChapter> getAllParentChapters(int locationId, int guideId, Language language) throws SQLException {
        // Any parent or current view matches, so one location can yield several chapters from
        // different branches.
        return queryBuilder().
                where().
                eq("childViewId", locationId).
                and().
                eq("language", language).
                and().
                eq("guideId", guideId).
                query();
    }

    /**
     * Returns the immediate child chapters of the given {@code serverSideChapter}
     */
    public List<ServerSideChapter> getChildChapters(ServerSideChapter serverSideChapter, long limit, long offset) throws SQLException {

        // A limit or offset of 0 means none is applied. Results come highest score first.
        QueryBuilder<ServerSideChapter, Void> builder = queryBuilder();
        // apply limit and offset :

        if (limit != 0) {
            builder.limit(limit);
        }
        if (offset != 0) {
            builder.offset(offset);
        }

        // For a chapter (ancestor A, parent P, current C, child X), children have ancestor P,
        // parent C and current X. The child's own childViewId is free.
        return builder.orderBy("score", false).
                where().
                eq("language", serverSideChapter.getLanguage()).
                and().
                eq("guideId", serverSideChapter.getGuideId()).
                and().
                eq("tripId", serverSideChapter.getTripId()).
                and().
                eq("currentViewId", serverSideChapter.getChildViewId()).
                and().
                eq("parentViewId", serverSideChapter.getCurrentViewId()).
                and().
                eq("ancestorViewId", serverSideChapter.getParentViewId()).
                query();
    }

    /**
     * Returns the first child chapter of the given {@code parentChapter}
     */
    public ServerSideChapter getFirstChild(ServerSideChapter parentChapter) throws SQLException {
        // Same child filter as getChildChapters, lowest position first. Null when there are no
        // children.
        return queryBuilder()
                .orderBy("position", true)
                .where()
                .eq("language", parentChapter.getLanguage())
                .and()
                .eq("guideId", parentChapter.getGuideId())
                .and()
                .eq("tripId", parentChapter.getTripId())
                .and()
                .eq("currentViewId", parentChapter.getChildViewId())
                .and()
                .eq("parentViewId", parentChapter.getCurrentViewId())
                .and()
                .eq("ancestorViewId", parentChapter.getParentViewId())
                .queryForFirst();
    }

    /**
     * Returns the parent tour which has the most children.
     */
    public ServerSideChapter getGuidedToursWithMostChildren(int guideId, Language language) throws SQLException {
        // Highest possibleChildCount wins among chapters with tripId 0 and this fixed location id.
        // Null when none exist.
        return queryBuilder()
                .orderBy("possibleChildCount", false)
                .where()
                .eq("language", language)
                .and()
                .eq("guideId", guideId)
                .and()
                .eq("tripId", 0)
                .and()
                .eq("locationId", 1000000607)
                .queryForFirst();
    }

    /**
     * Returns the list of parent view chapters of the given chapter
     *
     * @param serverSideChapter serverSideChapter
     * @return the list of parent view chapters of the serverSideChapter
     * @throws SQLException sql exception
     */
    public List<ServerSideChapter> getParentChapters(ServerSideChapter serverSideChapter) throws SQLException {

        return prepareParentChapterQuery(serverSideChapter).query();
    }

    /**
     * Returns the first parent chapter
     *
     * @param serverSideChapter serverSideChapter
     * @return the first parent chapter of the serverSideChapter
     * @throws SQLException sql exception
     */
    public ServerSideChapter getFirstParentChapter(ServerSideChapter serverSideChapter) throws SQLException {

        return (ServerSideChapter) prepareParentChapterQuery(serverSideChapter).queryForFirst();
    }


    /**
     * Returns the {@link Where} clause to find the chapter
     * of the parent view for the given {@link ServerSideChapter}
     *
     * @param chapter chapter
     * @return Where parent chapter query
     * @throws SQLException sql exception
     */
    private Where<ServerSideChapter, Void> prepareParentChapterQuery(ServerSideChapter chapter) throws SQLException {
        // For a chapter (ancestor A, parent P, current C), the parent has current P, parent A and
        // child C. The parent's ancestor is not constrained, so several rows can match; they are
        // ordered by position.
        return queryBuilder().orderBy("position", true)
                .where()
                .eq("language", chapter.getLanguage())
                .and()
                .eq("guideId", chapter.getGuideId())
                .and()
                .eq("tripId", chapter.getTripId())
                .and()
                .eq("currentViewId", chapter.getParentViewId())
                .and()
                .eq("parentViewId", chapter.getAncestorViewId())
                .and()
                .eq("childViewId", chapter.getCurrentViewId());
    }

    public boolean hasChildPois(ServerSideChapter serverSideChapter) throws SQLException {
        // Same child filter as getChildChapters, plus locationId below 1000000000. The limit of 1
        // keeps the check to a single row.
        return queryBuilder()
                .limit(1L)
                .where()
                .eq("language", serverSideChapter.getLanguage())
                .and()
                .eq("guideId", serverSideChapter.getGuideId())
                .and()
                .eq("tripId", serverSideChapter.getTripId())
                .and()
                .eq("currentViewId", serverSideChapter.getChildViewId())
                .and()
                .eq("parentViewId", serverSideChapter.getCurrentViewId())
                .and()
                .eq("ancestorViewId", serverSideChapter.getParentViewId())
                .and()
                .lt("locationId", 1000000000)
                .query()
                .isEmpty() == false;
    }

    /**
     * Returns the {@link ServerSideChapter}s with {@code guideId}, {@code tripId}, {@code language}
     * and a location id in {@code locationIdsList}, grouped by location id.
     *
     * @return list of {@link ServerSideChapter}
     */
    public List<ServerSideChapter> findGroupedServerSideChapters(int guideId, int tripId,
                                                                 Language language, List<Integer> locationIdsList)
            throws java.sql.SQLException {
        // Returns one row per location id; which row stands for a location with several chapters
        // is left to the database. Matching uses guide, trip and language only.
        return queryBuilder().
                groupBy("locationId").
                where().eq("language", language).
                and().eq("guideId", guideId).
                and().eq("tripId",
                        tripId).
                and().in("locationId", locationIdsList).query();
    }

    /**
     * Wrapper of #findGroupedServerSideChapters(int, int, Language, List<Integer>)
     */
    public List<ServerSideChapter> findGroupedServerSideChapters(ServerSideChapter parentChapter,
                                                                 List<Integer> locationIds) throws SQLException {
        return findGroupedServerSideChapters(parentChapter.getGuideId(), parentChapter.getTripId(),
                parentChapter.getLanguage(), locationIds);
    }

    public ServerSideChapter findPoiChapterWithChildren(int locationId, int guideId,
                                                        Language language) throws SQLException {
        // Requires possibleChildCount of at least 2. There is no trip filter, so a chapter from
        // any trip of the guide can be returned.
        return queryBuilder().where().eq("language", language).
                and().eq("guideId", guideId).
                and().eq("locationId", locationId).
                and().gt("possibleChildCount", 1).queryForFirst();
    }

    //endregion
}
