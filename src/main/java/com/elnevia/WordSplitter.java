/*
 * The flag methods change this same instance and return it, so they can be chained after on;
 * splitToList then applies the flags to each piece.
 */
package com.elnevia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits a string on a literal separator; optionally trims the pieces and drops empty ones.
 */
final class WordSplitter {
    private final String separator;
    private boolean omitEmptyStrings;
    private boolean trimResults;

    private WordSplitter(String separator) {
        this.separator = separator;
    }

    static WordSplitter on(String separator) {
        return new WordSplitter(separator);
    }

    WordSplitter omitEmptyStrings() {
        omitEmptyStrings = true;
        return this;
    }

    WordSplitter trimResults() {
        trimResults = true;
        return this;
    }

    List<String> splitToList(String text) {
        List<String> pieces = new ArrayList<String>();
        // Quoting makes the separator match literally even if it holds regex characters, and limit
        // -1 keeps trailing empty pieces; e.g. "a, ,b," on "," with both flags trims to a, "", b,
        // "" and then drops the empties, giving a, b.
        for (String piece : text.split(Pattern.quote(separator), -1)) {
            if (trimResults) {
                piece = piece.trim();
            }
            if (!(omitEmptyStrings && piece.isEmpty())) {
                pieces.add(piece);
            }
        }
        return pieces;
    }
}
