package com.elnevia;

/**
 * A list cell: head followed by tail.
 */
final class Cons<A> implements ScalaIterable<A> {
    final A head;
    final ScalaIterable<?> tail;

    Cons(A head, ScalaIterable<?> tail) {
        this.head = head;
        this.tail = tail;
    }
}
