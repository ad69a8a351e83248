/*
 * Resolves a Firebase Dynamic Link from the launching intent and routes it asynchronously.
 * handleDeeplink asks FirebaseDynamicLinks for the pending link. On success with data, it wraps
 * the link in a VIEW Intent and passes it through RouteIntentAsync to a fresh UriPathIntentRouter.
 * If there is no data, or the lookup fails, the listener receives null. The class keeps no state,
 * so no setup call is needed first.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.garsavex.helpers.Asyncer
import com.garsavex.helpers.TwLog

class FirebaseDeeplinker : Deeplinker {

    /**
     * Nothing to prepare, because each call builds its own router and gets the Firebase instance
     * itself.
     */
    override fun initialize(context: Context) {}

    override fun handleDeeplink(intent: Intent, activity: AppCompatActivity?, listener: DeeplinkListener?) {
        // There is no fallback to the launching intent here. When no link is found or the lookup
        // fails, nothing is routed and the listener gets null.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(object : OnSuccessListener<PendingDynamicLinkData> {
                    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
                        if (pendingDynamicLinkData == null) {
                            TwLog.i(this@FirebaseDeeplinker.javaClass, "No dynamic link associated with intent: $intent")
                            listener?.onProcessed(null)
                        } else {
                            TwLog.i(this@FirebaseDeeplinker.javaClass, "Received deeplink: ${pendingDynamicLinkData.link}")
                            // A new router is made for each link, so nothing is shared between
                            // calls, unlike the Branch variant's single router.
                            Asyncer.doAsync(RouteIntentAsync(UriPathIntentRouter(), Intent(Intent.ACTION_VIEW, pendingDynamicLinkData.link), activity, listener))
                        }
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        TwLog.e(this@FirebaseDeeplinker.javaClass, "Error trying to obtain dynamic link for intent: $intent")
                        listener?.onProcessed(null)
                    }
                })
    }
}
