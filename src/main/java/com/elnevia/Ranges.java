package com.elnevia;

/**
 * Integer ranges: until(from, to) runs from from to to - 1 in steps of 1.
 */
final class Ranges {
    static final Ranges INSTANCE = new Ranges();

    static IntSequence until(int from, int toExclusive) {
        return new IntSequence(from, toExclusive - 1, 1);
    }
}
