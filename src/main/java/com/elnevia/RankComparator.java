/*
 * Orders Results by score alone, lowest first; through Double.compare, NaN scores sort last.
 */
package com.elnevia;

import java.util.Comparator;

/**
 * Orders results by ascending score.
 */
final class RankComparator implements Comparator<Result> {
    RankComparator(SuggestionEngine engine, byte unused) {
    }

    @Override
    public int compare(Result a, Result b) {
        return Double.compare(a.score, b.score);
    }
}
