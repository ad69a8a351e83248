package com.garsavex.analytics;

/**
 * A screen as reported to the analytics back ends. Views with the same screen name count as the
 * same screen.
 */
public interface ScreenView {

    String getScreenName();

}
