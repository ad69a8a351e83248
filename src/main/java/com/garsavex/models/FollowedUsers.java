package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user followed by the signed in user.
 */
@DatabaseTable(tableName = "FollowedUsers")
public class FollowedUsers {

    @DatabaseField
    private long userId;

    @DatabaseField
    private long followedUserId;
}
