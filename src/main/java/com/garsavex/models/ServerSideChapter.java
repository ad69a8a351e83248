/*
 * Models one row of a server-side chapter view as an ORMLite entity that extends Location,
 * together with the integer view ids and id ranges used to classify chapters. Each chapter sits in
 * a tree described by its ancestor, parent, current and child view ids. The is... predicates
 * compare the location id, the current view id or the child view id against the constants, while
 * the item-type predicates decode listItemTypeId. Tree navigation and fact lookups reach a
 * per-guide database through DBHelperFactory, keyed by the guide id, so the guide id must be set
 * before any of them run. The fact helpers catch SQL failures and fall back to false or an empty
 * string.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import java.sql.SQLException;
import java.util.List;

/**
 * Navigation methods below query this table through ServerSideChapterDao, obtained from the
 * per-guide helper.
 */
@DatabaseTable(daoClass = ServerSideChapterDao.class, tableName = "ViewServerSideChapter")
public class ServerSideChapter extends Location {
    /**
     * Core chapter view ids. Checks named is...Chapter compare them with the location id, which
     * identifies the chapter entry itself. Checks named isIn... compare them with currentViewId,
     * which holds for entries listed inside that chapter.
     */
    public static final int CORE_CHAPTER_HIGHLIGHTS = 1200000001;
    public static final int CORE_CHAPTER_CITIES = 1000000001; //The view id for cities
    public static final int CORE_CHAPTER_REGIONS = 1000000000; //The view id for regions
    public static final int CORE_CHAPTER_ATTRACTIONS = 1000000004; //The view id for the attractions chapter
    @Deprecated
    public static final int CORE_CHAPTER_COUNTRY_ESSENTIALS = 1000000104;
    public static final int CORE_CHAPTER_INTRODUCTION = 1000000101; //The view id for the introduction chapter
    public static final int CORE_CHAPTER_GARSAVEX_RECOMMENDS = 1000000106;
    public static final int CORE_CHAPTER_GASTRONOMY = 1000000008;
    public static final int CORE_CHAPTER_NIGHTLIFE = 1000000011;
    public static final int CORE_CHAPTER_SHOPPING = 1000000009; //The view id for the shopping chapter
    public static final int CORE_CHAPTER_ACCOMMODATIONS = 1000000007; //The view id for the accommodations chapter
    public static final int CORE_CHAPTER_NEIGHBORHOODS = 1000000015; //The view id for the neigborhoods chapter
    @Deprecated
    public static final int CORE_CHAPTER_REGIONS_OLD = 1000000115; //The view id for regions
    public static final int CORE_CHAPTER_SUBWAY_MAP = 1000000112;
    @Deprecated
    public static final int CORE_CHAPTER_TOP_THINGS_TO_DO = 1000000102;
    public static final int CORE_CHAPTER_MUST_KNOW = 1000000113;
    @Deprecated
    public static final int CORE_CHAPTER_COUNTRY_AND_REGION_HIGHLIGHTS = 1000000114;
    public static final int CORE_CHAPTER_COUNTRY_INFO = 1000000124;
    public static final int CORE_CHAPTER_WALKS = 1000000119;
    public static final int CORE_CHAPTER_TOURS = 1000000120;
    public static final int CORE_CHAPTER_GUIDED_TOURS = 1000000607;
    public static final int CORE_CHAPTER_NATIONAL_PARKS = 1000000027;
    public static final int CORE_CHAPTER_SPORTS_AND_LEISURE = 1000000125;
    public static final int CORE_CHAPTER_TOURS_AND_ACTIVITIES = 1000000122;
    public static final int CORE_CHAPTER_EVENTS_AND_FESTIVALS = 1000000123;
    public static final int CORE_CHAPTER_SPA_AND_WELLNESS = 1000000121;
    public static final int CORE_CHAPTER_TOP_DESTINATIONS = 1000000116;
    public static final int CORE_CHAPTER_FLIGHTS = 1000000610;
    public static final int CORE_CHAPTER_TRAVEL_DEALS = 1000000609;
    public static final int CORE_CHAPTER_NEAR_ME_NOW = 1000000127;
    public static final int CORE_CHAPTER_MASTERCARD_PRICELESS_CITY = 1000000612;
    @Deprecated
    public static final int CORE_CHAPTER_AUSTRIAN_AIRLINES = 1000000611;
    public static final int CORE_CHAPTER_MASTERCARD_AUSTRIA = 1000000613;
    private static final long serialVersionUID = -5974331003630499398L;
    /**
     * These column names equal the field names, since ORMLite names a column after its field
     * unless columnName is given.
     */
    public static final String COLUMN_ANCESTOR_VIEW_ID = "ancestorViewId";
    public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
    public static final String COLUMN_CURRENT_VIEW_ID = "currentViewId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_ITEM_TYPE_ID = "listItemTypeId";
    public static final String COLUMN_PARENT_VIEW_ID = "parentViewId";
    public static final String COLUMN_POSSIBLE_CHILD_COUNT = "possibleChildCount";
    /**
     * Id space boundaries. Ids from 1200000000 up to 1500000000 form the trip space, trip guru ids
     * use the first band of 100000000, and trip introduction ids start at 1300000000. My-guide
     * view ids are the guide id plus 1500000000.
     */
    public static final int TRIP_ID_OFFSET = 1400000000;
    public static final int TW_TRIP_GURU_ID_OFFSET = 1200000000;
    public static final int TW_TRIP_GURU_ID_OFFSET_SIZE = 100000000;
    public static final int TRIP_INTRODUCTION_OFFSET = 1300000000;
    public static final int TRIP_INTRODUCTION_OFFSET_SIZE = 100000000;
    public static final int MY_GUIDE_ID_OFFSET = 1500000000;
    public static final String COLUMN_POSITION = "position";
    public static final int ESSENTIAL_LOCATION_ID_SPACE_BEGIN = 1100000000;
    public static final int ESSENTIAL_LOCATION_ID_SPACE_END = 1200000000;
    public static final int TRIP_LOCATION_ID_SPACE_BEGIN = 1200000000;
    public static final int TRIP_LOCATION_ID_SPACE_END = 1500000000;
    public static final int MEDIA_LOCATION_ID_SPACE_BEGIN = 1600000000;
    /**
     * Nothing in this class assigns this field; its value comes from the commonName column when
     * ORMLite loads a row.
     */
    @DatabaseField(columnName = "commonName")
    private String mCommonName;
    @DatabaseField
    private int ancestorViewId = 0;
    /**
     * parentViewId, language, currentViewId and childViewId are all marked uniqueCombo, so an
     * ORMLite-created table admits one row per combination of the four.
     */
    @DatabaseField(uniqueCombo = true)
    private int parentViewId = 0;
    @DatabaseField(uniqueCombo = true)
    private Language language;
    @DatabaseField
    private String categorySubName;
    @DatabaseField
    private String title;
    @DatabaseField
    private int possibleChildCount;
    @DatabaseField
    private int listItemTypeId;
    @DatabaseField
    private int contentSourceId;
    @DatabaseField(uniqueCombo = true)
    private int currentViewId;
    @DatabaseField(uniqueCombo = true)
    private int childViewId;
    @DatabaseField(columnName = "iconId")
    private int mIconId;
    @DatabaseField
    private int position;

