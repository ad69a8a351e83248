/*
 * Resolves a direct or deferred deeplink through the Branch SDK and routes the resulting Intent
 * off the calling thread. initialize must run before handleDeeplink, because it sets both lateinit
 * fields. The session callback reads a deeplink path from the referring parameters and routes a
 * VIEW Intent built from it. If there is no such path, it routes the launching intent instead. An
 * error, or an activity that is missing or destroyed, ends with the listener receiving null.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import com.garsavex.R
import com.garsavex.helpers.Asyncer
import com.garsavex.helpers.TwLog
import io.branch.referral.Branch
import io.branch.referral.BranchError
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

class BranchDeeplinker : Deeplinker {

    companion object {
        /**
         * This is the key in Branch's referring parameters that holds the path. The backslash
         * stops Kotlin from reading $deeplink_path as a string template.
         */
        private val ATTR_DEEPLINK_PATH = "\$deeplink_path"
    }

    private lateinit var branch: Branch
    private lateinit var intentRouter: IntentRouter

    /**
     * Calling handleDeeplink before this throws, because both lateinit fields are still unset.
     */
    override fun initialize(context: Context) {
        intentRouter = UriPathIntentRouter()
        branch = Branch.getInstance(context.applicationContext, context.getString(R.string.branch_deeplinking_production_api_key))
    }

    override fun handleDeeplink(intent: Intent, activity: AppCompatActivity?, listener: DeeplinkListener?) {

        val branchListener = object : Branch.BranchReferralInitListener {
            override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {

                // The `!= false` test also treats a null activity or fragment manager as
                // destroyed, so routing only happens with a live activity.
                if (error != null || activity?.supportFragmentManager?.isDestroyed != false) {
                    TwLog.i(javaClass, "Could not receive deeplink. Error: $error")
                    listener?.onProcessed(null)
                } else {
                    var deferredIntent: Intent? = null

                    try {
                        // If reading or parsing the path fails, deferredIntent stays null and the
                        // launching intent is routed instead.
                        val deeplinkPath = if (referringParams != null && referringParams.has(ATTR_DEEPLINK_PATH)) {
                            referringParams.getString(ATTR_DEEPLINK_PATH)
                        } else {
                            null
                        }
                        deferredIntent = if (deeplinkPath != null) {
                            Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkPath))
                        } else {
                            null
                        }
                    } catch (e: JSONException) {
                        TwLog.e(javaClass, "Could not get Intent from deferred deeplink!", e)
                    } catch (e: URISyntaxException) {
                        TwLog.e(javaClass, "Could not get Intent from deferred deeplink!", e)
                    }

                    TwLog.i(javaClass, "Received deeplink: $referringParams\nIntent: $intent")

                    // Fall back to the launching intent when no deferred deeplink is available
                    Asyncer.doAsync(RouteIntentAsync(intentRouter, deferredIntent ?: intent, activity, listener))
                }
            }
        }

        // Without intent data, Branch resolves the session's link alone. Otherwise the incoming
        // URI and the activity are passed along as well.
        if (intent.data == null) {
            branch.initSession(branchListener)
        } else {
            branch.initSession(branchListener, intent.data, activity)
        }
    }
}
