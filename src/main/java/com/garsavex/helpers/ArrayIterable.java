/*
 * Wraps an array so it can be used in for-each loops and by the Iterable-based helpers.
 */
package com.garsavex.helpers;

import android.support.annotation.NonNull;

import java.util.Iterator;

/**
 * Makes working with arrays easier
 */
public class ArrayIterable<T> implements Iterable<T> {
    private final T[] array;

    private ArrayIterable(T[] array) {
        this.array = array;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // Each call creates a new iterator over the same array, so traversals are independent.
        return new ArrayIterator<>(array);
    }

    static <T> ArrayIterable<T> of(T[] array) {
        return new ArrayIterable<>(array);
    }
}
