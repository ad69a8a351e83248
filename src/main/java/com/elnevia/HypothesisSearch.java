/*
 * Enumerates triples of word candidates in order of total cost through a best-first search over
 * one or more hypotheses, each holding three candidate lists. A SearchNode names one index into
 * each list of one hypothesis, and the priority queue always yields the cheapest pending node.
 * Each polled node turns into one or five word-index triples. A HashSet drops triples already
 * emitted, and the loop stops once limit results exist or the frontier is empty.
 */
package com.elnevia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

final class HypothesisSearch {

    final List<Hypothesis> tables;
    private int limit;
    private PriorityQueue<SearchNode> frontier;
    private List<Result> results;
    /**
     * Holds the packed keys of triples already emitted; the first emission wins, and that is the
     * cheapest, because nodes are polled in cost order.
     */
    private Set<Long> seen;

    HypothesisSearch(List<Hypothesis> hypothesisTables, int maxResults) {
        this.tables = hypothesisTables;
        this.limit = maxResults;
        this.frontier = new PriorityQueue(maxResults);
        // A single permuted node can add five results, so the list can overshoot the limit by up
        // to four before the loop test runs again.
        this.results = new ArrayList(maxResults + 5);
        this.seen = new HashSet<Long>();
    }

    HypothesisSearch(List<Candidate> first, List<Candidate> second, List<Candidate> third, int maxResults) {
        this(Collections.singletonList(new Hypothesis(first, second, third)), maxResults);
    }

    private void addResult(int wordIndex0, int wordIndex1, int wordIndex2, int cost) {
        // pack the three word indices into one key to skip duplicate triples
        Long key = ((long) wordIndex0 << 40) + ((long) wordIndex1 << 20) + wordIndex2;
        if (!seen.contains(key)) {
            results.add(new Result(new int[]{wordIndex0, wordIndex1, wordIndex2}, cost));
            seen.add(key);
        }
    }

    public final List<Result> search() {
        int counter = 0;

        for (int i = 0; i < tables.size(); ++i) {
            // A hypothesis with any empty list cannot form a triple, so it is never seeded. Each
            // remaining hypothesis starts twice at (0,0,0): once in the given order and once
            // reordered.
            if (!tables.get(i).first.isEmpty() && !tables.get(i).second.isEmpty() && !tables.get(i).third.isEmpty()) {
                frontier.add(new SearchNode(this, ++counter, i, 0, 0, 0, false));
                frontier.add(new SearchNode(this, ++counter, i, 0, 0, 0, true));
            }
        }

        // If each list is sorted by ascending cost, a child never costs less than its parent, so
        // triples are emitted in non-decreasing cost order.
        while (results.size() < limit && !frontier.isEmpty()) {
            SearchNode node = frontier.poll();
            Hypothesis h = tables.get(node.hypothesisIndex);
            int wordIndex0 = h.first.get(node.index0).index;
            int wordIndex1 = h.second.get(node.index1).index;
            int wordIndex2 = h.third.get(node.index2).index;
            // A permuted node emits the five orders of its three words other than the given order;
            // that order comes from the unpermuted node.
            if (node.permuted) {
                this.addResult(wordIndex0, wordIndex2, wordIndex1, node.cost);
                this.addResult(wordIndex1, wordIndex0, wordIndex2, node.cost);
                this.addResult(wordIndex1, wordIndex2, wordIndex0, node.cost);
                this.addResult(wordIndex2, wordIndex0, wordIndex1, node.cost);
                this.addResult(wordIndex2, wordIndex1, wordIndex0, node.cost);
            } else {
                this.addResult(wordIndex0, wordIndex1, wordIndex2, node.cost);
            }

            // expand each combination only once: later positions advance only while earlier ones are at 0
            if (node.index0 + 1 < h.first.size()) {
                frontier.add(new SearchNode(this, ++counter, node.hypothesisIndex, node.index0 + 1, node.index1, node.index2, node.permuted));
            }

            if (node.index0 == 0 && node.index1 + 1 < h.second.size()) {
                frontier.add(new SearchNode(this, ++counter, node.hypothesisIndex, node.index0, node.index1 + 1, node.index2, node.permuted));
            }

            if (node.index0 == 0 && node.index1 == 0 && node.index2 + 1 < h.third.size()) {
                frontier.add(new SearchNode(this, ++counter, node.hypothesisIndex, node.index0, node.index1, node.index2 + 1, node.permuted));
            }
        }

        // Trims any overshoot from the last permuted node; the result is a view backed by the
        // results list.
        return this.results.subList(0, Math.min(this.results.size(), this.limit));
    }
}
