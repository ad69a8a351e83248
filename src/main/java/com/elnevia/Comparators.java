package com.elnevia;

/**
 * The three word indices a position encodes to.
 */
public final class Comparators {
    public final int first;
    public final int second;
    public final int third;

    public Comparators(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
