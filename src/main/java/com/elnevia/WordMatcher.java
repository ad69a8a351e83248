/*
 * Finds the dictionary words closest to a query under a weighted edit distance. The query is
 * encoded as alphabet indices, and each dictionary entry's dynamic-programming rows are filled one
 * key character at a time. A word's work is abandoned once its cost cannot beat the current
 * cutoff. Rows shared with the previous entry's prefix are reused, and a bounded heap keeps the
 * 140 cheapest words seen so far.
 */
package com.elnevia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class WordMatcher {

    private final WordList config;
    private final Map<Character, Integer> charIndex;
    private final int[][] costs;

    public WordMatcher(WordList config, int[][] costs) {
        this.config = config;
        this.charIndex = new HashMap<>();
        for (int i = 0; i < this.config.alphabet.length; ++i) {
            this.charIndex.put(this.config.alphabet[i], i);
        }
        this.costs = costs;
    }

    public final List<Candidate> findNearest(String query, int maxResults) {
        int MAX_EXTRA_SEARCH = 12;
        int MAX_LEN = 30;
        int MAX_RETURN = 140;
        int[][] dp = new int[MAX_LEN + 2][MAX_LEN + 2];
        // The query is cut to 31 characters so it fits the 32-column table, and dictionary entries
        // must likewise be at most 31 bytes long.
        query = query.substring(0, Math.min(MAX_LEN + 1, query.length()));
        int[] queryIds = new int[query.length()];
        for (int i = 0; i < query.length(); ++i) {
            char ch = query.charAt(i);
            // A character outside the alphabet maps to index alphabet.length, which is the extra
            // row and column of the cost matrix.
            queryIds[i] = this.charIndex.containsKey(ch) ? this.charIndex.get(ch) : this.config.alphabet.length;
        }
        // heap of the best candidates so far, seeded with placeholders of maximal cost
        PriorityQueue<Candidate> heap = new PriorityQueue<>(MAX_RETURN + 1, new ReverseScoreComparator());
        // The heap stays at exactly 140 entries. If fewer words are accepted, placeholders with
        // index -1 and cost Integer.MAX_VALUE remain in the result.
        for (int i = 0; i < MAX_RETURN; ++i) {
            heap.add(new Candidate(-1, Integer.MAX_VALUE));
        }
        for (int row = 0; row < MAX_LEN + 2; ++row) {
            // The first column and first row give the cost of deleting or inserting every
            // character, at 12 each. For example, dp[3][0] is 36.
            dp[row][0] = row * MAX_EXTRA_SEARCH;
        }
        for (int col = 0; col < MAX_LEN + 2; ++col) {
            dp[0][col] = col * MAX_EXTRA_SEARCH;
        }
        int[] minRow = new int[MAX_LEN + 2];
        minRow[0] = 0;
        int limit = Integer.MAX_VALUE;
        int minStart = 0;
        for (int i = 0; i < config.keys.size(); ++i) {
            byte[] keyWord = config.keys.getEntry(i);
            // rows shared with the previous word are reused
            int start = 1 + Math.min(minStart, config.offsets[i]);
            boolean improved = true;
            int row;
            for (row = start; row <= keyWord.length; ++row) {
                int rowMin = row * MAX_EXTRA_SEARCH;
                byte keyId = keyWord[row - 1];
                int current = dp[row][0];
                for (int col = 1; col <= queryIds.length; ++col) {
                    int qId = queryIds[col - 1];
                    // Substitution reads the cost matrix, while insertion and deletion each cost
                    // 12.
                    int subDel = dp[row - 1][col - 1] + costs[keyId][qId];
                    int ins = dp[row - 1][col] + MAX_EXTRA_SEARCH;
                    current = Math.min(subDel, Math.min(current + MAX_EXTRA_SEARCH, ins));
                    // transposition of two adjacent characters
                    if (row >= 2 && col >= 2 && keyId == queryIds[col - 2] && keyWord[row - 2] == qId) {
                        current = Math.min(current, dp[row - 2][col - 2] + 5);
                    }
                    dp[row][col] = current;
                    rowMin = Math.min(rowMin, current);
                }
                minRow[row] = rowMin;
                // stop once no completion of this word can beat the current limit
                if (rowMin > limit && minRow[row - 1] + 5 > limit) {
                    improved = false;
                    break;
                }
            }
            // The word is scored only if every row was filled. Otherwise the next entry restarts
            // at the row that was abandoned.
            if (improved) {
                int dist = dp[keyWord.length][queryIds.length];
                if (dist < limit) {
                    heap.add(new Candidate(this.config.values[i], dist));
                    // Adding and then polling the worst entry keeps 140 candidates. The new cutoff
                    // is the worst cost still kept, so it stays at Integer.MAX_VALUE until 140
                    // real words have been accepted.
                    heap.poll();
                    limit = heap.peek().cost;
                }
            } else {
                minStart = row - 1;
            }
        }

        List<Candidate> result = new ArrayList(heap);
        // The heap's internal order is not sorted, so the copy is sorted by ascending cost and
        // then by ascending index.
        Collections.sort(result, new ScoreComparator());
        return result;
    }
}
