package com.elnevia;

/**
 * The value of a statement that returns nothing.
 */
final class Unit {
    static final Unit UNIT = new Unit();
}
