package com.elnevia;

import java.util.Comparator;

/**
 * Compares byte arrays element by element as unsigned bytes, shorter arrays first on a common prefix.
 */
enum ByteArrayComparator implements Comparator<byte[]> {
    INSTANCE;

    @Override
    public final int compare(byte[] a, byte[] b) {
        int minLength = Math.min(a.length, b.length);
        for (int i = 0; i < minLength; i++) {
            // Masking with 0xff compares bytes as unsigned, so 0x80 sorts after 0x7f. The
            // difference stays within -255..255.
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }

        // On a common prefix the shorter array sorts first, and equal arrays return 0.
        return a.length - b.length;
    }
}
