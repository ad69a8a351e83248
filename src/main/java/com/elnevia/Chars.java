package com.elnevia;

/**
 * Companion of the char type; only its instance is referenced.
 */
final class Chars {
    static final Chars INSTANCE = new Chars();
}
