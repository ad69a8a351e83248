/*
 * Minimal iterator: hasNext says whether next may be called again.
 */
package com.elnevia;

interface ScalaIterator<T> {
    boolean hasNext();

    T next();
}
