/*
 * Holds one user's guides as two fixed lists and answers questions about a single guide. Each
 * query looks up a GuideDataModel by guide id or product SKU and hands the decision to that
 * model's own checks. When the lookup finds nothing, every check returns false, so an unknown id
 * or SKU reads as not valuable, accessible, acquired, downloaded or purchased. The lists are
 * copied when the object is built, while the two maps are kept as passed in and are only read
 * here.
 */
package com.garsavex.guide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultGuideList implements GuideList {

    @NonNull
    private final Map<String, GuideDataModel> mProductIdToGuideMap;
    @NonNull
    private final Map<Integer, GuideDataModel> mGuideIdToGuideMap;
    @NonNull
    private final List<GuideDataModel> mMyGuides;
    @NonNull
    private final List<GuideDataModel> mOtherGuides;
    /**
     * The user the list was built for; it is only returned by getUserId, since every check below
     * takes the user id as an argument instead.
     */
    private final long mUserId;

    public DefaultGuideList(final long userId,
                            @NonNull final List<GuideDataModel> otherGuides,
                            @NonNull final List<GuideDataModel> myGuides,
                            @NonNull final Map<Integer, GuideDataModel> guideIdToGuideMap,
                            @NonNull final Map<String, GuideDataModel> productIdToGuideMap) {
        this.mUserId = userId;
        // Both maps are stored by reference, so entries the caller adds or removes later are seen
        // by every lookup here.
        this.mProductIdToGuideMap = productIdToGuideMap;
        this.mGuideIdToGuideMap = guideIdToGuideMap;
        // Copying before wrapping keeps later edits to the caller's lists from reaching these
        // lists, and the wrapper makes add or remove calls on the returned lists throw
        // UnsupportedOperationException; the GuideDataModel elements themselves are shared, not
        // copied.
        this.mOtherGuides = Collections.unmodifiableList(new ArrayList<GuideDataModel>(otherGuides));
        this.mMyGuides = Collections.unmodifiableList(new ArrayList<GuideDataModel>(myGuides));
    }

    @Override
    public long getUserId() {
        return mUserId;
    }

    @NonNull
    @Override
    public List<GuideDataModel> getImmutableMyGuidesList() {
        return mMyGuides;
    }

    @NonNull
    @Override
    public List<GuideDataModel> getImmutableOtherGuidesList() {
        return mOtherGuides;
    }

    @Override
    public boolean isValue(final int guideId) {
        GuideDataModel guideDataModel = mGuideIdToGuideMap.get(guideId);
        return (guideDataModel != null && guideDataModel.isValue());
    }

    @Override
    public boolean isAccessible(final int guideId, final long linkedUserId) {
        GuideDataModel guideDataModel = mGuideIdToGuideMap.get(guideId);
        return (guideDataModel != null && guideDataModel.isAccessible(linkedUserId));
    }

    @Override
    public boolean isAcquired(final int guideId, final long linkedUserId) {
        GuideDataModel guideDataModel = mGuideIdToGuideMap.get(guideId);
        return (guideDataModel != null && guideDataModel.isAcquired(linkedUserId));
    }

    @Override
    public boolean isAccessible(final String mobileProductSku, final long linkedUserId) {
        GuideDataModel guideDataModel = mProductIdToGuideMap.get(mobileProductSku);
        return (guideDataModel != null && guideDataModel.isAccessible(linkedUserId));
    }

    @Override
    public boolean isDownloaded(final int guideId, final Language language) {
        GuideDataModel guideDataModel = mGuideIdToGuideMap.get(guideId);
        // The stored model's language is compared by reference with the argument, and the guide
        // counts as downloaded once it has a last-downloaded-guide date.
        return (guideDataModel != null && guideDataModel.getLanguage() == language
                && guideDataModel.isDownloaded());
    }

    @Override
    public boolean isPurchased(final int guideId, final long linkedUserId) {
        GuideDataModel guideDataModel = mGuideIdToGuideMap.get(guideId);
        // Purchased here means the guide is flagged as value and linked to exactly this user; a
        // guide linked to 0, which isAccessible treats as open to everyone, only matches when 0 is
        // passed.
        return (guideDataModel != null && guideDataModel.isValue()
                && guideDataModel.getLinkedUserId() == linkedUserId);
    }

    @Nullable
    @Override
    public GuideDataModel getGuideDataModel(final int guideId) {
        return mGuideIdToGuideMap.get(guideId);
    }

    @Override
    public String toString() {
        // Only the two lists are printed; the user id and both maps are left out.
        return "DefaultGuideList{" +
                "mMyGuides=" + mMyGuides +
                ", mOtherGuides=" + mOtherGuides +
                '}';
    }
}
