package com.elnevia;

/**
 * Library settings. API_LEVEL is the parse mode getPosition uses: lenient, so separators such as
 * spaces or commas are accepted in place of dots.
 */
public final class Config {
    public static final int API_LEVEL = ParseMode.LENIENT;
}
