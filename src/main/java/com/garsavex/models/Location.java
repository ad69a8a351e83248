/*
 * Maps a row of the Location table, one place within a guide and trip, and serves as the entry
 * point for loading its related data from the per-guide GUIDES database that DBHelperFactory
 * returns for this location's guideId. The text, chapter and review queries all pass through
 * addForeignRelationsToQuery, which filters on locationId, guideId and tripId, so those three
 * fields must be set before these calls. The isPoi, isCity and similar checks derive the kind of
 * place from the range of locationId and from categoryId and categorySubId through the label
 * enums. Two values are cached lazily: an Android location and the parsed path list. Each is built
 * from the current fields on first use and reused afterwards.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.helpers.LocationPath;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * Location describes the location entries in the database.
 */
@DatabaseTable(daoClass = LocationDao.class, tableName = "Location")
public class Location implements Serializable {

    private static final long serialVersionUID = 8535719477789251527L;

    /**
     * COLUMN_* names are used by the query helpers below; MEDIA_SOURCE_TYPE_IMAGE is a value for
     * mediaSourceType, not a column name.
     */
    public static final String COLUMN_LOCATION_ID               = "locationId";
    public static final String COLUMN_TRIP_ID                   = "tripId";
    public static final String COLUMN_GUIDE_ID                  = "guideId";
    public static final String COLUMN_CATEGORY_ID               = "categoryId";
    public static final String COLUMN_VOTES                     = "votes";
    /**
     * This column keeps its underscore name, so the database column differs from the camel-case
     * field addedToTripCount.
     */
    public static final String COLUMN_ADDED_TO_TRIP_COUNT       = "added_to_trip_count";
    public static final String COLUMN_HAS_IMAGE                 = "hasImage";
    public static final String COLUMN_CATEGORY_SUB_ID           = "categorySubId";
    public final static String COLUMN_SCORE                     = "score";
    public static final String MEDIA_SOURCE_TYPE_IMAGE          = "image";
    public static final String COLUMN_PATHS_STRING              = "path";

    /**
     * POIs have positive ids below this value.
     */
    public static final int POI_OFFSET                          = 1000000000;

    @DatabaseField
    private int score;

    /**
     * locationId, tripId, guideId and parentId form one combined unique constraint, so the same
     * locationId may appear in several rows under different parents or trips.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int parentId;

    @DatabaseField
    private int categoryId;

    @DatabaseField
    private int votes;

    @DatabaseField(columnName = COLUMN_ADDED_TO_TRIP_COUNT)
    private int addedToTripCount;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean hasImage;

    /**
     * Both coordinates default to 0; hasPosition and hasValidCoordinates treat the pair 0,0 as
     * having no position.
     */
    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private int elevation;

    @DatabaseField
    private String mediaSourceType;

    @DatabaseField
    private String mediaSourceAuthor;

    @DatabaseField
    private int ltpLevel;

    @DatabaseField
    private int categorySubId;

    /**
     * Kept as an int column; isPreviewRestrictable() is true only for the exact value 1, so 0, 2
     * or -1 all read as not restrictable.
     */
    @DatabaseField
    private int isPreviewRestrictable;

    /**
     * Raw path text, parsed into mPaths by LocationPath.ofMultiple the first time getPaths is
     * called.
     */
    @DatabaseField(columnName = COLUMN_PATHS_STRING)
    private String pathsString;

    /**
     * Cached android location to ensure it is not re-created every time it is needed.
     */
    private transient android.location.Location mAndroidLocation;

    /**
     * Neither a database field nor transient; it stays null until getPaths parses pathsString.
     */
    private List<LocationPath> mPaths;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public Location() {

    }

