/*
 * Answers A/B test lookups from the app state's server config entries, returning an empty string
 * for any name not present.
 */
package com.garsavex.analytics.garsavex

import com.garsavex.AppState
import com.garsavex.analytics.AbTestSource

class ServerConfigAbTestSource(private val appState: AppState) : AbTestSource {
    override fun get(testName: String): String {
        val config = appState.serverConfig
        return config.abTestEntries[testName] ?: ""
    }
}
