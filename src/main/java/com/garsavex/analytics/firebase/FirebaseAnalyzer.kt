/*
 * Forwards the app's analytics callbacks to Firebase Analytics, turning each supported callback
 * into one named event whose Bundle usually holds a category and a label. initialize must run
 * before any logging method, because it sets the application context and the FirebaseAnalytics
 * instance that those methods read, and a lateinit field read before assignment throws. Event
 * names come either from EventAction, lowercased by a private extension, or from FirebaseEvent
 * through toString, while parameter keys come from FirebaseParameter. Many callbacks have empty
 * bodies and record nothing, and several others log only on success, on a granted permission or
 * when a coupon code is present.
 */
package com.garsavex.analytics.firebase

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.garsavex.R
import com.garsavex.account.IdentityProvider
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.analytics.Analyzer
import com.garsavex.analytics.EventAction
import com.garsavex.analytics.EventCategory
import com.garsavex.analytics.EventLabel
import com.garsavex.analytics.PurchaseSource
import com.garsavex.analytics.ScreenView
import com.garsavex.analytics.firebase.FirebaseParameter.CATEGORY
import com.garsavex.analytics.firebase.FirebaseParameter.LABEL
import com.garsavex.billing.BillingFactory
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.billing.PurchasableItem
import com.garsavex.helpers.CrashLogger
import com.garsavex.models.Affiliate
import com.garsavex.models.Facility
import com.garsavex.models.Guide
import com.garsavex.models.GuideLocation
import com.garsavex.models.LocationTypeLabel
import com.garsavex.models.MobilePurchaseType
import com.garsavex.models.PackageDeal
import com.garsavex.models.PlaceListItem
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Tour
import com.garsavex.models.TransientGuide
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.notification.CrmNotificationType

/**
 * Holds no state besides the two lateinit fields, so one instance can serve every caller once
 * initialize has run.
 */
@Suppress("unused")
class FirebaseAnalyzer : Analyzer {
    /**
     * Assigned only in initialize; any log call made before that throws
     * UninitializedPropertyAccessException instead of dropping the event.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Keeps the application context rather than the caller's context, so no Activity is retained;
     * logPurchase reads it to ask BillingFactory for the billing method.
     */
    private lateinit var appContext: Context

    /**
     * Overloads Bundle.putString for FirebaseParameter keys. The key type differs from the
     * member's String key, so calls inside the apply blocks below resolve to this extension and
     * store key.toString() as the real key.
     */
    private fun Bundle.putString(key: FirebaseParameter, value: String) = putString(key.toString(), value)
    private fun Bundle.putDouble(key: FirebaseParameter, value: Double) = putDouble(key.toString(), value)
    /**
     * Two logEvent overloads fix how event names are built: a FirebaseEvent contributes its
     * toString(), while an EventAction contributes its name in lower case, so COUPON_CLICKED is
     * sent as "coupon_clicked".
     */
    private fun FirebaseAnalytics.logEvent(name: FirebaseEvent, params: Bundle) = logEvent(name.toString(), params)
    private fun FirebaseAnalytics.logEvent(name: EventAction, params: Bundle) = logEvent(name.name.lowercase(), params)

    /**
     * Has to run once before any other method here, because every logging path uses analytics and
     * logPurchase also uses appContext.
     */
    override fun initialize(context: Context) {
        appContext = context.applicationContext
        analytics = FirebaseAnalytics.getInstance(appContext)
        // Collection is switched through a boolean resource, so a build can turn Firebase
        // collection off while every log call below still runs unchanged.
        analytics.setAnalyticsCollectionEnabled(appContext.resources.getBoolean(R.bool.firebase_enabled))
    }

    /**
     * Left empty, so no client id reaches Firebase from this analyzer; the other empty overrides
     * below likewise send nothing.
     */
    override fun setClientId(clientId: String?) {
    }

    override fun onAppOpen(context: Context?) {
    }

    override fun onAppClose(context: Context?) {
    }

