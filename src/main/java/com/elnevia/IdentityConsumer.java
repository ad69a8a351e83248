/*
 * A Consumer2 whose invoke returns its argument unchanged, null included.
 */
package com.elnevia;

/**
 * Returns its argument.
 */
final class IdentityConsumer implements Consumer2<Object, Object> {
    @Override
    public Object invoke(Object argument) {
        return argument;
    }
}
