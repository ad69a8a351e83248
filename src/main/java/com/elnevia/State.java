/*
 * Four int state codes, 0 through 3, for AbstractIterator's progress.
 */
package com.elnevia;

/**
 * States of AbstractIterator.
 */
final class State {
    static final int NOT_READY = 0;
    static final int READY = 1;
    static final int DONE = 2;
    static final int FAILED = 3;
}
