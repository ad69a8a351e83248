/*
 * A place filter option that is tied to one integer fact type.
 */
package com.garsavex.helpers.filtering

abstract class FactFilterOption : PlaceFilterOption {
    abstract val factType: Int
}
