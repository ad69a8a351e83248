package com.elnevia;

import com.elnevia.apiinstance.AssetProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Helpers for loading the data, plus a joiner (on(sep).skipNulls().appendTo(...)).
 */
public final class SearchUtils {
    private static final String WORDLIST_SUFFIX = ".wordlist_java";

    private final String separator;
    private boolean skipNulls;

    private SearchUtils(String separator) {
        this.separator = separator;
    }

    /** The language codes that have a word list (wordlists/<code>.wordlist_java). */
    public static Set<String> listLanguages(AssetProvider assets) throws IOException {
        Set<String> languages = new HashSet<String>();
        for (String name : assets.list("wordlists")) {
            if (name.endsWith(WORDLIST_SUFFIX)) {
                languages.add(name.substring(0, name.length() - WORDLIST_SUFFIX.length()));
            }
        }
        return languages;
    }

    /** The first line of the stream, trimmed. */
    public static VersionNumber readVersion(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            return new VersionNumber(reader.readLine().trim());
        } finally {
            reader.close();
        }
    }

    /** Index of the greatest element not above key, or -1 when every element is above it. */
    public static int floorIndex(long[] sorted, long key) {
        int index = Arrays.binarySearch(sorted, key);
        return index >= 0 ? index : -index - 2;
    }

    /** Compares a boxed number with another value by numeric value. */
    public static boolean valueEquals(Number number, Object other) {
        if (other instanceof Number) {
            return number.doubleValue() == ((Number) other).doubleValue();
        }
        return other instanceof Character ? number.doubleValue() == (Character) other : number.equals(other);
    }

    /** Compares a boxed char with another value by char code. */
    public static boolean valueEquals(Character character, Object other) {
        return other instanceof Number ? valueEquals((Number) other, character) : character.equals(other);
    }

    public static SearchUtils on(String separator) {
        return new SearchUtils(separator);
    }

    public SearchUtils skipNulls() {
        skipNulls = true;
        return this;
    }

    public StringBuilder appendTo(StringBuilder builder, Iterator<String> parts) {
        boolean first = true;
        while (parts.hasNext()) {
            String part = parts.next();
            if (part == null && skipNulls) {
                continue;
            }
            if (!first) {
                builder.append(separator);
            }
            builder.append(part);
            first = false;
        }
        return builder;
    }
}
