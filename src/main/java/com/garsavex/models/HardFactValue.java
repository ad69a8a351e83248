/*
 * Maps one row of the HardFactValue table, an allowed value tied to a fact type id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.HardFactValueDao;

/**
 * A possible value of a fact type.
 */
@DatabaseTable(tableName = "HardFactValue", daoClass = HardFactValueDao.class)
public class HardFactValue {

    /**
     * The id comes from the data, not from the database, so inserts must supply it.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int factTypeId;

    @DatabaseField
    private String value;
}
