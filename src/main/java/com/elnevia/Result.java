package com.elnevia;

import com.elnevia.common.LatLng;

/**
 * A word triple found by HypothesisSearch. SuggestionEngine.rank fills in position, distance
 * (metres to the focus, null without one) and score.
 */
final class Result {
    final int[] indices;
    final int cost;
    LatLng position;
    Double distance;
    double score;

    Result(int[] indices, int cost) {
        this.indices = indices;
        this.cost = cost;
    }
}
