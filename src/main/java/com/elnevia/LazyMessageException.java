/*
 * An unchecked exception that carries an arbitrary value and builds its message only when
 * getMessage is first called. The message uses the value's toString plus its class name, with a
 * fallback if toString throws.
 */
package com.elnevia;

public final class LazyMessageException extends RuntimeException {

    private final Object value;
    private String message;
    private volatile boolean messageReady;

    @Override
    public final String getMessage() {
        // The volatile flag is written after message, so a reader that sees true also sees the
        // finished text and can skip the lock.
        return messageReady
                ? message
                : lazyMessage();
    }

    private String lazyMessage() {

        synchronized (this) {
            // Checked again under the lock, so two racing callers build the message only once.
            if (!messageReady) {
                // A null value yields the text "null", because describeValue would fail on
                // value.getClass().
                message = value == null
                        ? "null"
                        : describeValue();
                messageReady = true;
            }
            Unit unit = Unit.UNIT;
        }
        return message;
    }

    public LazyMessageException(Object value) {
        this.value = value;
    }

    private final String describeClass() {
        return new TextBuilder().append("of class ").append(value.getClass().getName()).toString();
    }

    private final String describeValue() {
        String s;
        try {
            s = new TextBuilder().append(value.toString()).append(" (").append(describeClass()).append(")").toString();
        } catch (Throwable ex) {
            s = new TextBuilder().append("an instance ").append(describeClass()).toString();
        }
        return s;
    }
}
