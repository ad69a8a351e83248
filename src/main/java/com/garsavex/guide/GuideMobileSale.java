/*
 * Immutable value object describing one mobile sale of a guide: the guide's id, language,
 * location-type label and name, the buyer's id and email, and the sale record's own id.
 */
package com.garsavex.guide;

import androidx.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

public final class GuideMobileSale {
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
    /**
     * The id of the sale record itself, separate from both the guide id and the user id.
     */
    private final long mMobileSaleId;

    /**
     * The location-type label comes before the language here, the reverse of
     * GuideRestoredPurchase's constructor, so check the order when building either one. Values are
     * stored as given, without checks on the ids or the email.
     */
    public GuideMobileSale(final int guideId,
                           @NonNull final LocationTypeLabel locationTypeLabel,
                           @NonNull final Language language,
                           @NonNull final String name,
                           final long linkedUserId,
                           @NonNull final String linkedUserEmail,
                           final long mobileSaleId) {
        this.mGuideId = guideId;
        this.mLocationTypeLabel = locationTypeLabel;
        this.mLanguage = language;
        this.mName = name;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmail = linkedUserEmail;
        this.mMobileSaleId = mobileSaleId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public Language getLanguage() {
        return mLanguage;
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
}
