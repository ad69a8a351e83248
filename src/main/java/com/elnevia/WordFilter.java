package com.elnevia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Drops candidates whose word index is one of the word list's extras (words never suggested),
 * keeping the order of the rest.
 */
final class WordFilter {
    private final Set<Integer> excluded = new HashSet<Integer>();

    WordFilter(int[] extras) {
        for (int index : extras) {
            excluded.add(index);
        }
    }

    List<Candidate> apply(List<Candidate> candidates) {
        List<Candidate> kept = new ArrayList<Candidate>(candidates.size());
        for (Candidate candidate : candidates) {
            if (!excluded.contains(candidate.index)) {
                kept.add(candidate);
            }
        }
        return kept;
    }
}
