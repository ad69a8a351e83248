package com.elnevia;

import java.util.Comparator;

/**
 * The order of the word list's keys: unsigned bytes, shorter first on a common prefix.
 */
final class WordListComparator2 {
    static Comparator<byte[]> create() {
        return ByteArrayComparator.INSTANCE;
    }
}
