package com.garsavex.helpers;

/**
 * Reads the int value an object is compared by.
 */
public interface IntegerPropertyExtractor<T> {

    int extract(T object);

}
