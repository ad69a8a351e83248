package com.elnevia;

/**
 * A list built from Cons cells ending in Nil.
 */
interface ScalaIterable<A> {
}
