package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.GiftUnlimitedPackageActivity
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.MainActivity
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.fragments.PurchaseFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide
import com.garsavex.models.TransientGuide
import com.garsavex.network.NetworkManager
import com.garsavex.network.TransferMobileSalesRequest
import com.garsavex.network.TransferMobileSalesResponse

import de.greenrobot.event.EventBus

/**
 * IntentRouter implementation that routes deeplinks by the first segment of their URI path.
 */
class UriPathIntentRouter : IntentRouter {
    /**
     * Returns null when the intent has no data string, when the path is empty, when the first
     * segment matches no branch, or when a branch fails; otherwise it returns the Intent that
     * branch built. Intents are built with the application context, while the passed context is
     * used only for dialog button strings.
     */
    override fun routeIntent(intent: Intent, context: Context): Intent? {
        val applicationContext = context.applicationContext
        var uriStr = intent.dataString ?: return null

        if (!uriStr.contains("://")) {
            uriStr = "http://$uriStr" // Normalize, otherwise Uri.parse won't work
        }
        val uri: Uri = Uri.parse(uriStr)!!
        if (uri.pathSegments.isEmpty()) {
            return null
        }
        val language = LanguageManager.getInstance().appLanguage
        val guideManager = GuideManager.getInstance()
        val userId = UserAccountManager.getInstance().signedInUserId
        TwLog.i(javaClass, "Attempting to route intent with URI: $uriStr")
        // The branches below read the keys "coupon", "location_id", "ua_hash" and "partner_id"
        // from this map.
        val queryParams: Map<String, String> = StringUtils.queryToParameters(uri.query)
        // Stays null when the first segment matches no branch, or when a branch finds nothing
        // without returning early.
        var routedIntent: Intent? = null
        when (uri.pathSegments[0]) {
            "locations" -> { // e.g. /locations/123/

                // Reads the last segment, not the second. "/locations/123/" gives "123" and then
                // 123, while a non-numeric segment gives null.
                val locationId  = uri.lastPathSegment.toIntOrNull()
                if (locationId == null) {
                    TwLog.w(javaClass, "Got 'locations' path with invalid locationId: $locationId")
                    return null
                }

                val dataModelList = guideManager.currentGuideList
                // Only downloaded guides that the signed-in user can access are searched, because
                // the lookup reads each guide's local database.
                val ownedGuides = dataModelList.immutableMyGuidesList.filter {
                    (it.isDownloaded && it.isAccessible(userId))
                }
                // The first guide whose database holds the location wins, in the order of the
                // my-guides list.
                for (model in ownedGuides) {
                    val dbHelper = DBHelperFactory.getHelper(model.guideId, DatabaseType.GUIDES)
                    val locationModel = dbHelper.guideLocationDao.getGuideLocationWithId(locationId, model.guideId, language)
                    if (locationModel != null) {
                        // If the matching guide has no transient guide, routing ends with null
                        // instead of trying the later guides.
                        val guide = model.transientGuide as Guide?
                        if (guide == null) {
                            TwLog.w(javaClass, "Could not find guide ${model.guideId} for location $locationModel!")
                            return null
                        }
                        // Opens the place detail on a one-item list for this location, starting at
                        // index 0.
                        routedIntent = PlaceDetailActivity.newPlaceDetailIntent(applicationContext, guide, guide.sscEquivalent, null,  listOf(PlaceDetailItem.newItem(locationId)), 0, false)
                        break
                    }
                }
                if (routedIntent == null) {
                    TwLog.w(javaClass, "Could not find location $locationId in downloaded guides!")
                }
            }
            "special_offers" -> { // e.g. /special_offers/unlimited_time_unlimited_access_6months/
                val productId = uri.lastPathSegment
                // The cache is checked first. The server refresh and a single retry happen only on
                // a cache miss with a non-blank product ID.
                var packageData = guideManager.getCachedServerListedPackage(productId, language)
                if (packageData == null) {
                    // The filter `it <= ' '` trims spaces and control characters, so a segment
                    // made only of whitespace skips the refresh.
                    if (productId != null && productId.trim { it <= ' ' }.isNotEmpty()) {
                        guideManager.refreshServerListedPackages(UserAccountManager.getInstance().signedInUserId, language)
                        packageData = guideManager.getCachedServerListedPackage(productId, language)
                    }
                }

                if (packageData == null) {
                    TwLog.w(javaClass, "Could not find package with product ID: $productId")
                    // Since we're not going to be able to display the deeplinked package, just show the
                    // Special Offers page by default
                    EventBus.getDefault().post(MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.SPECIAL_OFFERS))
                    return null
                } else {
                    val couponId = packageData.couponId
                    // Both coupon IDs come from integer resources. The gift coupon opens the gift
                    // screen, and the unlimited coupon opens the upsell screen only in a miniapp
                    // build. Any other coupon goes to the standard purchase screen.
                    if (couponId == applicationContext.resources.getInteger(R.integer.gift_unlimited_package_coupon_id)) {
                        routedIntent = GiftUnlimitedPackageActivity.newIntent(packageData, applicationContext, PurchaseSource.SALES_PUSH)
                    } else if (couponId == applicationContext.resources.getInteger(R.integer.unlimited_package_coupon_id) &&
                            applicationContext.resources.getBoolean(R.bool.is_garsavex_miniapp)) {
                        routedIntent = MiniappContainerUnlimitedUpsellActivity.newIntent(applicationContext)
                    } else {
                        routedIntent = PurchaseActivity.newPurchaseIntent(packageData, PurchaseSource.SALES_PUSH, applicationContext)
                    }
                }
            }
            "open_guide", "guides" -> { // e.g. /open_guide/?coupon=123&location_id=456 or /guides/?coupon=ABC
                // For example, "?coupon=123&location_id=456" gives couponCode "123" and guideId
                // 456, and a non-numeric location_id gives null.
                val couponCode = queryParams["coupon"]
                val guideId = queryParams["location_id"]?.toIntOrNull()

                // A coupon-only link passes this check. With no guideId, though, the lookup below
                // finds nothing, so the link ends on the Guides page.
                if (guideId == null && couponCode == null) {
                    TwLog.e(javaClass, "Got 'open_guide path' with no guide and no coupon!")
                    return null
                }

                if (couponCode != null) {
                    // The code is stored before the guide lookup, so it is kept even when this
                    // branch later returns null.
                    PurchaseFragment.setGuideDeeplinkCouponCode(couponCode)
                }

                var location: GuideDataModel? = null
                if (guideId != null) {
                    location = guideManager.currentGuideList.getGuideDataModel(guideId)
                }
                // Current list doesn't contain model, so try refreshing the server-listed guides
                if (location == null && guideId != null) {
                    // The refresh is expected to update the current guide list, which is why the
                    // list is read again right after it.
                    guideManager.refreshServerListedGuides(UserAccountManager.getInstance().signedInUserId, language)
                    location = guideManager.currentGuideList.getGuideDataModel(guideId)
                }

                val guide: TransientGuide? = location?.transientGuide
                if (location == null || guide == null) {
                    TwLog.w(javaClass, "Could not find guide with ID: $guideId")
                    // Since we're not going to be able to display the deeplinked guide, just show the
                    // Guides page by default
                    EventBus.getDefault().post(MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))
                    return null
                } else {
                    // A downloaded guide opens directly. Any other guide opens the purchase screen
                    // with the UPSELL_INTENT source, and the two casts assume the transient guide
                    // has the matching type.
                    if (location.isDownloaded) {
                        routedIntent = GuideStartActivity.newIntent(guide as Guide, applicationContext)
                    } else {
                        routedIntent = PurchaseActivity.newPurchaseIntent(guide as PurchasableItem, PurchaseSource.UPSELL_INTENT, applicationContext)
                    }
                }
            }
            "transfer_purchases" -> {
                // The value is trimmed first, so an absent, empty or all-space ua_hash is
                // rejected.
                val uaHash = queryParams["ua_hash"]?.trim()
                if (uaHash.isNullOrEmpty()) {
                    TwLog.w(javaClass, "Got a 'transfer_purchases' path without a ua_hash!")
                    return null
                }
                // partner_id must parse as an Int, and a missing or non-numeric value stops the
                // branch.
                val partnerId = queryParams["partner_id"]?.toIntOrNull()
                if (partnerId == null) {
                    TwLog.w(javaClass, "Got a 'transfer_purchases' path without a partner_id!")
                    return null
                }
                val networkManager = NetworkManager.getInstance()
                // The transfer request runs on the calling thread. A null response, or a failed
                // HTTP or API status, aborts the branch.
                val response = networkManager.execute(TransferMobileSalesRequest(applicationContext, language, uaHash, partnerId)) as TransferMobileSalesResponse?
                if (response == null || !response.isHttpStatusOk || !response.isApiStatusOK) {
                    TwLog.e(javaClass, "Failed to transfer mobile sales!")
                    return null
                }
                val userMessage = response.userMessage
                // Without a message there is no dialog to show, so no screen is opened even though
                // the transfer succeeded.
                if (userMessage.isNullOrBlank()) {
                    TwLog.e(javaClass, "No message to show to the user! Skipping interaction.")
                    return null
                }
                val restoreIntent = RestorePurchasesActivity.newIntent(true, true, applicationContext)
                restoreIntent!!.putExtra("com.garsavex.deeplink.IntentRouter.SHOW_DIALOG", true)
                // With 0 transferred, the screen shows only a dialog with OK and no Cancel. With,
                // say, 3 transferred, DIALOG_ONLY is false and Cancel is offered.
                restoreIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_ONLY", response.transferredCount == 0)
                restoreIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE", response.userMessage)
                restoreIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE", context.getString(R.string.dialog_ok))
                restoreIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE", if (response.transferredCount == 0) null else context.getString(R.string.dialog_cancel))

                routedIntent = restoreIntent
            }
        }

        // Only the component's short class name is logged, so a routed Intent without a component
        // logs null there.
        if (routedIntent != null) {
            TwLog.i(javaClass, "Found Intent for URI: $uriStr, ${routedIntent.component?.shortClassName}")
        } else {
            TwLog.w(javaClass, "Could not find Intent for URI: $uriStr")
        }

        return routedIntent
    }
}
