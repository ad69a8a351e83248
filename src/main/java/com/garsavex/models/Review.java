/*
 * Maps one user review row of the LocationReviews table, built through setters. The creation time
 * keeps its stored string form and is parsed only when getCreationDate is called, using the shared
 * format.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A user review of a location. The creation time is stored as text in CREATION_TIME_FORMAT.
 */
@DatabaseTable(tableName = "LocationReviews")
public class Review implements Serializable {

    private static final long serialVersionUID = 2385532710377914112L;

    /**
     * SimpleDateFormat is not thread-safe and this one instance is shared by all callers, so every
     * use must synchronize on it, as getCreationDate does. No time zone is set, so parsing uses
     * the device's default zone.
     */
    public static final DateFormat CREATION_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @DatabaseField
    private long reviewId;

    @DatabaseField
    private int locationId;

    @DatabaseField
    private int guideId;

    @DatabaseField
    private int tripId;

    @DatabaseField
    private long authorId;

    @DatabaseField
    private String authorName;

    @DatabaseField
    private String creationTime;

    @DatabaseField
    private String reviewText;

    public Review() {
    }

    public void setReviewId(long reviewId) {
        this.reviewId = reviewId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Returns null when the creation time is missing or not in CREATION_TIME_FORMAT.
     */
    public Date getCreationDate() {
        if (creationTime == null) {
            return null;
        }
        try {
            // Locking the shared format keeps parses running at the same time from corrupting its
            // internal calendar.
            synchronized (CREATION_TIME_FORMAT) {
                // parse(String) reads from the start of the text and may accept trailing text
                // after the matched pattern. Because lenient parsing is on, out-of-range fields
                // such as month 13 roll over instead of failing.
                return CREATION_TIME_FORMAT.parse(creationTime);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public String getReviewText() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }
}
