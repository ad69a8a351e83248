/*
 * ORMLite row of table Guide, read and written through CloudGuideDao, with a plain getter and
 * setter for each column. The constants name the columns for both the annotations and queries. Two
 * date columns and the location type label are stored through custom persisters. equals and
 * hashCode use only guide id and linked user id, so changing those two fields changes the object's
 * identity in hash-based collections, while every other field can change freely.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.util.DateLongSecondsType;
import com.garsavex.database.util.LocationTypeLabelEnumType;

import java.util.Date;

/**
 * A guide the user has acquired on this device, linked to a user (linkedUserId) or unlinked (0).
 * The key is a digest over guide id, linked user id and value flag (see
 * GuideManager.calculateGuideKey), so it must be recalculated whenever one of those changes.
 */
@DatabaseTable(tableName = "Guide", daoClass = CloudGuideDao.class)
public class CloudGuide {

    /**
     * Each constant is both the annotation's columnName and the name used in queries; renaming one
     * renames the column, and rows already stored under the old name no longer map to it.
     */
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LINKED_USER_ID = "linkedUserId";
    public static final String COLUMN_LINKED_USER_EMAIL = "linkedUserEmail";
    public static final String COLUMN_MOBILE_SALE_ID = "mobileSaleId";
    public static final String COLUMN_FALLBACK_NAME = "fallbackName";
    public static final String COLUMN_IS_VALUE = "isValue";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_LAST_DOWNLOADED_PHOTOS = "lastDownloadedPhotos";
    public static final String COLUMN_LAST_DOWNLOADED_FACILITIES = "lastDownloadedFacilities";
    public static final String COLUMN_LOCATION_TYPE_ID = "locationTypeId";
    public static final String COLUMN_KEY = "key";

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int guideId;

    @DatabaseField(columnName = COLUMN_LINKED_USER_ID)
    private long linkedUserId;

    @DatabaseField(columnName = COLUMN_LINKED_USER_EMAIL)
    private String linkedUserEmail;

    @DatabaseField(columnName = COLUMN_MOBILE_SALE_ID)
    private long mobileSaleId;

    @DatabaseField(columnName = COLUMN_FALLBACK_NAME)
    private String fallbackName;

    @DatabaseField(columnName = COLUMN_IS_VALUE)
    private boolean isValue;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean isDeleted;

    /**
     * Set to the construction time; a row loaded from the database gets the stored value, which
     * ORMLite writes over this default.
     */
    @DatabaseField(columnName = COLUMN_CREATED, persisterClass = DateLongSecondsType.class)
    private Date created = new Date();

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_PHOTOS, persisterClass = DateLongSecondsType.class)
    private Date lastDownloadedPhotos;

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_FACILITIES, persisterClass = DateLongSecondsType.class)
    private Date lastDownloadedFacilities;

    /**
     * The column is called locationTypeId but holds a LocationTypeLabel, converted by
     * LocationTypeLabelEnumType.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_ID, persisterClass = LocationTypeLabelEnumType.class)
    private LocationTypeLabel locationTypeLabel;

    @DatabaseField(columnName = COLUMN_KEY)
    private String key;

    /**
     * ORMLite needs this no-argument constructor to create objects for loaded rows.
     */
    public CloudGuide() {
    }

    public int getGuideId() {
        return guideId;
    }

    /**
     * guideId takes part in equals and hashCode, so change it only while the object is not in a
     * HashSet or used as a HashMap key.
     */
    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public long getLinkedUserId() {
        return linkedUserId;
    }

    /**
     * linkedUserId takes part in equals and hashCode too, so the same rule as for setGuideId
     * applies.
     */
    public void setLinkedUserId(long linkedUserId) {
        this.linkedUserId = linkedUserId;
    }

    public String getLinkedUserEmail() {
        return linkedUserEmail;
    }

    public void setLinkedUserEmail(String linkedUserEmail) {
        this.linkedUserEmail = linkedUserEmail;
    }

    public long getMobileSaleId() {
        return mobileSaleId;
    }

    public void setMobileSaleId(long mobileSaleId) {
        this.mobileSaleId = mobileSaleId;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public boolean isValue() {
        return isValue;
    }

    public void setIsValue(boolean isValue) {
        this.isValue = isValue;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastDownloadedPhotos() {
        return lastDownloadedPhotos;
    }

    public void setLastDownloadedPhotos(Date lastDownloadedPhotos) {
        this.lastDownloadedPhotos = lastDownloadedPhotos;
    }

    public Date getLastDownloadedFacilities() {
        return lastDownloadedFacilities;
    }

    public void setLastDownloadedFacilities(Date lastDownloadedFacilities) {
        this.lastDownloadedFacilities = lastDownloadedFacilities;
    }

    public LocationTypeLabel getLocationTypeLabel() {
        return locationTypeLabel;
    }

    public void setLocationTypeLabel(LocationTypeLabel locationTypeLabel) {
        this.locationTypeLabel = locationTypeLabel;
    }

    public String getKey() {
        return key;
    }

    /**
     * Stores the value as given; nothing here recomputes it when the guide id, user or value flag
     * changes.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Equality uses the row identity, guide id and linked user id, so an object keeps its hash
     * while its other values (key, flags, dates) change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloudGuide that = (CloudGuide) o;
        // Example: guide 7 for user 0 and guide 7 for user 0 marked deleted are equal, so a set
        // keeps only one of them.
        return guideId == that.guideId && linkedUserId == that.linkedUserId;
    }

    @Override
    public int hashCode() {
        // Folds the long like Long.hashCode; example: guide 7 with linked user 0 hashes to 217.
        return 31 * guideId + (int) (linkedUserId ^ (linkedUserId >>> 32));
    }

    @Override
    public String toString() {
        // Leaves out the linked email, key and dates.
        return "CloudGuide{" +
                "guideId=" + guideId +
                ", linkedUserId=" + linkedUserId +
                ", mobileSaleId=" + mobileSaleId +
                ", fallbackName='" + fallbackName + '\'' +
                ", isValue=" + isValue +
                ", isDeleted=" + isDeleted +
                ", locationTypeLabel=" + locationTypeLabel +
                '}';
    }
}
