/*
 * ORMLite entity for a point of interest in a guide; its ids, coordinates, name and description
 * map to columns of the Facility table. Its localized FacilityType is loaded on demand from the
 * facilities database selected by the guide id, cached on the instance and reloaded when a
 * different language is requested. setFacilityType can fill that cache in advance. A transient
 * android Location is built lazily from the coordinates, and equality and hashing use only the
 * generated id and the name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "Facility", daoClass = FacilityDao.class)
public class Facility implements Serializable {
    private static final long serialVersionUID = 1117911554579084419L;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_FACILITY_NAME = "facilityName";
    public static final String COLUMN_FACILITY_DESCRIPTION = "facilityDescription";


	@DatabaseField(generatedId = true, columnName = COLUMN_ID)
	private int mId;
	@DatabaseField(columnName = COLUMN_GUIDE_ID)
	private int mGuideId;
	@DatabaseField(columnName = COLUMN_TRIP_ID)
	private int mTripId;
	@DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
	private int mFacilityTypeId;
	@DatabaseField(columnName = COLUMN_LATITUDE)
	private double mLatitude;
	@DatabaseField(columnName = COLUMN_LONGITUDE)
	private double mLongitude;
	@DatabaseField(columnName = COLUMN_FACILITY_NAME)
	private String mFacilityName;
	@DatabaseField(columnName = COLUMN_FACILITY_DESCRIPTION)
	private String mFacilityDescription;

	/**
	 * Not a database column; it is cached state for getFacilityType and is kept with the object,
	 * including through Java serialization.
	 */
	private FacilityType mFacilityType;

    /**
     * Lazily initialized {@link android.location.Location} object for {@link Facility}'s latitude and longitude.
     */
    private transient android.location.Location mAndroidLocation;

    public int getId() {
        return mId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public int getTripId() {
        return mTripId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getFacilityName() {
        return mFacilityName;
    }

    public String getFacilityDescription() {
        return mFacilityDescription;
    }

    public int getFacilityTypeId() {
        return mFacilityTypeId;
    }

    /**
     * No further {@link com.garsavex.models.FacilityType} query is necessary.
     * Only use if you are confident that the given {@link com.garsavex.models.FacilityType} matches the {@link com.garsavex.models.FacilityType} you will request via
     * calling {@link #getFacilityType(Language)}.
     */
    public void setFacilityType(FacilityType facilityType) {
        mFacilityType = facilityType;
    }

    /**
     * Returns the cached type when its language is the same reference as appLanguage. Otherwise it
     * queries the first row matching that language and this facility's type id in this guide's
     * facilities database. A found type also has its group loaded and cached at once, using the
     * same guide id. On SQLException the error is logged and the previous value is returned, which
     * may be null or in another language.
     */
    public FacilityType getFacilityType(Language appLanguage) {
        if (mFacilityType == null || mFacilityType.getLanguage() != appLanguage) {
            try {
                mFacilityType = DBHelperFactory.getHelper(getGuideId(), DatabaseType.FACILITIES).getFacilityTypeDao()
                        .queryBuilder().where().eq(FacilityType.COLUMN_LANGUAGE, appLanguage).and().eq(
                                FacilityType.COLUMN_FACILITY_TYPE_ID, mFacilityTypeId).queryForFirst();
                if (mFacilityType != null) {
                    mFacilityType.getFacilityTypeGroup(getGuideId());
                }
            } catch (SQLException e) {
                TwLog.e(getClass(), "Can't query facility type! ", e);
            }
        }

        return mFacilityType;
    }

    public android.location.Location getAndroidLocation() {
        if (mAndroidLocation == null) {
            // Built once and reused; this class has no setters for the coordinates, so the cached
            // Location stays in line with them. Because it is transient, it is rebuilt after
            // deserialization.
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(mLatitude);
            mAndroidLocation.setLongitude(mLongitude);
        }

        return mAndroidLocation;
    }

    @Override
    public String toString() {
        return "Facility{mId=" + mId + ", mGuideId=" + mGuideId + ", mFacilityTypeId=" + mFacilityTypeId + ", mLatitude=" + mLatitude +
                        ", mLongitude=" + mLongitude + ", mFacilityName='" + mFacilityName + '\'' + ", mFacilityDescription='" +
                        mFacilityDescription + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Facility)) {
            return false;
        }

        Facility facility = (Facility) o;

        // Only id and name are compared, and hashCode uses the same two fields, so equal
        // facilities always hash alike.
        if (mId != facility.mId) {
            return false;
        }
        if (mFacilityName != null ? !mFacilityName.equals(facility.mFacilityName) : facility.mFacilityName != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = mId;
        result = 31 * result + (mFacilityName != null ? mFacilityName.hashCode() : 0);
        return result;
    }

    public boolean hasValidCoordinates() {
        // Treats exactly (0, 0) as missing coordinates; for example, latitude 0 with longitude
        // 12.5 still counts as valid.
        return mLatitude != 0D || mLongitude != 0D;
    }
}
