/*
 * Describes one storage location offered in settings, with its free and total bytes and flags for
 * selected, removable and removed; options with the same path compare equal even when counts or
 * flags differ.
 */
package com.garsavex.settings.storage

class StorageOption(val name: String, val path: String, val freeBytes: Long, val capacityBytes: Long, val selected: Boolean, val removable: Boolean, val removed: Boolean) {

    /**
     * False only when capacityBytes holds the CAPACITY_UNKNOWN sentinel -1; freeBytes is not
     * consulted.
     */
    val areUsableBytesKnown: Boolean
        get() = capacityBytes != CAPACITY_UNKNOWN

    // Storage options are identified by their path only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as StorageOption?

        return path == that!!.path
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    override fun toString(): String {
        return "StorageOption(name='$name', path='$path', freeBytes=$freeBytes,capacityBytes=$capacityBytes, selected=$selected, removable=$removable, removed=$removed)"
    }

    companion object {
        const val CAPACITY_UNKNOWN = -1L
    }
}
