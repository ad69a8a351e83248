package com.elnevia;

/**
 * A word (by index) matched to a typed word at an edit cost.
 */
public final class Candidate {
    public final int index;
    public final int cost;

    public Candidate(int index, int cost) {
        this.index = index;
        this.cost = cost;
    }
}
