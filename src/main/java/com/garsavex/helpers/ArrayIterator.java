/*
 * Walks an array by index from position 0 to its length; removal is refused.
 */
package com.garsavex.helpers;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an array from first to last element. Elements cannot be removed.
 */
class ArrayIterator<T> implements Iterator<T> {

    private final T[] array;
    /**
     * Next position to return, starting at 0; hasNext is false once it reaches the length.
     */
    private int index;

    ArrayIterator(T[] array) {
        this.array = array;
    }

    @Override
    public boolean hasNext() {
        return index < array.length;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // Returns the current element, then moves on; with a 3-element array the third call
        // returns array[2] and leaves index at 3.
        return array[index++];
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Elements of an array cannot be removed");
    }
}
