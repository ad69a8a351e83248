/*
 * ORMLite row of table LocationChapters. Only the text, author id and url can be read; the other
 * columns say which location, guide, trip, language and type a row belongs to.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A text chapter (HTML) of a location in one language, of a given chapter type.
 */
@DatabaseTable(tableName = "LocationChapters")
public class Chapter implements Serializable {

    private static final long serialVersionUID = -6152336700962391514L;

    @DatabaseField
    private int locationId;

    @DatabaseField
    private int guideId;

    @DatabaseField
    private int tripId;

    @DatabaseField
    private Language language;

    @DatabaseField
    private int typeId;

    /**
     * The Java name differs from the column, so queries must use "chapter".
     */
    @DatabaseField(columnName = "chapter")
    private String chapterText;

    @DatabaseField
    private int authorId;

    @DatabaseField
    private String url;

    public String getChapterText() {
        return chapterText;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getUrl() {
        return url;
    }
}
