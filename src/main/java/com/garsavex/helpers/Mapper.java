package com.garsavex.helpers;

/**
 * Maps a value of type {@code S} to a value of type {@code T}.
 */
public interface Mapper<S, T> {

    /**
     * Parses a decimal string, e.g. "42" gives 42. A non-numeric string throws
     * NumberFormatException.
     */
    Mapper<String, Integer> STRING_INTEGER_MAPPER = new Mapper<String, Integer>() {
        @Override
        public Integer apply(String input) {
            return Integer.valueOf(input);
        }
    };

    T apply(S input);

}
