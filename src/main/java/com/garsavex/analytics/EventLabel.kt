/*
 * Labels print as lowercase words, e.g. ADDRESS_SEARCH becomes "address search".
 */
package com.garsavex.analytics

import java.util.Locale

enum class EventLabel {

    FACILITY,
    PIN,
    ADDRESS_SEARCH,
    LONG_TAP,
    POSITIVE,
    NEUTRAL,
    NEGATIVE;

    override fun toString(): String {
        return name.replace("_", " ").lowercase(Locale.US)
    }
}
