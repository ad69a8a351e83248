/*
 * ORMLite entity for a localized facility category, with one row per type id and language that
 * holds sort order, name, group id and minimum zoom level. Its FacilityTypeGroup is looked up
 * lazily by language and group id in the facilities database selected by a guide id, then cached
 * on the instance. Equality and hashing combine the row id, type id and language.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FacilityTypeDao;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "FacilityType", daoClass = FacilityTypeDao.class)
public class FacilityType implements Serializable {
    private static final long serialVersionUID = 366036224788934195L;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";
    public static final String COLUMN_FACILITY_TYPE_NAME = "facilityTypeName";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_FACILITY_GROUP_ID = "facilityGroupId";
    public static final String COLUMN_MIN_ZOOM_LEVEL = "minZoomLevel";

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private int mId;

    @DatabaseField(columnName = COLUMN_SEQ_ORDER)
    private int mSeqOrder;

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int mTypeId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language mLanguage;
    
    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_ID)
    private int mFacilityGroupId;

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_MIN_ZOOM_LEVEL)
    private int mMinZoomLevel;

    /**
     * Not a column; it is filled by getFacilityTypeGroup or setFacilityTypeGroup.
     */
    private FacilityTypeGroup mFacilityTypeGroup;

    public Language getLanguage() {
        return mLanguage;
    }

    /**
     * Queries only while nothing is cached. Once a group is set, later calls return it whatever
     * guideId is passed, even if the language or group id were changed through the setters. A null
     * query result is not cached, so the next call queries again, and SQLException propagates to
     * the caller.
     */
    public FacilityTypeGroup getFacilityTypeGroup(int guideId) throws SQLException {
        if (mFacilityTypeGroup == null) {
            mFacilityTypeGroup = DBHelperFactory.getHelper(guideId, DatabaseType.FACILITIES).getFacilityTypeGroupDao()
                    .queryBuilder().where().eq(COLUMN_LANGUAGE, mLanguage).and().eq(
                            COLUMN_FACILITY_GROUP_ID, mFacilityGroupId).queryForFirst();
        }

        return mFacilityTypeGroup;
    }

    public String getName() {
		return mName;
	}

    public int getTypeId() {
        return mTypeId;
    }
    
	public void setId(int id) {
		mId = id;
	}

	public void setSeqOrder(int seq_order) {
		mSeqOrder = seq_order;
	}

	public void setTypeId(int type_id) {
		mTypeId = type_id;
	}

	public void setLanguage(Language language) {
		mLanguage = language;
	}

	public void setFacilityGroupId(int facilityGroupId) {
		mFacilityGroupId = facilityGroupId;
	}

	public int getFacilityGroupId() {
		return mFacilityGroupId;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getMinZoomLevel() {
		return mMinZoomLevel;
	}

	public void setMinZoomLevel(int mMinZoomLevel) {
		this.mMinZoomLevel = mMinZoomLevel;
	}
	
	public void setFacilityTypeGroup(FacilityTypeGroup mFacilityTypeGroup) {
        this.mFacilityTypeGroup = mFacilityTypeGroup;
    }

    @Override
    public String toString() {
        return "FacilityType{" + "mId=" + mId + ", mSeqOrder=" + mSeqOrder + ", mTypeId=" + mTypeId + ", mLanguage=" + mLanguage +
                        ", mFacilityGroupId=" + mFacilityGroupId + ", mName='" + mName + '\'' + ", mMinZoomLevel=" + mMinZoomLevel + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FacilityType)) {
            return false;
        }

        FacilityType that = (FacilityType) o;

        if (mId != that.mId) {
            return false;
        }
        if (mTypeId != that.mTypeId) {
            return false;
        }
        // Language is compared by reference, the same way Facility compares it.
        if (mLanguage != that.mLanguage) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, each step multiplying the running result by
        // 31.
        int result = mId;
        result = 31 * result + mTypeId;
        result = 31 * result + (mLanguage != null ? mLanguage.hashCode() : 0);
        return result;
    }

}
