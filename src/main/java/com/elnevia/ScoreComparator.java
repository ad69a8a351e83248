package com.elnevia;

import java.util.Comparator;

/**
 * Orders candidates by ascending cost, then by ascending index for equal costs, which gives a
 * deterministic sort order.
 */
public final class ScoreComparator implements Comparator {

    @Override
    public final int compare(Object obj1, Object obj2) {
        Candidate first = (Candidate) obj1;
        Candidate second = (Candidate) obj2;
        int result = Integer.valueOf(first.cost).compareTo(Integer.valueOf(second.cost));
        return result == 0 ? Integer.valueOf(first.index).compareTo(Integer.valueOf(second.index)) : result;
    }
}
