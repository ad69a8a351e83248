/*
 * Base for filter items that each belong to one integer fact type.
 */
package com.garsavex.helpers.filtering

abstract class FactFilterItem {
    abstract val factType: Int
}
