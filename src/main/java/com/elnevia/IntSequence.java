/*
 * Describes an inclusive arithmetic range without storing elements; emptiness depends on the
 * step's sign.
 */
package com.elnevia;

/**
 * first, first + step, ... up to last (inclusive).
 */
final class IntSequence {
    private final int first;
    private final int last;
    private final int step;

    IntSequence(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    boolean isEmpty() {
        // For example, (3, 2, 1) is empty, while (3, 2, -1) is not.
        return step > 0 ? first > last : first < last;
    }

    int getFirst() {
        return first;
    }

    int getLast() {
        return last;
    }

    int getStep() {
        return step;
    }
}