    public ServerSideChapter() {
    }

    /**
     * Takes language, category sub name and title from the guide location; the title comes from
     * the location's name. With a null item these fields keep their defaults.
     */
    public ServerSideChapter(GuideLocation item) {
        super(item);
        if (item != null) {
            this.language = item.getLanguage();
            this.categorySubName = item.getCategorySubName();
            this.title = item.getName();
        }

    }

    /**
     * Copy constructor, also used by SscTourContainer. A null source leaves every field set here
     * at its default.
     */
    public ServerSideChapter(ServerSideChapter ssc) {
        super(ssc);
        if (ssc != null) {
            this.title = ssc.title;
            this.possibleChildCount = ssc.possibleChildCount;
            this.listItemTypeId = ssc.listItemTypeId;
            this.contentSourceId = ssc.contentSourceId;
            this.ancestorViewId = ssc.ancestorViewId;
            this.parentViewId = ssc.parentViewId;
            this.currentViewId = ssc.currentViewId;
            this.childViewId = ssc.childViewId;
            this.mIconId = ssc.mIconId;
            this.language = ssc.language;
            this.position = ssc.position;
            this.categorySubName = ssc.categorySubName;
        }
    }

    /**
     * Loads the owning guide from the per-guide database, using the guide id, trip id and this
     * chapter's language.
     */
    public Guide getGuide() throws SQLException {
        Guide guide = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuide(getGuideId(), getTripId(), getLanguage());

        return guide;
    }

