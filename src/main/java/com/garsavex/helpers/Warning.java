package com.garsavex.helpers;

/**
 * One-time warnings whose "was shown" flag is kept in {@link UserSharedPreferences} under the
 * constant's name. No warning is tracked this way at present.
 */
public enum Warning {
}
