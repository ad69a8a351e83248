/*
 * Looks up a variant string by A/B test name.
 */
package com.garsavex.analytics

interface AbTestSource {
    operator fun get(testName: String): String
}
