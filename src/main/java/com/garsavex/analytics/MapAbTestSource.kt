/*
 * Serves variants from a fixed map; unknown test names return an empty string.
 */
package com.garsavex.analytics

import java.util.Collections

class MapAbTestSource(private val map: Map<String, String> = Collections.emptyMap()) : AbTestSource {

    override fun get(testName: String): String = map[testName] ?: ""
}
