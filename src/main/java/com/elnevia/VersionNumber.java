package com.elnevia;

/**
 * Version of the data set, e.g. "2.3.0".
 */
public final class VersionNumber {
    private final String version;

    public VersionNumber(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
