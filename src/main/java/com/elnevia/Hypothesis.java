/*
 * Bundles the candidate lists for the three typed words, storing the lists passed in, not copies.
 */
package com.elnevia;

import java.util.List;

/**
 * Candidate lists for the three typed words.
 */
final class Hypothesis {
    final List<Candidate> first;
    final List<Candidate> second;
    final List<Candidate> third;

    Hypothesis(List<Candidate> first, List<Candidate> second, List<Candidate> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
