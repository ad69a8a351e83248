package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.DistinctChildCategoryDao;

/**
 * A subcategory (name and location type id) found among the children of a chapter. Rows come from
 * DistinctChildCategoryDao's raw query.
 */
@DatabaseTable(daoClass = DistinctChildCategoryDao.class)
public class DistinctChildCategory {

    @DatabaseField
    private String value;

    @DatabaseField
    private int id;

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }
}
