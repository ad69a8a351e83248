package com.elnevia;

/**
 * An ordered sequence with a length.
 */
interface Seq<T> {
    int length();

    ScalaIterator<T> iterator();
}
