/*
 * Builds the square table of character substitution costs that the fuzzy word matcher reads. Every
 * pair starts at 12, listed pairs get 7, and identical alphabet characters get 0.
 */
package com.elnevia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CostMatrix {

    public static int[][] buildCostMatrix(char[] alphabet, List<CharPair<Character, Character>> pairs) {
        Map<Character, Integer> charIndex = new HashMap<Character, Integer>();
        for (int i = 0; i < alphabet.length; ++i) {
            charIndex.put(alphabet[i], i);
        }
        // The extra last row and column, at index alphabet.length, serve characters outside the
        // alphabet, and they stay at 12 even on their own diagonal.
        int[][] costs = new int[alphabet.length + 1][alphabet.length + 1];
        for (int i = 0; i < alphabet.length + 1; ++i) {
            for (int j = 0; j < alphabet.length + 1; ++j) {
                costs[i][j] = 12;
            }
        }
        for (CharPair<Character, Character> pair : pairs) {
            char from = pair.first;
            char to = pair.second;
            Integer fromIdx = charIndex.containsKey(from) ? charIndex.get(from) : null;
            Integer toIdx = charIndex.containsKey(to) ? charIndex.get(to) : null;
            if (fromIdx != null && toIdx != null) {
                // A pair is directional, so it sets only costs[from][to], and a pair that names
                // any character outside the alphabet is skipped.
                costs[fromIdx][toIdx] = 7;
            }
        }
        // The diagonal is written last, so a listed pair of a character with itself still ends up
        // costing 0.
        for (int i = 0; i < alphabet.length; ++i) {
            costs[i][i] = 0;
        }
        return costs;
    }

    static {
        String[] keyboardRows = new String[]{
            "------------",
            "-qwertyuiop-",
            "-asdfghjkl;-",
            "-zxcvbnm,./-",
            "------------"
        };
    }
}
