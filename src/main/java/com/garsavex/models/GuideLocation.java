package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideLocationDao;

/**
 * A location of a guide together with its name in one language. Rows come from the GuideLocation
 * view (Location joined with LocationLanguage) or from GuideLocationDao's raw queries.
 */
@DatabaseTable(tableName = "GuideLocation", daoClass = GuideLocationDao.class)
public class GuideLocation extends Location {

    private static final long serialVersionUID = -8213406318447712009L;

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CATEGORY_SUB_NAME = "categorySubName";
    public static final String COLUMN_LANGUAGE = "language";

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_CATEGORY_SUB_NAME)
    private String categorySubName;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    public GuideLocation() {
    }

    /**
     * Wraps a chapter: its location data, title (as name), category name and language.
     */
    public GuideLocation(ServerSideChapter chapter) {
        super(chapter);
        if (chapter != null) {
            this.name = chapter.getTitle();
            this.categorySubName = chapter.getCategorySubName();
            this.language = chapter.getLanguage();
        }
    }

    /**
     * A location that exists only in memory, e.g. for a place list item of a guide.
     */
    public GuideLocation(String name, int guideId, float latitude, float longitude) {
        this.name = name;
        setGuideId(guideId);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public String getName() {
        return name;
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public Language getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return "GuideLocation{" +
                "name='" + name + '\'' +
                ", language=" + language +
                ", " + super.toString() +
                '}';
    }
}
