package com.garsavex.image;

/**
 * A running download of the images of a list of places, as started by
 * {@link PhotoManagerInterface#startListDownload}.
 */
public abstract class ListDownload {

    /**
     * Stops the download after the image being downloaded.
     */
    protected abstract void stop();
}
