package com.elnevia;

/**
 * A word list: words by index, and the index of a (normalised) word.
 */
public interface Lookup {
    int size();

    /** null when the word is not in the list. */
    Integer indexOf(String word);

    String getWord(int index);
}
