/*
 * Immutable record of one guide purchase recovered for a user: the guide's id, language,
 * location-type label and name, the buyer's id and email, the mobile sale id and the purchase
 * date. It carries the same data as GuideMobileSale plus the date, but its constructor puts the
 * language before the location-type label.
 */
package com.garsavex.guide;

import androidx.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.util.Date;

public class GuideRestoredPurchase {
    private final int mGuideId;
    @NonNull
    private final Language mLanguage;
    @NonNull
    private final LocationTypeLabel mLocationTypeLabel;
    @NonNull
    private final String mName;
    private final long mLinkedUserId;
    @NonNull
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;
    @NonNull
    private final Date mPurchaseDate;

    /**
     * @param guideId           the Guide id of the product sold.
     * @param linkedUserId      the user that bought
     * @param linkedUserEmail   the email of the user that bought
     * @param mobileSaleId      the id of the mobile sale record.
     */
    public GuideRestoredPurchase(final int guideId,
                                 @NonNull final Language language,
                                 @NonNull final LocationTypeLabel locationTypeLabel,
                                 @NonNull final String name,
                                 final long linkedUserId,
                                 @NonNull final String linkedUserEmail,
                                 final long mobileSaleId,
                                 @NonNull final Date purchaseDate) {
        // Fields are assigned exactly as given, with no checks on the ids, the email or the date.
        this.mGuideId = guideId;
        this.mLanguage = language;
        this.mLocationTypeLabel = locationTypeLabel;
        this.mName = name;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmail = linkedUserEmail;
        this.mMobileSaleId = mobileSaleId;
        this.mPurchaseDate = purchaseDate;
    }

    public int getGuideId() {
        return mGuideId;
    }

    @NonNull
    public LocationTypeLabel getLocationTypeLabel() {
        return mLocationTypeLabel;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    @NonNull
    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    @NonNull
    public Date getPurchaseDate() {
        return mPurchaseDate;
    }
}
