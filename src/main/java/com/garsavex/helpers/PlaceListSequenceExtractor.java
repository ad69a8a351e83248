package com.garsavex.helpers;

import com.garsavex.models.PlaceList;

/**
 * Orders trips by their position in the user's trip list.
 */
public class PlaceListSequenceExtractor implements IntegerPropertyExtractor<PlaceList> {

    @Override
    public int extract(PlaceList placeList) {
        return placeList.getSequence();
    }
}
