package com.elnevia;

/**
 * The grid in one language's block order: a cell's offset, and the cell at an offset.
 */
public interface PositionSearch {
    long computeOffset(int longitude, int latitude);

    SearchResult locate(long num);
}
