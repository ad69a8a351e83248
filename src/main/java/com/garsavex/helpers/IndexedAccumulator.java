package com.garsavex.helpers;

/**
 * Like {@link Accumulator}, but also given the element's position (0 for the first element).
 */
public interface IndexedAccumulator<T, R> {

    R apply(int index, T element, R accumulator);

}
