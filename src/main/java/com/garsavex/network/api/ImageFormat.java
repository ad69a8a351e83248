package com.garsavex.network.api;

/**
 * Image variants the server renders. The text form (for example "600x400") is sent as the format
 * parameter of image requests and is part of the local image file names.
 */
public enum ImageFormat {

    F300x200(300, 200, "300x200"),
    F600x400(600, 400, "600x400"),
    F600(600, 600, "600"),
    F891x1584(891, 1584, "891x1584");

    private final int mExpectedWidth;
    private final int mExpectedHeight;
    private final String mValue;

    ImageFormat(int expectedWidth, int expectedHeight, String value) {
        mExpectedWidth = expectedWidth;
        mExpectedHeight = expectedHeight;
        mValue = value;
    }

    public int getExpectedWidth() {
        return mExpectedWidth;
    }

    public int getExpectedHeight() {
        return mExpectedHeight;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
