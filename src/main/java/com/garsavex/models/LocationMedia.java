/*
 * Maps one row of the LocationMedia table, a media item of a location in a guide. ORMLite fills
 * the fields, and only the URL and author have getters.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMediaDao;

import java.io.Serializable;

/**
 * A media item (image) of a location, ordered by seqOrder.
 */
@DatabaseTable(tableName = "LocationMedia", daoClass = LocationMediaDao.class)
public class LocationMedia implements Serializable {

    private static final long serialVersionUID = -1780623318845126032L;

    /**
     * mediaTypeId of images.
     */
    public static final int MEDIA_TYPE_ID_IMAGE = 1;

    @DatabaseField
    private int locationId;

    @DatabaseField
    private int guideId;

    /**
     * Compared with MEDIA_TYPE_ID_IMAGE to tell images apart.
     */
    @DatabaseField
    private int mediaTypeId;

    /**
     * Gives the position of the item among the media of its location, with ordering left to the
     * queries.
     */
    @DatabaseField
    private int seqOrder;

    @DatabaseField
    private String mediaUrl;

    @DatabaseField
    private String mediaAuthor;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaAuthor() {
        return mediaAuthor;
    }
}
