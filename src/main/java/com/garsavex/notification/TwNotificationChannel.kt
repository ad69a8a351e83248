/*
 * Holds a notification channel's id and display name; instances with equal ids but different names
 * compare equal.
 */
package com.garsavex.notification

class TwNotificationChannel(@JvmField val id: String, @JvmField val name: String) {
    // Channels are identified by their id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check rules out null before the cast, so the !! below cannot throw.
        if (other == null || javaClass != other.javaClass) return false

        val that = other as TwNotificationChannel?

        return id == that!!.id
    }

    override fun hashCode(): Int {
        // Hashing only the id keeps hashCode consistent with equals.
        return id.hashCode()
    }
}
