/*
 * Reads and changes CloudGuide rows through OrmLite query, update and delete builders. Most
 * methods select rows by guide id together with linked user id, where 0 marks an unlinked row,
 * while the mobile sale id (0 meaning none) gives a second way to reach rows. The update and
 * delete methods return the number of rows affected, so a caller sees 0 when nothing matched.
 * String and Date values are wrapped in SelectArg so they are bound as parameters instead of being
 * written into the SQL text.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.CloudGuide;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Rows of the CORE Guide table. A row is identified by its guide id together with its linked user
 * id (0 when the guide is not linked to a user).
 */
public class CloudGuideDao extends TwBaseDao<CloudGuide, Void> {

    public CloudGuideDao(ConnectionSource connectionSource, DatabaseTableConfig<CloudGuide> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CloudGuideDao(ConnectionSource connectionSource, Class<CloudGuide> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Value guides not yet linked to any user: isValue true and linked user id 0.
     */
    public List<CloudGuide> getUnlinkedValueGuides() throws SQLException {
        return queryBuilder().where()
                .eq(CloudGuide.COLUMN_IS_VALUE, true).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, 0L)
                .query();
    }

    /**
     * Value guides that have a non-zero mobile sale id recorded.
     */
    public List<CloudGuide> getValueGuidesWithMobileSaleId() throws SQLException {
        return queryBuilder().where()
                .eq(CloudGuide.COLUMN_IS_VALUE, true).and()
                .ne(CloudGuide.COLUMN_MOBILE_SALE_ID, 0L)
                .query();
    }

    /**
     * Returns null when the guide has no row for that user.
     */
    public CloudGuide getForGuideAndUser(int guideId, long userId) throws SQLException {
        // queryForFirst returns only the first match, or null when no row matches.
        return queryBuilder().where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, userId)
                .queryForFirst();
    }

    /**
     * Removes only the row of that user; rows of the same guide for other users remain.
     */
    public int delete(int guideId, long linkedUserId) throws SQLException {
        DeleteBuilder<CloudGuide, Void> builder = deleteBuilder();
        builder.where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, linkedUserId);
        return builder.delete();
    }

    /**
     * Deletes every row with that sale id, whatever its guide or user; passing 0 would match all
     * rows that have no sale id.
     */
    public int delete(long mobileSaleId) throws SQLException {
        DeleteBuilder<CloudGuide, Void> builder = deleteBuilder();
        builder.where().eq(CloudGuide.COLUMN_MOBILE_SALE_ID, mobileSaleId);
        return builder.delete();
    }

    /**
     * Writes 0, the value that getValueGuidesWithMobileSaleId excludes.
     */
    public int clearMobileSaleId(int guideId, long linkedUserId) throws SQLException {
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        builder.updateColumnValue(CloudGuide.COLUMN_MOBILE_SALE_ID, 0L)
                .where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, linkedUserId);
        return builder.update();
    }

    /**
     * Unlinks every linked row from its user. Returns the number of rows changed.
     */
    public int clearUserLinks() throws SQLException {
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        builder.updateColumnValue(CloudGuide.COLUMN_LINKED_USER_ID, 0L)
                .updateColumnValue(CloudGuide.COLUMN_LINKED_USER_EMAIL, null)
                .where()
                .ne(CloudGuide.COLUMN_LINKED_USER_ID, 0L);
        return builder.update();
    }

    /**
     * Only rows of this user that are marked deleted are changed, so the count equals the number
     * of rows restored.
     */
    public int setDeletedFalse(long userId) throws SQLException {
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        builder.updateColumnValue(CloudGuide.COLUMN_IS_DELETED, false)
                .where()
                .eq(CloudGuide.COLUMN_IS_DELETED, true).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, userId);
        return builder.update();
    }

    public int setDeletedFalse(int guideId, long userId) throws SQLException {
        return setDeleted(guideId, userId, false);
    }

    public int setDeletedTrue(int guideId, long userId) throws SQLException {
        return setDeleted(guideId, userId, true);
    }

    /**
     * Shared by both single-guide setters; returns 0 when the guide has no row for that user.
     */
    private int setDeleted(int guideId, long userId, boolean deleted) throws SQLException {
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        builder.updateColumnValue(CloudGuide.COLUMN_IS_DELETED, deleted)
                .where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, userId);
        return builder.update();
    }

    /**
     * Turns the unlinked row of the guide into a value guide linked to the user.
     */
    public int updateSetIsValueAndLinkToUser(int guideId, long userId, String email, String key) throws SQLException {
        // Because the match requires linked user id 0, a guide already linked to a user is left
        // unchanged and 0 is returned.
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        builder.updateColumnValue(CloudGuide.COLUMN_IS_VALUE, true)
                .updateColumnValue(CloudGuide.COLUMN_LINKED_USER_ID, userId)
                .updateColumnValue(CloudGuide.COLUMN_LINKED_USER_EMAIL, new SelectArg(email))
                .updateColumnValue(CloudGuide.COLUMN_KEY, new SelectArg(key))
                .where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, 0L);
        return builder.update();
    }

    /**
     * Moves the guide's row from oldUserId to newUserId and stores the mobile sale id.
     */
    public int updateLinkToUserAndAddMobileSaleId(int guideId, long oldUserId, long newUserId, String email,
                                                  long mobileSaleId, String key) throws SQLException {
        // Matches on oldUserId, so passing 0 moves an unlinked row; returns 0 when no row is
        // linked to oldUserId.
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        builder.updateColumnValue(CloudGuide.COLUMN_LINKED_USER_ID, newUserId)
                .updateColumnValue(CloudGuide.COLUMN_LINKED_USER_EMAIL, new SelectArg(email))
                .updateColumnValue(CloudGuide.COLUMN_MOBILE_SALE_ID, mobileSaleId)
                .updateColumnValue(CloudGuide.COLUMN_KEY, new SelectArg(key))
                .where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, oldUserId);
        return builder.update();
    }

    public int updatePhotosDownloaded(int guideId) throws SQLException {
        // Stamped with the current time.
        return updateDate(guideId, CloudGuide.COLUMN_LAST_DOWNLOADED_PHOTOS, new Date());
    }

    public int updatePhotosDeleted(int guideId) throws SQLException {
        return updateDate(guideId, CloudGuide.COLUMN_LAST_DOWNLOADED_PHOTOS, null);
    }

    /**
     * Clears the photo download date of every guide, e.g. after the photos were lost in a storage
     * change.
     */
    public int updateAllPhotosDeleted() throws SQLException {
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        // No WHERE clause is added, so every row of the table is changed.
        builder.updateColumnValue(CloudGuide.COLUMN_LAST_DOWNLOADED_PHOTOS, null);
        return builder.update();
    }

    public int updateFacilitiesDownloaded(int guideId) throws SQLException {
        return updateDate(guideId, CloudGuide.COLUMN_LAST_DOWNLOADED_FACILITIES, new Date());
    }

    public int updateFacilitiesDeleted(int guideId) throws SQLException {
        return updateDate(guideId, CloudGuide.COLUMN_LAST_DOWNLOADED_FACILITIES, null);
    }

    /**
     * Sets the date column on every row of the guide, for all linked users.
     */
    private int updateDate(int guideId, String columnName, Date date) throws SQLException {
        UpdateBuilder<CloudGuide, Void> builder = updateBuilder();
        // A null date is written as plain null, a non-null one bound through SelectArg; matching
        // on guide id alone gives every user's row of the guide the same date.
        builder.updateColumnValue(columnName, date == null ? null : new SelectArg(date))
                .where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId);
        return builder.update();
    }
}
