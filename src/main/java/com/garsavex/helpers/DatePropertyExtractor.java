package com.garsavex.helpers;

import java.util.Date;

/**
 * Reads the date an object is compared by; null when it has none.
 */
public interface DatePropertyExtractor<T> {

    Date extract(T object);

}
