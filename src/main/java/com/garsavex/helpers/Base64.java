/*
 * Thin wrapper over the Android Base64 codec that encodes without line breaks and turns decoding
 * errors into a checked exception.
 */
package com.garsavex.helpers;

/**
 * Base64 with the standard alphabet and padding, on a single line.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // The unchecked decoder error becomes a checked one, so callers must handle bad input.
            throw new Base64DecoderException("Invalid Base64 input", e);
        }
    }
}
