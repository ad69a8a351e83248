package com.garsavex.helpers;

/**
 * Combines one element with the current accumulator value and returns the new value.
 */
public interface Accumulator<T, R> {

    R apply(T element, R accumulator);

}
