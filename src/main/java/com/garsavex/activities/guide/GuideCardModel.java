/*
 * Wraps one guide as a card of the guide grid; with a non-null guide the adapter binds it as a
 * one-column guide card.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;

/**
 * A guide card of the guide grid.
 */
public class GuideCardModel implements GuideGridCardModel {

    private final GuideDataModel mGuideDataModel;

    public GuideCardModel(GuideDataModel guideDataModel) {
        mGuideDataModel = guideDataModel;
    }

    @Override
    public GuideDataModel getGuideDataModel() {
        return mGuideDataModel;
    }
}
