package com.garsavex.helpers;

/**
 * A mutable box, so an anonymous class or lambda can hand a value back to the enclosing method.
 */
public class Holder<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
