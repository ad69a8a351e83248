package com.garsavex.models

/**
 * Fundamental classes of location facts:
 *
 * - [FactClass.TEXT]: Any textual description of a location.
 * - [FactClass.PRICE_RANGE]: Any price range information.
 */
enum class FactClass {

    /**
     * Fallback when a stored fact class name matches no other constant.
     */
    UNKNOWN,
    TEXT,
    PRICE_RANGE,

}