    public boolean isIntroductionChapter() {
        return getChildViewId() == CORE_CHAPTER_INTRODUCTION;
    }

    /**
     * True for child view ids strictly between 1300000000 and 1400000000. For example, 1300000005
     * passes both tests, since 5 < 100000000, while 1300000000 itself fails the first test.
     */
    public boolean isTripIntroductionChapter() {
        return getChildViewId() > TRIP_INTRODUCTION_OFFSET && getChildViewId() - TRIP_INTRODUCTION_OFFSET < TRIP_INTRODUCTION_OFFSET_SIZE;
    }

    /**
     * Matches when either the current or the child view id equals guide id plus 1500000000. For
     * guide 42 that value is 1500000042.
     */
    @Deprecated
    public boolean isMyGuideChapter() {
        return getCurrentViewId() == getGuideId() + MY_GUIDE_ID_OFFSET || getChildViewId() == getGuideId() + MY_GUIDE_ID_OFFSET;
    }

    /**
     * True for child view ids strictly between 1200000000 and 1300000000, such as 1200000007.
     */
    public boolean isTripGuruGuideChapter() {
        return childViewId > TW_TRIP_GURU_ID_OFFSET && (childViewId - TW_TRIP_GURU_ID_OFFSET) < TW_TRIP_GURU_ID_OFFSET_SIZE;
    }

    /**
     * Broader than the trip guru test: it accepts any child view id strictly between 1200000000
     * and 1500000000, so trip guru and trip introduction ids both count.
     */
    public boolean isTrip() {
        return (childViewId > TW_TRIP_GURU_ID_OFFSET && childViewId < MY_GUIDE_ID_OFFSET);
    }

    public boolean isEssentialsText() {
        return getItemType() == ListItemType.EssentialsTextItem;
    }

    public boolean isEssentialsQuestion() {
        return getItemType() == ListItemType.EssentialsQuestionsItem;
    }

    public boolean isGarsavexRecommends() {
        return (this.getLocationId() == CORE_CHAPTER_GARSAVEX_RECOMMENDS);
    }

    public boolean isInGarsavexRecommends() {
        return (this.currentViewId == CORE_CHAPTER_GARSAVEX_RECOMMENDS);
    }

    public boolean isCategoryListItem() {
        return getItemType() == ListItemType.CategoryListItem;
    }

    public boolean isGalleryParent() {
        return getItemType() == ListItemType.GalleryParentItem;
    }

    public boolean isSinglePoiDetail() {
        return getItemType() == ListItemType.POIDetailItem;
    }

    public boolean isGalleryImage() {
        return this.getItemType() == ListItemType.GalleryItem;
    }

    public boolean isStub() {
        return this.getItemType() == ListItemType.STUB;
    }

    public boolean isWebViewItem() {
        return this.getItemType() == ListItemType.WebViewItem;
    }

    /**
     * A chapter is top level when its current view is the guide's own id.
     */
    public boolean isTopLevelChapter() {
        return this.currentViewId == getGuideId();
    }

    /**
     * Compares parentViewId with guide id plus 1500000000, the same value that isMyGuideChapter
     * looks for.
     */
    public boolean isInMyGuide() {
        return this.parentViewId == MY_GUIDE_ID_OFFSET + getGuideId();
    }

    public boolean isNearMeNow() {
        return this.getLocationId() == CORE_CHAPTER_NEAR_ME_NOW;
    }

    public boolean isTravelDealsChapter() {
        return this.getLocationId() == CORE_CHAPTER_TRAVEL_DEALS;
    }