    /**
     * Used to create a copy of a location, e.g. to not corrupt a location object
     * from the persistence, when tweaking data in the objects
     * @param location input location for the copy
     */
    public Location(Location location) {
        // A null argument leaves every field at its default. Otherwise all persisted fields,
        // including pathsString, are copied, but neither cache is, so the copy builds its own
        // Android location and paths on first use.
        if (location != null) {
            this.locationId = location.getLocationId();
            this.tripId = location.getTripId();
            this.guideId = location.getGuideId();
            this.parentId = location.getParentId();
            this.categoryId = location.getCategoryId();
            this.votes = location.getVotes();
            this.addedToTripCount = location.getAddedToTripCount();
            this.hasImage = location.getHasImage();
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.elevation = location.getElevation();
            this.mediaSourceType = location.getMediaSourceType();
            this.mediaSourceAuthor = location.getMediaSourceAuthor();
            this.ltpLevel = location.getLtpLevel();
            this.categorySubId = location.getCategorySubId();
            this.isPreviewRestrictable = location.getIsPreviewRestrictable();
            this.score = location.getScore();
            this.pathsString = location.pathsString;
        }
    }

    public Texts getTexts(Language language) throws SQLException {
        // The trailing and() leaves the Where waiting for a clause, which
        // addForeignRelationsToQuery fills, giving language AND locationId AND guideId AND tripId.
        Where<Texts, Void> query = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getTextsDao()
                .queryBuilder()
                .where()
                .eq("language", language)
                .and();
        addForeignRelationsToQuery(query);
        // queryForFirst returns null when no text row exists for this language.
        return query.queryForFirst();
    }

    public List<Fact> getFacts(Language language) throws SQLException {
        // Fact ordering is done by the fact DAO, which receives this whole location rather than
        // its ids.
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getFactDao().getFactsOrdered(this, language);
    }

    public Chapter getChapter(Language language, int chapterType) throws SQLException {
        // Adds typeId after the shared language and location filters, so the full condition is
        // language AND locationId AND guideId AND tripId AND typeId.
        return chaptersForLanguageQuery(language)
                .and()
                .eq("typeId", chapterType)
                .queryForFirst();
    }

    /**
     * @param query, the query to extend about these specific items
     * @throws SQLException
     */
    private void addForeignRelationsToQuery(Where<?, ?> query) throws SQLException {
        // Appends three equality clauses joined by and(), so each caller must pass a Where that
        // currently expects a clause, either just after where() or after and().
        query.eq(Location.COLUMN_LOCATION_ID, this.getLocationId())
                .and()
                .eq(Location.COLUMN_GUIDE_ID, this.getGuideId())
                .and()
                .eq(Location.COLUMN_TRIP_ID, this.getTripId());
    }

    /**
     * Used to prepare queries on chapters specific to this location and the given language.
     */
    private Where<Chapter, Void> chaptersForLanguageQuery(Language language) throws SQLException {
        // Returned still open after the location filters, so callers may chain and() and further
        // clauses before running it, as getChapter does.
        Where<Chapter, Void> query = DBHelperFactory.getHelper(this.guideId, DatabaseType.GUIDES).getChapterDao()
                .queryBuilder()
                .where()
                .eq("language", language)
                .and();
        addForeignRelationsToQuery(query);
        return query;
    }

    public List<Review> getReviews() throws SQLException {
        // orderBy with false sorts by creationTime descending, so the newest review comes first;
        // unlike texts and chapters, reviews are not filtered by language.
        Where<Review, Void> query = DBHelperFactory.getHelper(this.guideId, DatabaseType.GUIDES).getReviewDao()
                .queryBuilder()
                .orderBy("creationTime", false)
                .where();
        addForeignRelationsToQuery(query);
        return query.query();
    }

