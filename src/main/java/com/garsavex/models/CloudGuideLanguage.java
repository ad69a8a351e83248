/*
 * Maps one row of the GuideLanguage table, recording that a guide is available in a language with
 * its display name, product type and last download time. ORMLite fills and saves the fields
 * through the annotations and reaches the table through CloudGuideLanguageDao, while the getters
 * and setters only hold values.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.util.Date;

/**
 * A language in which a guide is installed on this device. lastDownloadedGuide is the time of the
 * last download of the guide database in that language.
 */
@DatabaseTable(tableName = "GuideLanguage", daoClass = CloudGuideLanguageDao.class)
public class CloudGuideLanguage {

    /**
     * Public column names let DAO queries name these columns; renaming one changes the column the
     * table uses.
     */
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PRODUCT_TYPE = "productType";
    public static final String COLUMN_LAST_DOWNLOADED_GUIDE = "lastDownloadedGuide";

    /**
     * guideId and language form a unique combination, so a guide has at most one row per language.
     */
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_PRODUCT_TYPE)
    private GuideProductType productType;

    /**
     * Stored through DateLongSecondsType rather than ORMLite's default date handling, so reads and
     * writes of this column must agree with that persister.
     */
    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_GUIDE, persisterClass = DateLongSecondsType.class)
    private Date lastDownloadedGuide;

    /**
     * ORMLite needs a no-argument constructor to build an instance for each row it reads.
     */
    public CloudGuideLanguage() {
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GuideProductType getProductType() {
        return productType;
    }

    public void setProductType(GuideProductType productType) {
        this.productType = productType;
    }

    public Date getLastDownloadedGuide() {
        return lastDownloadedGuide;
    }

    public void setLastDownloadedGuide(Date lastDownloadedGuide) {
        this.lastDownloadedGuide = lastDownloadedGuide;
    }

    @Override
    public String toString() {
        // The name is quoted so that empty or padded names stay visible in logs.
        return "CloudGuideLanguage{" +
                "guideId=" + guideId +
                ", language=" + language +
                ", name='" + name + '\'' +
                ", productType=" + productType +
                ", lastDownloadedGuide=" + lastDownloadedGuide +
                '}';
    }
}
