package com.garsavex.guide;

/**
 * Posted when a guide was acquired (downloaded for free or bought) and recorded on the server.
 */
public class AcquireGuideSuccessfulEvent {

    private final int mGuideId;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final boolean mIsValue;

    public AcquireGuideSuccessfulEvent(final int guideId,
                                       final long linkedUserId,
                                       final String linkedUserEmail,
                                       final boolean isValue) {
        this.mGuideId = guideId;
        this.mLinkedUserId = linkedUserId;
        this.mLinkedUserEmail = linkedUserEmail;
        this.mIsValue = isValue;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public boolean isValue() {
        return mIsValue;
    }
}
