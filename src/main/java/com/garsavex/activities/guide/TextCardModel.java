package com.garsavex.activities.guide;

import com.garsavex.activities.tripplanner.PlaceListGridCardModel;
import com.garsavex.activities.tripplanner.PlaceListItemGridCardModel;
import com.garsavex.guide.PackageDataModel;

import java.util.Date;

/**
 * A card that shows only a text, such as an introduction or a result message, in the package
 * grid, the restored purchases list and the trip grids. The tag tells the cards apart: two text
 * cards with the same tag are the same card, whatever their text.
 */
public class TextCardModel implements PackageGridCardModel, RestoredPurchaseCardModel, PlaceListItemGridCardModel,
        PlaceListGridCardModel {

    private final String mTag;
    private final String mText;

    public TextCardModel(String tag, String text) {
        mTag = tag;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public PackageDataModel getPackageDataModel() {
        return null;
    }

    @Override
    public Date getPurchaseDate() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextCardModel)) {
            return false;
        }
        final TextCardModel other = (TextCardModel) o;
        return mTag != null ? mTag.equals(other.mTag) : other.mTag == null;
    }

    @Override
    public int hashCode() {
        return mTag != null ? mTag.hashCode() : 0;
    }
}
