/*
 * Shared empty Option: isEmpty always returns true and get always throws NoSuchElementException,
 * so check isEmpty first.
 */
package com.elnevia;

import java.util.NoSuchElementException;

/**
 * The empty Option.
 */
final class None extends Option<Object> {
    static final None INSTANCE = new None();

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Object get() {
        throw new NoSuchElementException("None.get");
    }
}
