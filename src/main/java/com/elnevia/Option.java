package com.elnevia;

/**
 * Some value or none.
 */
public abstract class Option<A> implements Product {
    public abstract boolean isEmpty();

    public abstract A get();
}
