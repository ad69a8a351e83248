package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A provider of bookable tours, referenced by Tour.tourProviderId.
 */
@DatabaseTable(tableName = "TourProvider")
public class TourProvider {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;
}
