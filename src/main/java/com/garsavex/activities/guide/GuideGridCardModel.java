package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;

/**
 * A card of the guide grid (GuideGridCardModelAdapter).
 */
public interface GuideGridCardModel {

    /**
     * @return the guide the card shows, or null for cards that show no guide
     */
    GuideDataModel getGuideDataModel();
}
