/*
 * Models a named section header. Equality and hashing use only `id` and `name`, so headers that
 * differ only in their items collide in sets and maps.
 */
package com.garsavex.view

data class SectionHeader(val name: String,
                         val sectionItems: Set<Any> = emptySet(),
                         val id: Int = 0) {

    // Equality ignores sectionItems
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SectionHeader

        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash mixes the same two fields that `equals` compares. For id 0, the result is just
        // `name.hashCode()`.
        var result = id
        result = 31 * result + name.hashCode()
        return result
    }
}
