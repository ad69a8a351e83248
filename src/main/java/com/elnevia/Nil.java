package com.elnevia;

/**
 * The empty list.
 */
final class Nil implements ScalaIterable<Object> {
    static final Nil INSTANCE = new Nil();
}