    override fun onViewChange(context: Context?, eventID: String?, guide: Guide?, chapter: ServerSideChapter?) {
    }

    override fun logScreenView(view: ScreenView, activity: Activity) {
        // A null screen class override lets Firebase take the class name from the activity itself;
        // only the screen name comes from the ScreenView.
        analytics.setCurrentScreen(activity, view.screenName, null)
    }

    /**
     * Only a Guide counts as the guide category; every other PurchasableItem is reported under
     * PACKAGE_DEAL. The in-app product id becomes the label.
     */
    override fun logCouponClicked(item: PurchasableItem) {
        val action = EventAction.COUPON_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            putString(LABEL, item.inAppProductId)
        })
    }

    override fun logRestorePurchaseClicked(item: PurchasableItem) {
        val action = EventAction.RESTORE_PURCHASE_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            putString(LABEL, item.inAppProductId)
        })
    }

    /**
     * The overload without an item is reported under the app menu category and carries no label.
     */
    override fun logRestorePurchaseClicked() {
        val action = EventAction.RESTORE_PURCHASE_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, EventCategory.APP_MENU.toString())
        })
    }

    override fun logPurchaseClicked(item: PurchasableItem) {
        val action = EventAction.PURCHASE_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            putString(LABEL, item.inAppProductId)
        })
    }

    /**
     * This method and the two after it always use the guide category with the guide's in-app
     * product id as label, and differ only in the action name.
     */
    override fun logUpgradeClicked(guide: Guide) {
        val action = EventAction.UPGRADE_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.inAppProductId)
        })
    }

    override fun logPreviewClicked(guide: Guide) {
        val action = EventAction.PREVIEW_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.inAppProductId)
        })
    }

    override fun logDeleteGuideClicked(guide: Guide) {
        val action = EventAction.DELETE_GUIDE_CLICKED

        analytics.logEvent(action, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.inAppProductId)
        })
    }

    override fun logGuideImpression(guide: TransientGuide?, screenView: ScreenView?) {
    }

    override fun logPackageDealImpression(deal: PackageDeal?, screenView: ScreenView?) {
    }

    override fun logGuideOpen(fragment: AbstractFragment?, guide: Guide?) {
    }

    override fun logPOIOpen(fragment: AbstractFragment?, guide: Guide?, pointOfInterest: GuideLocation?) {
    }

    /**
     * The fragment and couponId are ignored. The variant is null, so no variant key is written,
     * and when inAppPurchaseInformation is null, price and currency are left out as well.
     */
    override fun logPackageDealPurchase(fragment: AbstractFragment?, deal: PackageDeal, inAppPurchaseInformation: InAppPurchaseInformation?, couponId: Int, discountedCoupon: String?, source: PurchaseSource?) =
            logPurchase(deal.commonName, inAppPurchaseInformation?.unformattedPrice, inAppPurchaseInformation?.currencyCode, null, discountedCoupon, EventCategory.PACKAGE_DEAL.toString(), source?.name)

    /**
     * The premium and basic purchase paths send identical events; isUpgrade is ignored, and the
     * guide's productType text is sent as the variant.
     */
    override fun logPremiumGuidePurchase(fragment: AbstractFragment?, guide: TransientGuide, isUpgrade: Boolean, inAppPurchaseInformation: InAppPurchaseInformation?, discountCoupon: String?, source: PurchaseSource?) =
            logPurchase(guide.commonName, inAppPurchaseInformation?.unformattedPrice, inAppPurchaseInformation?.currencyCode, guide.productType.toString(), discountCoupon, EventCategory.GUIDE.toString(), source?.name)

    override fun logBasicGuidePurchase(fragment: AbstractFragment?, guide: TransientGuide, isUpgrade: Boolean, inAppPurchaseInformation: InAppPurchaseInformation?, discountCoupon: String?, source: PurchaseSource?) =
            logPurchase(guide.commonName, inAppPurchaseInformation?.unformattedPrice, inAppPurchaseInformation?.currencyCode, guide.productType.toString(), discountCoupon, EventCategory.GUIDE.toString(), source?.name)

    override fun logInAppPurchaseRestore(fragment: AbstractFragment?, item: PurchasableItem?, itemType: String?) {
    }

    /**
     * Builds the single purchase event shared by the paid and free purchase paths. Name, category
     * and affiliation are always written, and each nullable field is added only when present. For
     * example, a price of 4.99 with currency "EUR" and no coupon yields a bundle holding name,
     * category, affiliation, price 4.99 and currency "EUR", with no coupon code key at all. The
     * caller's PurchaseSource name arrives here as productList.
     */
    private fun logPurchase(name: String, price: Double?, currency: String?, variant: String?, couponCode: String?, category: String, productList: String?) {
        val event = FirebaseEvent.PRODUCT_PURCHASED
        val bundle = Bundle().apply {
            putString(FirebaseParameter.NAME, name)
            putString(FirebaseParameter.CATEGORY, category)
            // Affiliation is resolved on every purchase from BillingFactory using appContext, so
            // this line also depends on initialize having run.
            putString(FirebaseParameter.AFFILIATION, BillingFactory.getBillingMethod(appContext).toString())
            variant?.let { putString(FirebaseParameter.VARIANT, it) }
            price?.let { putDouble(FirebaseParameter.PRICE, it) }
            currency?.let { putString(FirebaseParameter.CURRENCY, it) }
            couponCode?.let { putString(FirebaseParameter.COUPON_CODE, it) }
            productList?.let { putString(FirebaseParameter.PRODUCT_LIST, it) }
        }
        analytics.logEvent(event, bundle)
    }

    /**
     * A free purchase is logged only when the coupon code is non-blank, and always without price
     * or currency. Items other than Guide or PackageDeal, including null, are not thrown: they are
     * reported to CrashLogger as an IllegalArgumentException, and for null the message contains
     * "null" as the type name.
     */
    override fun logFreeInAppPurchase(fragment: AbstractFragment?, item: PurchasableItem?, isCouponRedeem: Boolean, couponCode: String?, couponId: Int, mobilePurchaseType: MobilePurchaseType?, isUpgrade: Boolean, discountCouponId: Int, source: PurchaseSource?) {
        if (!couponCode.isNullOrBlank()) {
            when (item) {
                is Guide -> logPurchase(item.commonName, null, null, item.productType.toString(), couponCode, EventCategory.GUIDE.toString(), source?.name)
                is PackageDeal -> logPurchase(item.commonName, null, null, null, couponCode, EventCategory.PACKAGE_DEAL.toString(), source?.name)
                else -> CrashLogger.getInstance().logException(IllegalArgumentException("Unhandled purchasable item type: ${item?.javaClass?.simpleName}"))
            }
        }
    }

    /**
     * Skipped when both couponCode and parameters are null. The parameters string is stored under
     * the label key, and either value may be absent from the bundle.
     */
    override fun logCouponRedeem(context: Context, item: PurchasableItem, couponCode: String?, parameters: String?) {
        if (couponCode != null || parameters != null) {
            analytics.logEvent(EventAction.COUPON_REDEEMED, Bundle().apply {
                parameters?.let {
                    putString(LABEL, it)
                }
                couponCode?.let {
                    putString(FirebaseParameter.COUPON_CODE, it)
                }
            })
        }
    }

    override fun logCrmReminderShown(context: Context?, notificationType: CrmNotificationType?, ordinal: Int) {
    }

    override fun logCrmReminderClicked(context: Context?, notificationType: CrmNotificationType?, ordinal: Int) {
    }

    override fun logCrmReminderConverted(context: Context?, type: CrmNotificationType?, item: PurchasableItem?, ordinal: Int) {
    }

    override fun logCrmReminderOptOut(context: Context?, type: CrmNotificationType?, ordinal: Int) {
    }

    override fun logNotificationsToggle(fragment: AbstractFragment?, areNotificationsEnabled: Boolean) {
    }

    override fun logTourRecommendationsToggle(fragment: AbstractFragment?, areTourRecommendationsEnabled: Boolean) {
    }

    override fun logNetworkStatusChange(context: Context?, newStatus: NetworkManagerInterface.Status?) {
    }


    override fun onActivityResume(activity: Activity?) {
    }

    override fun onActivityPause(activity: Activity?) {
    }

    override fun onActivityStop(activity: Activity?) {
    }

    override fun onActivityStart(activity: Activity?) {
    }

    override fun logYelpOpened(rating: Affiliate?, pointOfInterest: GuideLocation?, guide: Guide?) {
    }

    override fun logReturnedFromYelp(rating: Affiliate?, pointOfInterest: GuideLocation?, guide: Guide?) {
    }

    override fun logYelpShown(rating: Affiliate?, pointOfInterest: GuideLocation?, guide: Guide?) {
    }

    override fun logNearMeNowOpened(context: Context?) {
    }

    /**
     * Only granted location permissions are logged. Fine and coarse location share one fixed
     * label, while denials, any other permission and a null permission fall through without an
     * event. The place and reason arguments are not sent.
     */
    override fun logPermissionRequested(permission: String?, place: String?, reason: String?, wasGranted: Boolean) {
        if (wasGranted) {
            when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    val userLocationPermissionLabel = "user location"
                    analytics.logEvent(EventAction.PERMISSION_GRANTED, Bundle().apply {
                        putString(CATEGORY, EventCategory.SETTINGS.toString())
                        putString(LABEL, userLocationPermissionLabel)
                    })
                }
            }
        }
    }

    override fun logIntroductionClosed(pageIndex: Int) {
    }

    /**
     * A null item is not a Guide either, so it is reported under PACKAGE_DEAL. The label is
     * written only when place is non-null.
     */
    override fun logEventDiscountClicked(item: PurchasableItem?, place: String?) {
        analytics.logEvent(EventAction.EVENT_DISCOUNT_CLICKED, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            place?.let {
                putString(LABEL, it)
            }
        })
    }

    override fun logChapterClicked(name: String?, position: Int, guideId: Int) {
    }

    override fun logAbTestVariantAssigned(testName: String?, variantName: String?) {
    }

    /**
     * All booking clicks share the single AFFILIATE_CLICKED event and are told apart only by
     * category. The guide's common name is the label, and fromLabel and tour are ignored.
     */
    override fun logTourBookingClicked(fromLabel: Analyzer.TourEventLabel?, guide: Guide, tour: Tour?) {
        analytics.logEvent(FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TOURS.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logTravelDealBookingClicked(guide: Guide, deal: ServerSideChapter?) {
        analytics.logEvent(FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRAVEL_DEALS.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logFlightBookingClicked(guide: Guide) {
        analytics.logEvent(FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.FLIGHTS.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logHotelBookingClicked(hotel: GuideLocation?, guide: Guide) {
        analytics.logEvent(FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.HOTELS.toString())
            putString(LABEL, guide.commonName)
        })
    }

    /**
     * The label is built from the enum constant's name: underscores turn into spaces and the text
     * is lowercased, so a value named FOO_BAR would be sent as "foo bar".
     */
    override fun logNavigationToPoiStarted(type: LocationTypeLabel) {
        analytics.logEvent(EventAction.NAVIGATION_STARTED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            putString(LABEL, type.name.replace("_", " ").lowercase())
        })
    }

    /**
     * Pins and facilities use fixed EventLabel values rather than a name derived from an enum, but
     * they go under the same action and map category as logNavigationToPoiStarted.
     */
    override fun logNavigationToPinStarted() {
        analytics.logEvent(EventAction.NAVIGATION_STARTED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            putString(LABEL, EventLabel.PIN.toString())
        })
    }

    override fun logNavigationToFacilityStarted() {
        analytics.logEvent(EventAction.NAVIGATION_STARTED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            putString(LABEL, EventLabel.FACILITY.toString())
        })
    }

    override fun logTripCreated(guide: TransientGuide) {
        analytics.logEvent(EventAction.TRIP_CREATED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, guide.commonName)
        })
    }

    /**
     * Picks the label by how the pin was made: ADDRESS_SEARCH when it came from an address search
     * result, otherwise LONG_TAP.
     */
    override fun logPinCreated(isAddressSearchResult: Boolean) {
        analytics.logEvent(EventAction.PIN_CREATED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            putString(LABEL, (if (isAddressSearchResult) EventLabel.ADDRESS_SEARCH else EventLabel.LONG_TAP).toString())
        })
    }

    /**
     * The three logAddedToTrip overloads share one action and category. Only this one derives its
     * label, the same way as logNavigationToPoiStarted; the pin and facility overloads ignore
     * their argument and use fixed labels.
     */
    override fun logAddedToTrip(label: LocationTypeLabel) {
        analytics.logEvent(EventAction.ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, label.name.replace("_", " ").lowercase())
        })
    }

    override fun logAddedToTrip(pin: PlaceListItem) {
        analytics.logEvent(EventAction.ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, EventLabel.PIN.toString())
        })
    }

    override fun logAddedToTrip(item: Facility?) {
        analytics.logEvent(EventAction.ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, EventLabel.FACILITY.toString())
        })
    }

    /**
     * Failed attempts are not logged, and isInteractive and errorCode are never sent; the
     * braceless if guards only the logEvent call below it.
     */
    override fun logSignInAttempted(provider: IdentityProvider, isSuccess: Boolean, isInteractive: Boolean, errorCode: Int) {
        if (isSuccess)
            analytics.logEvent(EventAction.SIGNED_IN, Bundle().apply {
                putString(CATEGORY, EventCategory.USER.toString())
                putString(LABEL, provider.uniqueProviderName)
            })
    }

    override fun logSignUpAttempted(provider: IdentityProvider, isSuccessful: Boolean, errorCode: Int) {
        if (isSuccessful)
            analytics.logEvent(EventAction.SIGNED_UP, Bundle().apply {
                putString(CATEGORY, EventCategory.USER.toString())
                putString(LABEL, provider.uniqueProviderName)
            })
    }

    /**
     * Only interactive sign-outs produce an event; non-interactive ones are dropped.
     */
    override fun logSignedOut(interactive: Boolean, provider: IdentityProvider) {
        if (interactive) {
            analytics.logEvent(EventAction.SIGNED_OUT, Bundle().apply {
                putString(CATEGORY, EventCategory.USER.toString())
                putString(LABEL, provider.uniqueProviderName)
            })
        }
    }

    override fun logUpdateGuideClicked(guide: Guide) {
        analytics.logEvent(EventAction.GUIDE_UPDATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logDownloadFullGuideClicked(guide: Guide) {
        analytics.logEvent(EventAction.FULL_DOWNLOAD_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logDownloadPhotosClicked(guide: Guide) {
        analytics.logEvent(EventAction.PHOTO_DOWNLOAD_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logDownloadMapClicked(guide: Guide) {
        analytics.logEvent(EventAction.MAP_DOWNLOAD_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName)
        })
    }

    /**
     * The chapter is ignored, so the event carries a category with no label.
     */
    override fun logGarsavexRecommendsChapterClicked(chapter: ServerSideChapter?) {
        analytics.logEvent(EventAction.GARSAVEX_RECOMMENDS_CHAPTER_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
        })
    }

    override fun logGiftAPackageLostVoucherClicked() {
        analytics.logEvent(EventAction.GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.PACKAGE_DEAL.toString())
        })
    }

    /**
     * The guide's common name is added as label only when a guide is passed; with null, only the
     * category is sent.
     */
    override fun logGuideDownloadStatusIndicatorClicked(guide: Guide?) {
        analytics.logEvent(EventAction.GUIDE_DOWNLOAD_STATUS_INDICATOR_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            guide?.also {
                putString(LABEL, it.commonName)
            }
        })
    }

    override fun logHomeBaseSet(type: String) {
        analytics.logEvent(EventAction.HOME_BASE_SET, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, type)
        })
    }

    override fun logHomeBaseBookingDialogButtonClick(button: String) {
        analytics.logEvent(EventAction.HOME_BASE_BOOKING_DIALOG_BUTTON_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, button)
        })
    }

    /**
     * The month goes out as its decimal text, with no range check, so any Int the caller passes is
     * recorded exactly as given.
     */
    override fun logTripStartDateSet(month: Int) {
        analytics.logEvent(EventAction.TRIP_START_DATE_SET, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, month.toString())
        })
    }

    override fun logTripOptimizationClicked() {
        analytics.logEvent(EventAction.TRIP_OPTIMIZATION_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
        })
    }

    override fun logGuidesPulledToRefresh() {
        analytics.logEvent(EventAction.PULLED_TO_REFRESH, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
        })
    }

    override fun logTripPlannerPulledToRefresh() {
        analytics.logEvent(EventAction.PULLED_TO_REFRESH, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
        })
    }

    /**
     * The source argument is ignored, so restaurant clicks carry only the category and no label.
     */
    override fun logRestaurantBookingClicked(source: String?) {
        analytics.logEvent(FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.RESTAURANTS.toString())
        })
    }

    override fun logWhatsIncludedClicked(product: PurchasableItem?) {
        // Destructures the category and label pair. The else branch returns from the whole method
        // after reporting to CrashLogger, so an unhandled or null product produces no analytics
        // event.
        val (category, label) = when (product) {
            is Guide -> EventCategory.GUIDE.toString() to product.commonName
            is PackageDeal -> EventCategory.PACKAGE_DEAL.toString() to product.commonName
            else -> return CrashLogger.getInstance().logException(IllegalArgumentException("Unhandled product type: $product"))
        }
        analytics.logEvent(EventAction.WHATS_INCLUDED_CLICKED, Bundle().apply {
            putString(CATEGORY, category)
            putString(LABEL, label)
        })
    }

    /**
     * The month count is sent as text in the label, without bounds, under the guide category.
     */
    override fun logOutdatedGuideOpened(months: Int) {
        analytics.logEvent(EventAction.OUTDATED_GUIDE_OPENED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, months.toString())
        })
    }

    /**
     * Unlike most methods, the category is the caller's free-form source string. The label is the
     * action name, lowercased, with a trailing "_clicked" removed, so a value named
     * RATE_NOW_CLICKED would be sent as "rate_now".
     */
    override fun logAppRatingOptionClicked(which: EventAction, source: String) {
        analytics.logEvent(FirebaseEvent.APP_RATING_CLICKED, Bundle().apply {
            putString(CATEGORY, source)
            putString(LABEL, which.name.lowercase().removeSuffix("_clicked"))
        })
    }

    /**
     * The label is optional; a null sourceLabel leaves only the category.
     */
    override fun logPlaceFiltersApplied(sourceLabel: String?) {
        analytics.logEvent(EventAction.PLACE_FILTERS_APPLIED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            sourceLabel?.let {
                putString(LABEL, it)
            }
        })
    }

    /**
     * Joins the two flags into one label, so removable = true with complete = false is sent as
     * "removable, partial", and false with true as "internal, complete".
     */
    override fun logStorageLocationChanged(removable: Boolean, complete: Boolean) {
        val location = if (removable) "removable" else "internal"
        val scope = if (complete) "complete" else "partial"
        analytics.logEvent(EventAction.STORAGE_LOCATION_CHANGED, Bundle().apply {
            putString(CATEGORY, EventCategory.SETTINGS.toString())
            putString(LABEL, "$location, $scope")
        })
    }

}
