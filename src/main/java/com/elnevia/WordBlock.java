package com.elnevia;

/**
 * One block of master.w3w: runs of cellCounts[i] cells starting at column longitudes[i] in row
 * latitudes[i].
 */
final class WordBlock {
    final short[] longitudes;
    final short[] latitudes;
    final short[] cellCounts;

    WordBlock(short startingBucket, short[] longitudes, short[] latitudes, short[] cellCounts) {
        this.longitudes = longitudes;
        this.latitudes = latitudes;
        this.cellCounts = cellCounts;
    }
}
