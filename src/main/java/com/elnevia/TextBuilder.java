/*
 * Wraps a StringBuilder; append returns this for chaining, and toString returns everything
 * appended so far.
 */
package com.elnevia;

/**
 * Appends values as text.
 */
final class TextBuilder {
    private final StringBuilder builder = new StringBuilder();

    TextBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
