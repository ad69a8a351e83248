package com.elnevia;

/**
 * One packed block entry, as BlockIndexReader.buildIndex writes it: (running total << 27) +
 * (longitude << 13) + latitude. The running total counts width units; each holds 1546 squares.
 */
final class CellInfo {
    private final long value;

    private CellInfo(long value) {
        this.value = value;
    }

    static CellInfo unpack(long value) {
        return new CellInfo(value);
    }

    /** Offset of the entry's first square within its block. */
    long getOffset() {
        return (value >>> 27) * 1546;
    }

    int getLongitude() {
        return (int) ((value >> 13) & 0x3FFF);
    }

    int getLatitude() {
        return (int) (value & 0x1FFF);
    }
}
