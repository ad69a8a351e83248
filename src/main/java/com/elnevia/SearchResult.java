package com.elnevia;

/**
 * A located cell: its column, row and the offset (in squares) at which its run starts.
 */
public final class SearchResult {
    private final int longitude;
    private final int latitude;
    private final long offset;

    public SearchResult(int longitude, int latitude, long offset) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }
}
