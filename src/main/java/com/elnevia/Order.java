package com.elnevia;

/**
 * The ascending order of Ranges.
 */
final class Order {
    static final Order INSTANCE = new Order();
}
