package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.List;

/**
 * The guides known to the app for one user: the user's own guides ("my guides") and the other
 * listed guides, with lookups by guide id and by product SKU.
 */
public interface GuideList {

    long getUserId();

    List<GuideDataModel> getImmutableMyGuidesList();

    List<GuideDataModel> getImmutableOtherGuidesList();

    boolean isValue(int guideId);

    boolean isAccessible(int guideId, long linkedUserId);

    boolean isAcquired(int guideId, long linkedUserId);

    boolean isAccessible(String mobileProductSku, long linkedUserId);

    boolean isDownloaded(int guideId, Language language);

    boolean isPurchased(int guideId, long linkedUserId);

    GuideDataModel getGuideDataModel(int guideId);
}
