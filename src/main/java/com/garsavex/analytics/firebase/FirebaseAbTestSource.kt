/*
 * Supplies A/B test values from Firebase Remote Config. Construction turns developer mode off and
 * starts a fetch. On success the fetched values are activated and the elapsed time is logged; on
 * failure the error is logged. Lookups read whatever values are active when they run, so a lookup
 * made before activation sees the earlier values.
 */
package com.garsavex.analytics.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.garsavex.analytics.AbTestSource
import com.garsavex.helpers.TimedLogger
import java.util.concurrent.TimeUnit

class FirebaseAbTestSource : AbTestSource {
    private val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()
        config.setConfigSettings(configSettings)

        val time = TimedLogger(config::class.java)
        // Two hours converted to 7200 seconds is the cache expiry passed to fetch.
        config.fetch(TimeUnit.SECONDS.convert(2, TimeUnit.HOURS))
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        time.total("Completed fetch of Firebase Remote Config!")
                        config.activateFetched()
                    } else time.message("Failed to fetch Firebase Remote Config!",
                        task.exception ?: IllegalStateException("Unknown Firebase error."))
                }
            })
    }

    override operator fun get(testName: String): String = config.getString(testName) ?: ""
}
