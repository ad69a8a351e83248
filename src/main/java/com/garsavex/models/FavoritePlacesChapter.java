package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FavoritePlacesChapterDao;

/**
 * A chapter of the user's favorite places of a guide.
 */
@DatabaseTable(tableName = "FavoritePlacesChapter", daoClass = FavoritePlacesChapterDao.class)
public class FavoritePlacesChapter {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int guideId;

    @DatabaseField
    private String name;
}
