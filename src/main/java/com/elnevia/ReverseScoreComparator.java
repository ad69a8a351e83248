package com.elnevia;

import java.util.Comparator;

/**
 * Orders candidates from highest cost to lowest, and among equal costs from highest index to
 * lowest, so a priority queue built on it keeps its worst candidate at the head.
 */
public final class ReverseScoreComparator implements Comparator {

    @Override
    public final int compare(Object obj1, Object obj2) {
        Candidate first = (Candidate) obj1;
        Candidate second = (Candidate) obj2;
        int result = Integer.valueOf(second.cost).compareTo(Integer.valueOf(first.cost));
        return result == 0 ? Integer.valueOf(second.index).compareTo(Integer.valueOf(first.index)) : result;
    }
}