    public FlatLocationHierarchy getFlatHierarchy(Language language) throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).
                getFlatLocationHierarchyDao().getLocationHierarchyForLanguage(this, language);
    }

    public boolean isPoi() {
        return isPoi(this.locationId);
    }

    /**
     * Returns whether this location is an accomodation.
     */
    public boolean isAccommodation() {
        // isAccommodation and isDestination use the group label from categoryId, while
        // isGuidedTour, isCity and isCountry use the sub-type label from categorySubId.
        return getLocationTypeGroupLabel() == LocationTypeGroupLabel.ACCOMMODATIONS;
    }

    /**
     * Returns whether this location is a guided tour.
     */
    public boolean isGuidedTour() {
        return getLocationTypeLabel() == LocationTypeLabel.GUIDED_TOUR;
    }

    public static boolean isPoi(int locationId) {
        // Both bounds are strict: 1 and 999999999 are POIs, while 0, negative ids and any id of
        // POI_OFFSET or above are not.
        return locationId > 0 && locationId < Location.POI_OFFSET;
    }

    public boolean isDestination() {
        return getLocationTypeGroupLabel() == LocationTypeGroupLabel.DESTINATIONS;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getAddedToTripCount() {
        return addedToTripCount;
    }

    public void setAddedToTripCount(int addedToTripCount) {
        this.addedToTripCount = addedToTripCount;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public boolean hasPosition() {
        // True when at least one coordinate is non-zero, so a point exactly at 0,0 counts as
        // having no position; hasValidCoordinates applies the same test.
        return this.longitude != 0d || this.latitude != 0d;
    }

    public String getMediaSourceType() {
        return mediaSourceType;
    }

    public void setMediaSourceType(String mediaSourceType) {
        this.mediaSourceType = mediaSourceType;
    }

    public String getMediaSourceAuthor() {
        return mediaSourceAuthor;
    }

    public void setMediaSourceAuthor(String mediaSourceAuthor) {
        this.mediaSourceAuthor = mediaSourceAuthor;
    }

    public int getLtpLevel() {
        return ltpLevel;
    }

    public boolean isPremiumPartner() {
        // Any positive ltpLevel counts as a premium partner; zero and negative values do not.
        return ltpLevel > 0;
    }

    public void setLtpLevel(int ltpLevel) {
        this.ltpLevel = ltpLevel;
    }

    public int getCategorySubId() {
        return categorySubId;
    }

    public void setCategorySubId(int categorySubId) {
        this.categorySubId = categorySubId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        // Equality uses only locationId and guideId, so rows that differ in tripId or parentId
        // compare equal; hashCode combines the same two fields to stay consistent.
        if (this.locationId != location.locationId) return false;
        if (this.guideId != location.guideId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For example, locationId 7 and guideId 3 give 31 * 7 + 3 = 220.
        int result = locationId;
        result = 31 * result + guideId;
        return result;
    }

    @Override
    public String toString() {
        return "Location{" +
                "locationId=" + locationId +
                ", guideId=" + guideId +
                ", categoryId=" + categoryId +
                ", categorySubId=" + categorySubId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", score=" + score +
                ", isPreviewRestrictable=" + isPreviewRestrictable +
                ", votes=" + votes +
                ", addedToTripCount=" + addedToTripCount +
                '}';
    }

    public boolean hasImageMedia() throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getLocationMediaDao().hasImageMedia(this);
    }

    public List<LocationMedia> getLocationImagesGrouped() throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getLocationMediaDao().getImageMedia(this);
    }

    public LocationTypeLabel getLocationTypeLabel() {
        return LocationTypeLabel.fromId(categorySubId);
    }

    public LocationTypeGroupLabel getLocationTypeGroupLabel() {
        return LocationTypeGroupLabel.fromId(categoryId);
    }

    public boolean isCity() {
        return getLocationTypeLabel() == LocationTypeLabel.CITY;
    }

    public boolean isCountry() {
        return getLocationTypeLabel() == LocationTypeLabel.COUNTRY;
    }

    public boolean isRegion() {
        // True for any location whose sub-type label is neither CITY nor COUNTRY, whatever that
        // label is.
        return !isCity() && !isCountry();
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public boolean isPreviewRestrictable() {
        return this.isPreviewRestrictable == 1;
    }

    public int getIsPreviewRestrictable() {
        return isPreviewRestrictable;
    }

    public void setIsPreviewRestrictable(int isPreviewRestrictable) {
        this.isPreviewRestrictable = isPreviewRestrictable;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Gets the (cached) location object instance representing this location.
     */
    public android.location.Location getAndroidLocation() {
        // Built once, with provider name "garsavex", from the coordinates at that moment; a later
        // setLatitude or setLongitude does not update the cached object.
        if (mAndroidLocation == null) {
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(latitude);
            mAndroidLocation.setLongitude(longitude);
        }
        return mAndroidLocation;
    }

    public boolean hasValidCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public List<LocationPath> getPaths() {
        // Parsed once and then reused, so repeated calls return the same list instance.
        if (mPaths == null) {
            mPaths = LocationPath.ofMultiple(pathsString);
        }
        return mPaths;
    }
}
