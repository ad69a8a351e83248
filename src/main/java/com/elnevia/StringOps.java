/*
 * Static charAt forwarding to String.charAt, which throws on out-of-range indices.
 */
package com.elnevia;

final class StringOps {
    static final StringOps INSTANCE = new StringOps();

    static char charAt(String text, int index) {
        return text.charAt(index);
    }
}
