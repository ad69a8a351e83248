package com.elnevia;

/**
 * A value that says which classes it can equal.
 */
interface Equals {
    boolean canEqual(Object other);
}
