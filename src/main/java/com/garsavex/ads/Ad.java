package com.garsavex.ads;

/**
 * A loaded ad that is shown when the app decides to.
 */
public interface Ad {

    boolean isShown();

    void show();

    AdType getType();
}
