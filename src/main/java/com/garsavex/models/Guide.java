package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * A guide in one language: the guide's own location (locationId equals guideId) plus its name,
 * language and product type. Rows come from GuideDao's raw query. Store data (product ids,
 * publisher) is held in memory only and set by whoever builds the guide; TransientGuide adds the
 * rest of the server listing.
 */
@DatabaseTable(daoClass = GuideDao.class)
public class Guide extends Location implements Serializable, Cloneable, PurchasableItem {

    private static final long serialVersionUID = -4506306051585613853L;

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_PRODUCT_TYPE = "productType";

    /**
     * GuideMetaData key holding the ISO country code of the guide's destination.
     */
    private static final String META_DATA_KEY_COUNTRY_CODE = "country_code";

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_PRODUCT_TYPE)
    private GuideProductType productType;

    private String mInAppProductId;
    private String mMarketProductCode;
    private int mMainPublisherId;

    /**
     * The offline map entry a map download or deletion task of this guide works on.
     */
    private LocationMapEntry mPendingMapEntry;

    public Guide() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The guide's display title, which is its name.
     */
    public String getTitle() {
        return name;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public GuideProductType getProductType() {
        return productType;
    }

    public void setProductType(GuideProductType productType) {
        this.productType = productType;
    }

    /**
     * Without a separate common name, the guide's name is used.
     */
    public String getCommonName() {
        return name;
    }

    public String getInAppProductId() {
        return mInAppProductId;
    }

    public void setInAppProductId(String inAppProductId) {
        mInAppProductId = inAppProductId;
    }

    public String getMarketProductCode() {
        return mMarketProductCode;
    }

    public void setMarketProductCode(String marketProductCode) {
        mMarketProductCode = marketProductCode;
    }

    /**
     * No store price is known for a plain guide.
     */
    public String getFormattedPrice() {
        return null;
    }

    public String getDiscountText() {
        return null;
    }

    public int getContentPartnerProductId() {
        return 0;
    }

    public int getMainPublisherId() {
        return mMainPublisherId;
    }

    public void setMainPublisherId(int mainPublisherId) {
        mMainPublisherId = mainPublisherId;
    }

    public Publisher getMainPublisher() {
        return Publisher.fromPublisherId(mMainPublisherId);
    }

    /**
     * Unique per guide, trip and language, in the form "guideId|tripId|language", e.g. "42|0|en".
     */
    public String getStringKey() {
        return getGuideId() + "|" + getTripId() + "|" + language;
    }

    public LocationMapEntry getPendingMapEntry() {
        return mPendingMapEntry;
    }

    public void setPendingMapEntry(LocationMapEntry pendingMapEntry) {
        mPendingMapEntry = pendingMapEntry;
    }

    /**
     * The guide's locations in its language that have an image.
     */
    public List<GuideLocation> getLocationsWithImages() throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideLocationDao()
                .queryBuilder()
                .where()
                .eq(Location.COLUMN_GUIDE_ID, getGuideId())
                .and()
                .eq(GuideLocation.COLUMN_LANGUAGE, language)
                .and()
                .eq(Location.COLUMN_HAS_IMAGE, true)
                .query();
    }

    public List<MapBoundaries> getMapBoundaries() throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getMapBoundariesDao()
                .queryBuilder()
                .where()
                .eq(MapBoundaries.COLUMN_GUIDE_ID, getGuideId())
                .query();
    }

    /**
     * The ISO country code of the guide's destination from the guide's metadata, or null when the
     * guide has none or it could not be read.
     */
    public String getCountryCode() {
        try {
            GuideMetaData metaData = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideMetaDataDao()
                    .getForGuideLanguageAndKey(getGuideId(), language, META_DATA_KEY_COUNTRY_CODE);
            return metaData != null ? metaData.getValue() : null;
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not read the country code of guide " + getGuideId(), e);
            return null;
        }
    }

    /**
     * The guide as the root of its chapter tree: a chapter whose child view is the guide, so its
     * children are the top level chapters (current view id equal to the guide id).
     */
    public ServerSideChapter getSscEquivalent() {
        ServerSideChapter chapter = new ServerSideChapter();
        chapter.setLocationId(getLocationId());
        chapter.setGuideId(getGuideId());
        chapter.setTripId(getTripId());
        chapter.setParentId(getParentId());
        chapter.setCategoryId(getCategoryId());
        chapter.setCategorySubId(getCategorySubId());
        chapter.setLatitude(getLatitude());
        chapter.setLongitude(getLongitude());
        chapter.setHasImage(getHasImage());
        chapter.setMediaSourceType(getMediaSourceType());
        chapter.setMediaSourceAuthor(getMediaSourceAuthor());
        chapter.setLanguage(language);
        chapter.setTitle(name);
        chapter.setChildViewId(getGuideId());
        return chapter;
    }

    /**
     * The top level chapters of the guide.
     */
    public List<ServerSideChapter> getServerSideChapters() throws SQLException {
        return getSscEquivalent().getChildChapters();
    }

    /**
     * The number of POIs of the guide, 0 when they could not be counted.
     */
    public int getCommunicatedLocationCount() {
        try {
            return (int) DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getLocationDao()
                    .queryBuilder()
                    .where()
                    .eq(Location.COLUMN_GUIDE_ID, getGuideId())
                    .and()
                    .gt(Location.COLUMN_LOCATION_ID, 0)
                    .and()
                    .lt(Location.COLUMN_LOCATION_ID, Location.POI_OFFSET)
                    .countOf();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not count the locations of guide " + getGuideId(), e);
            return 0;
        }
    }

    @Override
    public String toString() {
        return "Guide{" +
                "guideId=" + getGuideId() +
                ", name='" + name + '\'' +
                ", language=" + language +
                ", productType=" + productType +
                '}';
    }
}
