package com.garsavex.helpers;

/**
 * Reads the double value an object is compared by.
 */
public interface DoublePropertyExtractor<T> {

    double extract(T object);

}
