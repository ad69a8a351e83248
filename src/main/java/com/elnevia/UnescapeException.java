package com.elnevia;

/**
 * An invalid escape in text at the given index.
 */
final class UnescapeException extends IllegalArgumentException {
    UnescapeException(String text, int index) {
        super("invalid escape at index " + index + " in \"" + text + "\"");
    }
}
