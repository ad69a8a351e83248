/*
 * A search state holding one index into each of a hypothesis's three candidate lists. Its cost is
 * fixed at construction, and it orders by cost and then by creation sequence.
 */
package com.elnevia;

final class SearchNode implements Comparable {

    /**
     * Breaks cost ties in creation order, so equal-cost nodes leave the queue first in, first out,
     * and the search is deterministic.
     */
    private int sequence;
    final int hypothesisIndex;
    final int index0;
    final int index1;
    final int index2;
    final boolean permuted;
    final int cost;

    SearchNode(HypothesisSearch search, int sequenceNum, int hypothesisIndex, int index0, int index1, int index2, boolean permuted) {
        this.sequence = sequenceNum;
        this.hypothesisIndex = hypothesisIndex;
        this.index0 = index0;
        this.index1 = index1;
        this.index2 = index2;
        this.permuted = permuted;
        Hypothesis h = search.tables.get(hypothesisIndex);
        // Every index must be valid for its list, or the get calls throw. A permuted node with
        // member costs 3, 4 and 5 costs 12 + 20 = 32.
        int total = h.first.get(this.index0).cost + h.second.get(this.index1).cost + h.third.get(this.index2).cost;
        // reordered word triples carry a fixed penalty
        this.cost = this.permuted ? total + 20 : total;
    }

    @Override
    public final int compareTo(Object other) {
        SearchNode that = (SearchNode) other;
        int result = Integer.compare(this.cost, that.cost);
        return result == 0 ? Integer.compare(this.sequence, that.sequence) : result;
    }
}