    public boolean isInTravelDeals() {
        return getCurrentViewId() == CORE_CHAPTER_TRAVEL_DEALS;
    }

    public boolean isFlights() {
        return this.getLocationId() == CORE_CHAPTER_FLIGHTS;
    }

    public boolean isMasterCardPricelessCityChapter() {
        return this.getLocationId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
    }

    public boolean isInMasterCardPricelessCityChapter() {
        return this.getCurrentViewId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
    }

    public boolean isAustrianAirlinesChapter() {
        return this.getLocationId() == CORE_CHAPTER_AUSTRIAN_AIRLINES;
    }

    public boolean isMasterCardAustriaChapter() {
        return this.getLocationId() == CORE_CHAPTER_MASTERCARD_AUSTRIA;
    }

    /**
     * Returns this object itself, typed as its Location base.
     */
    public Location getLocation() {
        return this;
    }

    /**
     * Asks the DAO for every parent of this chapter; getParentChapter returns only the first one.
     */
    public List<ServerSideChapter> parentChapter() throws SQLException {
        int guideId = this.getGuideId();
        ServerSideChapterDao locDao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getServerSideChapterDao();

        return locDao.getParentChapters(this);
    }

    /**
     * Child view id 1000000103 is reported as having children without any query. A
     * possibleChildCount of exactly 1 is verified by loading all children and testing the list
     * size. Any other count is trusted as stored, so 0 or a negative value means none and 2 or
     * more means some.
     */
    public boolean hasChildren() throws SQLException {
        boolean hasChildren = true;

        if (this.childViewId == 1000000103) {
            return true;
        } else if (possibleChildCount == 1) {
            hasChildren = getChildChapters().size() > 0;
        } else {
            hasChildren = possibleChildCount > 0;
        }
        return hasChildren;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPossibleChildCount() {
        return possibleChildCount;
    }

    public void setPossibleChildCount(int possibleChildCount) {
        this.possibleChildCount = possibleChildCount;
    }

    /**
     * Converts the stored id through ListItemType.get on every call; all the item-type predicates
     * above go through here.
     */
    public ListItemType getItemType() {
        return ListItemType.get(listItemTypeId);
    }

    /**
     * Stores only the type's id, so later reads depend on how ListItemType.get maps that id back.
     */
    public void setItemType(ListItemType itemType) {
        this.listItemTypeId = itemType.getId();
    }

    public int getListItemTypeId() {
        return listItemTypeId;
    }

    public void setListItemTypeId(int listItemTypeId) {
        this.listItemTypeId = listItemTypeId;
    }

    public int getContentSourceId() {
        return contentSourceId;
    }

    public void setContentSourceId(int contentSourceId) {
        this.contentSourceId = contentSourceId;
    }

    public int getAncestorViewId() {
        return ancestorViewId;
    }

    public void setAncestorViewId(int ancestorViewId) {
        this.ancestorViewId = ancestorViewId;
    }

    public int getParentViewId() {
        return parentViewId;
    }

    public void setParentViewId(int parentViewId) {
        this.parentViewId = parentViewId;
    }

    public int getCurrentViewId() {
        return currentViewId;
    }

    public void setCurrentViewId(int currentViewId) {
        this.currentViewId = currentViewId;
    }

    public int getChildViewId() {
        return childViewId;
    }

    public void setChildViewId(int childViewId) {
        this.childViewId = childViewId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Passes the given limit and offset straight to the DAO. The no-argument form passes 0 for
     * both, and hasChildren uses that form.
     */
    public List<ServerSideChapter> getChildChapters(long limit, long offset) throws SQLException {
        int guideId = this.getGuideId();

        ServerSideChapterDao locDao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getServerSideChapterDao();

        return locDao.getChildChapters(this, limit, offset);
    }

    public List<ServerSideChapter> getChildChapters() throws SQLException {
        return getChildChapters(0, 0);
    }

    /**
     * Returns false both when no child POIs exist and when the DAO query throws; the failure is
     * only logged.
     */
    public boolean hasChildPois(){
        boolean hasPois = false;
        try {
            int guideId = this.getGuideId();
            ServerSideChapterDao dao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getServerSideChapterDao();

            hasPois = dao.hasChildPois(this);
        } catch (SQLException sqle) {
            TwLog.e(this.getClass(), "Could not load child chapters!", sqle);
        }

        return hasPois;
    }

    /**
     * Returns the first parent chapter the DAO reports. Unlike hasChildPois, it lets SQLException
     * propagate to the caller.
     */
    public ServerSideChapter getParentChapter() throws SQLException {
        int guideId = this.getGuideId();

        ServerSideChapterDao locDao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getServerSideChapterDao();

        return locDao.getFirstParentChapter(this);
    }

    public boolean isGuidedToursChapter() {
        return this.getLocationId() == CORE_CHAPTER_GUIDED_TOURS;
    }

    /**
     * Decided through the visual identity mapping rather than the location id. The identity built
     * from location id, icon id and guide id must report the accommodations chapter id, so the
     * result depends on that mapping.
     */
    public boolean isAccommodationsChapter() {
        SscVisualIdentityManager identityManager = SscVisualIdentityManager.getInstance();

        return identityManager.getIdentity(getLocationId(), getIconId(), getGuideId()).getChapterId() == CORE_CHAPTER_ACCOMMODATIONS;
    }

    public boolean isInGuidedToursChapter() {
        return this.getCurrentViewId() == CORE_CHAPTER_GUIDED_TOURS;
    }

    /**
     * Two chapters are equal when they have the same concrete class, equal Location state, item
     * type id, content source id, child view id and language. Title, position and the other view
     * ids are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ServerSideChapter that = (ServerSideChapter) o;

        if (listItemTypeId != that.listItemTypeId) return false;
        if (contentSourceId != that.contentSourceId) return false;
        if (childViewId != that.childViewId) return false;
        return language == that.language;

    }

    /**
     * Folds the same fields that equals compares with the 31 multiplier, counting a null language
     * as 0, so equal chapters hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + listItemTypeId;
        result = 31 * result + contentSourceId;
        result = 31 * result + childViewId;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ServerSideChapter{" +
                "title='" + title + '\'' +
                ", language=" + language +
                ", position=" + position +
                ", ancestorViewId=" + ancestorViewId +
                ", parentViewId=" + parentViewId +
                ", currentViewId=" + currentViewId +
                ", childViewId=" + childViewId +
                ", contentSourceId=" + contentSourceId +
                ", listItemTypeId=" + listItemTypeId +
                ", possibleChildCount=" + possibleChildCount +
                ", categorySubName='" + categorySubName + '\'' +
                "} " + super.toString();
    }

    public String getCategorySubName() {
        return categorySubName;
    }


    public void setCategorySubName(String categorySubName) {
        this.categorySubName = categorySubName;
    }

    /**
     * Reads the EXT_IMAGE_URL fact in this chapter's language. A failed query or a missing fact
     * yields an empty string.
     */
    public String getExternalImageUrl() {
        Fact externalImageUrl;
        try {
            externalImageUrl = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, language, FactType.EXT_IMAGE_URL);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not load external image URL!", e);
            return "";
        }
        return externalImageUrl != null ? StringUtils.emptyIfNull(externalImageUrl.getValue()) : "";
    }

    /**
     * Queries by location id, guide id, language and fact type id. A query failure is logged with
     * the title and returns false, the same result as an absent fact.
     */
    public boolean hasFact(FactType factType) {
        boolean hasFact = false;
        try {
            hasFact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().factExists(getLocationId(), getGuideId(), getLanguage(), factType.id);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not determine whether fact exists for location: " + getTitle(), e);
        }

        return hasFact;
    }

    /**
     * Returns the value of the fact row when one is found. A missing row or a printed SQLException
     * both fall through to the empty string.
     */
    public String getFactValue(FactType type) {
        try {
            Fact f = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, getLanguage(), type);

            if (f != null) {
                return f.getValue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * isAccommodationsChapter passes this icon id to the visual identity lookup.
     */
    public int getIconId() {
        return mIconId;
    }

    public String getCommonName() {
        return mCommonName;
    }

}
