/*
 * Immutable record of one guide as held by one linked user, carrying its language, product type,
 * name, download dates and optional TransientGuide details. The linked user id encodes ownership:
 * -1 marks an unacquired guide and 0 a guide open to every user, and the access checks compare
 * against it. The staleness checks measure the last guide download against the TransientGuide's
 * major-update date. The name serves as the primary filter text and the TransientGuide keywords as
 * the secondary one. Equality rests only on the guide id plus the linked user id.
 */
package com.garsavex.guide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.FilterHelper;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.TransientGuide;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GuideDataModel implements Serializable, FilterHelper.Filterable {
    /**
     * Sentinel held in the linked user id when no user has acquired the guide; isAcquired tests
     * against it.
     */
    public static final long UNACQUIRED_GUIDE_LINKED_USER_ID = -1;

    private final int mGuideId;
    @NonNull
    private final Language mLanguage;
    @NonNull
    private final LocationTypeLabel mLocationTypeLabel;
    @NonNull
    private final GuideProductType mProductType;
    @NonNull
    private final String mName;
    private final long mLinkedUserId;
    private final boolean mIsValue;
    private final boolean mIsDeleted;
    @Nullable
    private final Date mLastDownloadedGuide;
    @Nullable
    private final Date mLastDownloadedFacilities;
    @Nullable
    private final Date mLastDownloadedPhotos;
    /**
     * Kept as passed in, not copied, and getLinkedUserEmails hands out this same list.
     */
    @NonNull
    private final List<String> mLinkedUserEmails;
    @Nullable
    private final TransientGuide mTransientGuide;
    @NonNull
    private final String mKey;

    public GuideDataModel(final int guideId,
                          @NonNull final Language language,
                          @NonNull final LocationTypeLabel locationTypeLabel,
                          @NonNull final GuideProductType productType,
                          @NonNull final String name,
                          final long linkedUserId,
                          final boolean isValue,
                          final boolean isDeleted,
                          @Nullable final Date lastDownloadedGuide,
                          @Nullable final Date lastDownloadedFacilities,
                          @Nullable final Date lastDownloadedPhotos,
                          @NonNull final List<String> linkedUserEmails,
                          @Nullable final TransientGuide transientGuide,
                          @NonNull final String key) {
        this.mGuideId = guideId;
        this.mLanguage = language;
        this.mLocationTypeLabel = locationTypeLabel;
        this.mProductType = productType;
        this.mName = name;
        this.mLinkedUserId = linkedUserId;
        this.mIsValue = isValue;
        this.mKey = key;
        this.mIsDeleted = isDeleted;
        this.mLastDownloadedGuide = lastDownloadedGuide;
        this.mLastDownloadedFacilities = lastDownloadedFacilities;
        this.mLastDownloadedPhotos = lastDownloadedPhotos;
        this.mLinkedUserEmails = linkedUserEmails;
        this.mTransientGuide = transientGuide;
    }

    @Override
    public String toString() {
        return "GuideDataModel{" +
                "mGuideId=" + mGuideId +
                ", mLanguage=" + mLanguage +
                ", mLocationTypeLabel=" + mLocationTypeLabel +
                ", mProductType=" + mProductType +
                ", mName='" + mName + '\'' +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mIsValue=" + mIsValue +
                ", mIsDeleted=" + mIsDeleted +
                ", mLastDownloadedGuide=" + mLastDownloadedGuide +
                ", mLastDownloadedFacilities=" + mLastDownloadedFacilities +
                ", mLastDownloadedPhotos=" + mLastDownloadedPhotos +
                ", mLinkedUserEmails=" + mLinkedUserEmails +
                ", mTransientGuide=" + mTransientGuide +
                '}';
    }

    public int getGuideId() {
        return mGuideId;
    }

    @NonNull
    public Language getLanguage() {
        return mLanguage;
    }

    @NonNull
    public LocationTypeLabel getLocationTypeLabel() {
        return mLocationTypeLabel;
    }

    @NonNull
    public GuideProductType getProductType() {
        return mProductType;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public boolean isValue() {
        return mIsValue;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    /**
     * Only the guide download date matters; the facilities and photo dates play no part.
     */
    public boolean isDownloaded() {
        return mLastDownloadedGuide != null;
    }

    /**
     * True for any linked user id other than -1, including 0; the argument is not consulted.
     */
    public boolean isAcquired(final long userId) {
        return mLinkedUserId != UNACQUIRED_GUIDE_LINKED_USER_ID;
    }

    public boolean isAccessible(final long userId) {
        // A linked user id of 0 means the guide is accessible to everyone
        return (mLinkedUserId == 0L || mLinkedUserId == userId);
    }

    @Nullable
    public Date getLastDownloadedGuide() {
        return mLastDownloadedGuide;
    }

    @Nullable
    public Date getLastDownloadedFacilities() {
        return mLastDownloadedFacilities;
    }

    @Nullable
    public Date getLastDownloadedPhotos() {
        return mLastDownloadedPhotos;
    }

    @NonNull
    public List<String> getLinkedUserEmails() {
        return mLinkedUserEmails;
    }

    @Nullable
    public TransientGuide getTransientGuide() {
        return mTransientGuide;
    }

    /**
     * Pending only when both dates exist and compareTo reports the major update as later than the
     * last download, that is, it yields 1. A missing TransientGuide, major-update date or download
     * date each give false.
     */
    public boolean isMajorUpdatePending() {
        Date majorUpdateDate = mTransientGuide != null ? mTransientGuide.getMajorUpdate() : null;
        return !(mLastDownloadedGuide == null || majorUpdateDate == null
                || majorUpdateDate.compareTo(mLastDownloadedGuide) != 1);
    }

    /**
     * Returns 0 when either date is missing or when the download is at or after the major update.
     * Otherwise the gap is converted to whole days, truncating, and then divided by 30 in integer
     * arithmetic before the rounding call. So a gap of 75 days gives 2 and a gap of 29 days gives
     * 0.
     */
    public int getMonthsOutdated() {
        Date majorUpdateDate = mTransientGuide != null ? mTransientGuide.getMajorUpdate() : null;
        int monthsOutdated = (mLastDownloadedGuide == null || majorUpdateDate == null
                || mLastDownloadedGuide.compareTo(majorUpdateDate) >= 0) ? 0 :
                (int) Math.ceil(TimeUnit.DAYS.convert(
                        (majorUpdateDate.getTime() - mLastDownloadedGuide.getTime()),
                        TimeUnit.MILLISECONDS) / 30);
        return monthsOutdated;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    @NonNull
    @Override
    public String getFilterString() {
        return mName;
    }

    @Override
    public String getSecondaryFilterString() {
        // Returns null when there is no TransientGuide.
        return (mTransientGuide != null) ? mTransientGuide.getKeywords() : null;
    }

    /**
     * Two models are equal when the guide id and linked user id match, whatever their names,
     * languages or dates. The same guide held by two users therefore gives two distinct entries,
     * and the getClass check keeps a subclass instance from ever equalling a base one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        GuideDataModel guideDataModel = (GuideDataModel) o;
        return mGuideId == guideDataModel.mGuideId && mLinkedUserId == guideDataModel.mLinkedUserId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, folding the long user id to an int by XORing its
        // high and low 32 bits; guide id 7 with user id 5 gives 31*7+5 = 222.
        int result = mGuideId;
        result = 31 * result + (int) (mLinkedUserId ^ (mLinkedUserId >>> 32));
        return result;
    }
}
