package com.elnevia;

import com.elnevia.common.LatLng;

/**
 * One ranked word triple from SuggestionEngine. distance (metres to the focus) is null without a
 * focus.
 */
public final class RawSuggestion {
    public final String[] words;
    public final LatLng latLng;
    public final Double distance;
    public final double similarity;

    public RawSuggestion(String[] words, LatLng latLng, Double distance, double similarity) {
        this.words = words;
        this.latLng = latLng;
        this.distance = distance;
        this.similarity = similarity;
    }
}
