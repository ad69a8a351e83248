package com.garsavex.helpers;

/**
 * Selects the key of type {@code T} under which an element of type {@code S} is grouped or
 * associated.
 */
public interface KeySelector<S, T> {

    T apply(S element);

}
