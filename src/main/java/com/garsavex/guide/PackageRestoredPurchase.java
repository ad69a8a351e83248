package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.Date;

/**
 * Read-only record of a restored package purchase, tying a package to the buying user, the sale
 * record and the purchase date.
 */
public class PackageRestoredPurchase {
    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;
    private final Date mPurchaseDate;

    /**
     * @param linkedUserId    the user that bought
     * @param linkedUserEmail the email of the user that bought
     * @param mobileSaleId    the id of the mobile sale record.
     * @param purchaseDate    the date of the purchase, null if unknown
     */
    public PackageRestoredPurchase(final Language language,
                                   final String name,
                                   final long linkedUserId,
                                   final String linkedUserEmail,
                                   final long mobileSaleId,
                                   final Date purchaseDate) {
        this.mLanguage = language;
        this.mName = name;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmail = linkedUserEmail;
        this.mMobileSaleId = mobileSaleId;
        this.mPurchaseDate = purchaseDate;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }
}
