package com.garsavex.helpers;

/**
 * Transforms the object of type {@code S} to a {@link com.garsavex.helpers.Pair} of two objects, type {@code T} and {@code V}.
 */
public interface PairTransform<S, T, V> {

    /**
     * Maps one input to a Pair of two values.
     */
    Pair<T, V> apply(S input);

}
