/*
 * Maps one row of the FacilityGroup table, a facility type group in one language. Equality and
 * hashing use the group id and language rather than the row id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FacilityTypeGroupDao;

/**
 * A group of facility types (e.g. public transport) in one language.
 */
@DatabaseTable(tableName = "FacilityGroup", daoClass = FacilityTypeGroupDao.class)
public class FacilityTypeGroup {

    /**
     * Assigned by the database on insert and ignored by equals and hashCode.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int facilityGroupId;

    @DatabaseField
    private Language language;

    @DatabaseField
    private int seqOrder;

    @DatabaseField
    private String name;

    public int getFacilityGroupId() {
        return facilityGroupId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FacilityTypeGroup that = (FacilityTypeGroup) o;
        // Two rows describing the same group in the same language compare equal even if their
        // generated ids differ.
        return facilityGroupId == that.facilityGroupId && language == that.language;
    }

    @Override
    public int hashCode() {
        // Matches equals. For example, group 1 with a language of ordinal 2 hashes to 31 * 1 + 2 =
        // 33, and a null language adds 0.
        return 31 * facilityGroupId + (language != null ? language.ordinal() : 0);
    }
}
