/*
 * Lazily produces a sequence for subclasses that implement computeNext, which either returns the
 * next item or calls done to mark the end. hasNext calls computeNext at most once per item and
 * caches the result in nextItem until next hands it out. The state field moves between not ready,
 * ready, done and failed, and remove is unsupported.
 */
package com.elnevia;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class AbstractIterator<T> implements Iterator<T> {
    private int state = State.NOT_READY;
    private T nextItem;

    protected AbstractIterator() {
    }

    /**
     * Meant to be returned from computeNext: once state is DONE, hasNext reports false and the
     * returned null is never handed out.
     */
    protected final T done() {
        state = State.DONE;
        return null;
    }

    protected abstract T computeNext();

    public final boolean hasNext() {
        // A FAILED state is left behind only when an earlier computeNext threw, so the iterator
        // refuses any further use.
        boolean ready = this.state != State.FAILED;
        if (!ready) {
            throw new IllegalStateException();
        } else {
            boolean result;
            if (state == State.DONE) {
                result = false;
            } else if (state == State.READY) {
                result = true;
            } else {
                // stays FAILED if computeNext throws
                state = State.FAILED;
                nextItem = computeNext();
                if (state != State.DONE) {
                    state = State.READY;
                    result = true;
                } else {
                    result = false;
                }
            }

            return result;
        }
    }

    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        } else {
            // Going back to not ready makes the following hasNext call compute a fresh item, and
            // clearing nextItem drops this iterator's reference to the returned value.
            state = State.NOT_READY;
            T result = this.nextItem;
            this.nextItem = null;
            return result;
        }
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
