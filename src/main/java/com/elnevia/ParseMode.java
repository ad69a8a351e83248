package com.elnevia;

/**
 * How WordAddressParser reads an address string: STRICT takes it as typed, LENIENT trims it and
 * turns the usual separators into dots.
 */
final class ParseMode {
    static final int LENIENT = 0;
    static final int STRICT = 1;
}
