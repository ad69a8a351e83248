/*
 * Maps one row of the LocationMapEntry table, an offline map package keyed by its map location id
 * with name, version, size and timestamps. Identity rests on locationId alone, and a shared
 * comparator sorts entries by name for display.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapEntryDao;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An offline map package (one per map location) with its installed version.
 */
@DatabaseTable(tableName = "LocationMapEntry", daoClass = LocationMapEntryDao.class)
public class LocationMapEntry implements Serializable {

    /**
     * Kept fixed so that serialized entries stay readable while the fields are compatible.
     */
    private static final long serialVersionUID = 6021340598715624520L;

    /**
     * Orders entries by name, ignoring case. Entries without a name come first.
     */
    public static final Comparator<LocationMapEntry> ENTRY_COMPARATOR_ALPHABETIC_ASCENDING = new Comparator<LocationMapEntry>() {
        @Override
        public int compare(LocationMapEntry lhs, LocationMapEntry rhs) {
            // A null name becomes "", which sorts before any non-empty name.
            String lhsName = lhs.getName() != null ? lhs.getName() : "";
            String rhsName = rhs.getName() != null ? rhs.getName() : "";
            // Case is ignored, so "berlin" and "Berlin" compare as 0 and keep the order a stable
            // sort gives them.
            return lhsName.compareToIgnoreCase(rhsName);
        }
    };

    /**
     * The primary key is supplied by the data, so there is one row per map location and saving
     * again with the same id updates that row.
     */
    @DatabaseField(id = true)
    private int locationId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String version;

    @DatabaseField
    private long fileSize;

    @DatabaseField
    private long lastUpdated;

    @DatabaseField
    private long lastGenerated;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getLastGenerated() {
        return lastGenerated;
    }

    public void setLastGenerated(long lastGenerated) {
        this.lastGenerated = lastGenerated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Entries for the same location are equal even when their versions differ, so adding a
        // newer version to a set that already holds the location keeps the old object.
        return locationId == ((LocationMapEntry) o).locationId;
    }

    @Override
    public int hashCode() {
        // Uses locationId directly, which matches equals.
        return locationId;
    }

    @Override
    public String toString() {
        return "LocationMapEntry{" +
                "locationId=" + locationId +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
