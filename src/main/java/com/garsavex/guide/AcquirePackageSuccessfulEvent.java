package com.garsavex.guide;

/**
 * Posted when a package was acquired and recorded on the server; the message is the server's user message, if any.
 */
public class AcquirePackageSuccessfulEvent {

    private final int mCouponId;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final String mMessage;

    public AcquirePackageSuccessfulEvent(final int couponId,
                                         final long linkedUserId,
                                         final String linkedUserEmail,
                                         final String message) {
        this.mCouponId = couponId;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmail = linkedUserEmail;
        this.mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
