/*
 * Sends app analytics to Google Analytics through a single Tracker. initialize must run before any
 * other method that sends a hit, because mTracker stays null until then. Hits take three forms:
 * events built by trackEvent, plain screen views, and ecommerce hits. The ecommerce hits carry a
 * Product from newProduct, either as an impression through logImpression or as a purchase through
 * logPurchase. The screen name and currency are set on the shared tracker, not on a single hit, so
 * they carry over into every later hit. Many of the interface callbacks have empty bodies and send
 * nothing.
 */
package com.garsavex.analytics.google;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.EventAction;
import com.garsavex.analytics.EventCategory;
import com.garsavex.analytics.EventLabel;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.CrmNotificationType;

import java.util.Locale;
import java.util.UUID;

/**
 * Final implementation of Analyzer. Every sending method reads the tracker created in initialize.
 */
public final class GoogleAnalyzer implements Analyzer {

    /**
     * Google Analytics parameter name for the currency code. logPurchase sets it on the tracker,
     * so it is not limited to one hit.
     */
    private static final String KEY_CURRENCY = "&cu";
    /**
     * Dispatch period used only when initialize picks the testing setup; otherwise it comes from a
     * resource.
     */
    private static final int TESTING_DISPATCH_INTERVAL_SECONDS = 10;

    /**
     * Application-scoped context set in initialize. logPurchase reads it to resolve the billing
     * method.
     */
    private Context              mApplicationContext;
    /**
     * Null until initialize runs. Every send, set and setClientId call goes through this tracker.
     */
    private Tracker              mTracker;

    @Override public void initialize(final Context appContext) {
        // Keeps the application context instead of the context passed in, so this long-lived
        // object does not hold an Activity.
        mApplicationContext = appContext.getApplicationContext();

        // Local flag fixed to true. Because of it, the production dispatch interval resource and
        // the production property id are chosen below. The 10-second interval and the testing
        // property id are used only if it is false.
        boolean useProductionProperty = true;

        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApplicationContext);

        // Queued hits are sent on this period, in seconds, rather than one by one as they are
        // created.
        analytics.setLocalDispatchPeriod((useProductionProperty ? mApplicationContext.getResources().getInteger(R.integer.google_analytics_dispatch_interval) : TESTING_DISPATCH_INTERVAL_SECONDS));
        // Dry run off means hits are actually delivered to the service instead of being discarded.
        analytics.setDryRun(false);

        // Each call to initialize creates a new tracker for the chosen property and replaces the
        // one held before.
        mTracker = analytics.newTracker(useProductionProperty ? mApplicationContext.getString(R.string.google_analytics_production_property_id) : mApplicationContext.getString(R.string.google_analytics_testing_property_id));

        // Makes the tracker collect the advertising id and send it with later hits.
        mTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * @param clientId client id to set
     */
    @Override public void setClientId(final String clientId) {
        // Sets the client id that the tracker sends with later hits. It throws a
        // NullPointerException if initialize has not yet created mTracker.
        mTracker.setClientId(clientId);
    }

    /**
     * Builds and sends one event hit. Category and action come from their enum toString values,
     * and the label may be null. isInteraction is inverted into the non-interaction flag, so
     * passing false sends the hit marked as non-interaction. A null value is sent as 0.
     */
    private void trackEvent(final EventCategory category,
                            final EventAction action,
                            final String label,
                            final Long value,
                            final boolean isInteraction) {
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category.toString())
                .setAction(action.toString())
                .setLabel(label)
                .setNonInteraction(!isInteraction)
                .setValue((value == null ? 0 : value));

        mTracker.send(builder.build());
    }

    /**
     * Describes a guide as a one-unit Product in the GUIDE category, with its product type as the
     * variant. A price is set only when purchase information is given, so the impressions, which
     * pass null, carry no price.
     */
    private static Product newProduct(final TransientGuide guide,
                                      final InAppPurchaseInformation inAppPurchaseInformation,
                                      final String couponCode) {
        final Product result = new Product();
        result.setName(guide.getCommonName());
        if (inAppPurchaseInformation != null) {
            result.setPrice(inAppPurchaseInformation.getUnformattedPrice());
        }
        result.setVariant(guide.getProductType().toString());

        if (couponCode != null) {
            // Lowercases the coupon with the guide language's locale, so casing follows that
            // language's rules. For example, under a Turkish locale "I" becomes a dotless "ı"
            // rather than "i".
            result.setCouponCode(couponCode.toLowerCase(guide.getLanguage().getLocale()));
        }

        result.setCategory(EventCategory.GUIDE.toString());
        result.setQuantity(1);

        return result;
    }

    /**
     * Package-deal counterpart of the guide product, in the PACKAGE_DEAL category and with no
     * variant. Unlike the guide version, it sends the coupon code with its original casing.
     */
    private static Product newProduct(final PackageDeal deal,
                                      final InAppPurchaseInformation inAppPurchaseInformation,
                                      final String couponCode) {
        final Product result = new Product();
        result.setName(deal.getCommonName());
        if (inAppPurchaseInformation != null) {
            result.setPrice(inAppPurchaseInformation.getUnformattedPrice());
        }

        if (couponCode != null) {
            result.setCouponCode(couponCode);
        }

        result.setCategory(EventCategory.PACKAGE_DEAL.toString());
        result.setQuantity(1);

        return result;
    }

    /**
     * Sends a purchase as a screen-view hit carrying the product and a purchase action. The
     * transaction id, revenue and currency are each taken from the purchase information when it is
     * present, with fallbacks when it is null. productList is the purchase source name from the
     * callers; it is attached only when non-null.
     */
    private void logPurchase(final Product product,
                             final InAppPurchaseInformation inAppPurchaseInformation,
                             final String productList) {
        final ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);

        // A null inAppPurchaseInformation yields a null order id here, which leads to the random
        // id on the next line.
        final String orderId = inAppPurchaseInformation != null ? inAppPurchaseInformation.getOrderId() : null;
        // When the order id is null or empty, a random UUID is used instead, so each such purchase
        // gets its own id. logFreeInAppPurchase always passes null information and so always lands
        // here.
        productAction.setTransactionId(TextUtils.isEmpty(orderId) ? UUID.randomUUID().toString() : orderId);
        // Revenue is 0 when there is no purchase information, for example for coupon-based free
        // purchases.
        productAction.setTransactionRevenue(inAppPurchaseInformation != null ? inAppPurchaseInformation.getUnformattedPrice() : 0);
        // The affiliation is the toString of the billing method resolved from the application
        // context, so initialize must have stored that context.
        productAction.setTransactionAffiliation(BillingFactory.getBillingMethod(mApplicationContext).toString());

        if (productList != null) {
            productAction.setProductActionList(productList);
        }

        // The currency falls back in order: the purchase's currency, then the user's preferred
        // currency, then "EUR". For example, a null purchase info and an empty preferred code give
        // "EUR".
        String currencyCode = inAppPurchaseInformation != null ? inAppPurchaseInformation.getCurrencyCode() : DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        if(TextUtils.isEmpty(currencyCode)) {
            currencyCode = "EUR";
        }

        // Set on the tracker rather than on the hit, so this currency also goes with every later
        // hit until it is changed.
        mTracker.set(KEY_CURRENCY, currencyCode);

        // This screen name stays on the tracker. Later events from trackEvent, which never set a
        // screen name, carry it until logScreenView or logImpression replaces it.
        mTracker.setScreenName(StaticScreenView.TRANSACTION.getScreenName());

        mTracker.send(new HitBuilders.ScreenViewBuilder()
                              .addProduct(product)
                              .setProductAction(productAction)
                              .build());

        TwLog.i(getClass(), "Tracking purchase for product: " + product + "\naction: " + productAction + "\nproduct list: " + productList);
    }

    /**
     * Reports that a product was shown in an offer list. It switches the tracker's screen name to
     * that list and sends a screen view holding one impression, with no impression list name.
     */
    private void logImpression(final Product product, final ScreenView offerListScreenView) {
        mTracker.setScreenName(offerListScreenView.getScreenName());

        mTracker.send(new HitBuilders.ScreenViewBuilder()
                              .addImpression(product, null)
                              .build());
    }

    @Override
    public void onAppOpen(final Context applicationContext) {
    }

    @Override
    public void onAppClose(final Context applicationContext) {
    }

    @Override
    public void onViewChange(Context context, String eventId, Guide guide, ServerSideChapter serverSideChapter) {
    }

    @Override
    public void logGuideOpen(final AbstractFragment fragment, final Guide guide) {
    }

    @Override
    public void logPOIOpen(final AbstractFragment fragment, final Guide guide, final GuideLocation pointOfInterest) {
    }

    @Override
    public void logGuideImpression(final TransientGuide guide, final ScreenView offerListScreenView) {
        // Passes no purchase information and no coupon, so the impression product has neither a
        // price nor a coupon.
        logImpression(newProduct(guide, null, null), offerListScreenView);
    }

    @Override
    public void logPackageDealImpression(final PackageDeal deal, final ScreenView offerListScreenView) {
        logImpression(newProduct(deal, null, null), offerListScreenView);
    }

    @Override
    public void logPackageDealPurchase(final AbstractFragment fragment, final PackageDeal deal, final InAppPurchaseInformation inAppPurchaseInformation, final int couponId, final String discountCoupon, final PurchaseSource source) {
        // The deal product carries the discount coupon unchanged. The source name becomes the
        // product action list, and a null source means no list is set.
        final Product product = newProduct(deal, inAppPurchaseInformation, discountCoupon);

        logPurchase(product, inAppPurchaseInformation, (source != null ? source.getName() : null));
    }

    @Override
    public void logPremiumGuidePurchase(final AbstractFragment fragment, final TransientGuide guide, final boolean isUpgrade, final InAppPurchaseInformation inAppPurchaseInformation, final String discountCoupon, final PurchaseSource source) {
        // Guide purchases use the guide product, whose coupon is lowercased by the guide's locale.
        // A null inAppPurchaseInformation falls back to a random transaction id and 0 revenue.
        final Product product = newProduct(guide, inAppPurchaseInformation, discountCoupon);

        logPurchase(product, inAppPurchaseInformation, (source != null ? source.getName() : null));
    }

    @Override public void logBasicGuidePurchase(final AbstractFragment fragment, final TransientGuide guide, final boolean isUpgrade, final InAppPurchaseInformation inAppPurchaseInformation, final String discountCoupon, final PurchaseSource source) {
        // Sends the same hit as logPremiumGuidePurchase. The product type still sets the variant,
        // which tells the two kinds apart in the report.
        final Product product = newProduct(guide, inAppPurchaseInformation, discountCoupon);

        logPurchase(product, inAppPurchaseInformation, (source != null ? source.getName() : null));
    }

    @Override public void logInAppPurchaseRestore(final AbstractFragment fragment, final PurchasableItem item, final String itemType) {
    }

    @Override public void logFreeInAppPurchase(final AbstractFragment fragment, final PurchasableItem purchasableItem, final boolean isCouponRedeem, final String discountCouponCode, final int couponId, final MobilePurchaseType mobilePurchaseType, final boolean isUpgrade, final int discountCouponId, final PurchaseSource source) {
        // A free purchase is reported only with a coupon that is not blank. trim makes a code of
        // only spaces count as no coupon, and that case is just logged locally.
        if (discountCouponCode != null && !discountCouponCode.trim().isEmpty()) {
            Product product = null;

            if (purchasableItem instanceof PackageDeal) {
                product = newProduct((PackageDeal)purchasableItem, null, discountCouponCode);
            } else if (purchasableItem instanceof TransientGuide) {
                product = newProduct((TransientGuide)purchasableItem, null, discountCouponCode);
            }

            if (product == null) {
                // A null item or any type other than PackageDeal or TransientGuide ends here. The
                // error goes to the crash logger and no purchase hit is sent.
                CrashLogger.getInstance().logException(new IllegalArgumentException("Unhandled purchasable item type: " + (purchasableItem != null ? purchasableItem.getClass().getSimpleName() : null)));
            } else {
                // Null purchase information means a random transaction id, 0 revenue, and the
                // currency taken from the user's preferences, else "EUR".
                logPurchase(product, null, (source != null ? source.getName() : null));
            }
        } else {
            TwLog.i(getClass(), "Not tracking free 'purchases' in Google Analytics, if they don't have a coupon code!");
        }
    }

    @Override public void logCouponRedeem(final Context context, final PurchasableItem item, final String couponCode, final String parameters) {
        // Sends a redeem event only when parameters is non-null, and uses those parameters as the
        // label. The item and coupon code are not sent.
        if (parameters != null) {
            trackEvent(EventCategory.PARTNER_CAMPAIGN, EventAction.COUPON_REDEEMED, parameters, 0L, true);
        }
    }


    @Override
    public void logNotificationsToggle(final AbstractFragment fragment, final boolean areNotificationsEnabled) {
    }

    @Override public void logTourRecommendationsToggle(final AbstractFragment fragment, final boolean areTourRecommendationsEnabled) {
    }

    @Override
    public void logNetworkStatusChange(final Context applicationContext, final NetworkManagerInterface.Status newStatus) {
    }

    @Override
    public void logCrmReminderShown(final Context context, final CrmNotificationType notificationType, final int index) {
    }

    @Override
    public void logCrmReminderClicked(final Context context, final CrmNotificationType notificationType, final int index) {
    }

    @Override
    public void logCrmReminderConverted(final Context context, final CrmNotificationType notificationType, final PurchasableItem item, final int index) {
    }

    @Override
    public void logCrmReminderOptOut(final Context context, final CrmNotificationType notificationType, final int index) {
    }

    @Override public void onActivityResume(Activity activity) {
    }

    @Override public void onActivityPause(Activity activity) {
    }

    @Override public void logYelpOpened(final Affiliate affiliate, final GuideLocation pointOfInterest, final Guide guide) {
    }

    @Override public void logReturnedFromYelp(final Affiliate affiliate, final GuideLocation pointOfInterest, final Guide guide) {
    }

    @Override public void logYelpShown(final Affiliate affiliate, final GuideLocation pointOfInterest, final Guide guide) {
    }

    @Override public void logNearMeNowOpened(final Context applicationContext) {
    }

    @Override public void logScreenView(final ScreenView screenView, final Activity activity) {
        // Sets the screen name on the tracker before sending an empty screen-view hit. The name
        // then also applies to later events until another screen name is set.
        mTracker.setScreenName(screenView.getScreenName());

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override public void onActivityStart(final Activity activity) {
    }

    @Override public void onActivityStop(final Activity activity) {
    }

    @Override public void logCouponClicked(final PurchasableItem item) {
        // Any item that is not a Guide, including a null item, is placed in the PACKAGE_DEAL
        // category. A null item then throws a NullPointerException when its product id is read.
        trackEvent((item instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL), EventAction.COUPON_CLICKED, item.getInAppProductId(), 0L, true);
    }

    @Override public void logRestorePurchaseClicked(final PurchasableItem item) {
        trackEvent((item instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL), EventAction.RESTORE_PURCHASE_CLICKED, item.getInAppProductId(), 0L, true);
    }

    @Override public void logRestorePurchaseClicked() {
        // The overload without an item files the event under the app menu, with no label.
        trackEvent(EventCategory.APP_MENU, EventAction.RESTORE_PURCHASE_CLICKED, null, 0L, true);
    }

    @Override public void logPurchaseClicked(final PurchasableItem item) {
        trackEvent((item instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL), EventAction.PURCHASE_CLICKED, item.getInAppProductId(), 0L, true);
    }

    @Override public void logUpgradeClicked(final Guide guide) {
        trackEvent(EventCategory.GUIDE, EventAction.UPGRADE_CLICKED, guide.getInAppProductId(), 0L, true);
    }

    @Override public void logPreviewClicked(final Guide guide) {
        trackEvent(EventCategory.GUIDE, EventAction.PREVIEW_CLICKED, guide.getInAppProductId(), 0L, true);
    }

    @Override public void logDeleteGuideClicked(final Guide guide) {
        trackEvent(EventCategory.GUIDE, EventAction.DELETE_GUIDE_CLICKED, guide.getInAppProductId(), 0L, true);
    }

    @Override public void logPermissionRequested(final String permission, final String place, final String reason, final boolean wasGranted) {
        // Only granted location permissions are tracked, and fine and coarse access share one
        // label. Denials and other permissions send nothing. When wasGranted is true, permission
        // must be non-null, because a switch on a null String throws a NullPointerException.
        if (wasGranted) {
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    trackEvent(EventCategory.SETTINGS, EventAction.PERMISSION_GRANTED, "user location", 0L, true);
                    break;
            }
        }
    }

    @Override public void logIntroductionClosed(final int pageIndex) {
    }

    @Override public void logEventDiscountClicked(final PurchasableItem purchasableItem, final String place) {
        // The label is the place string passed by the caller, not the item's id. The category
        // follows the same Guide-or-package-deal rule as logCouponClicked.
        trackEvent((purchasableItem instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL), EventAction.EVENT_DISCOUNT_CLICKED, place, 0L, true);
    }

    @Override public void logChapterClicked(final String name, final int position, final int guideId) {
    }

    @Override public void logTourBookingClicked(final TourEventLabel fromLabel, final Guide guide, final Tour tour) {
        // Labels the click with the common name of the server-listed guide cached for this id and
        // language. If nothing is cached, the label is null. guide itself must be non-null.
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.TOURS, EventAction.CLICKED_OUT, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logTravelDealBookingClicked(final Guide guide, final ServerSideChapter travelDeal) {
        // Same cached-guide lookup and labelling as logTourBookingClicked, filed under travel
        // deals.
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.TRAVEL_DEALS, EventAction.CLICKED_OUT, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logFlightBookingClicked(final Guide guide) {
        // Same cached-guide lookup as logTourBookingClicked, filed under flights.
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.FLIGHTS, EventAction.CLICKED_OUT, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logHotelBookingClicked(final GuideLocation hotel, final Guide guide) {
        // Same cached-guide lookup as logTourBookingClicked, filed under hotels. The hotel
        // location does not appear in the hit.
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.HOTELS, EventAction.CLICKED_OUT, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logAbTestVariantAssigned(final String testName, final String variantName) {
        // Sent as a non-interaction hit. The label joins the two names with a space, so test
        // "intro" with variant "B" gives "intro B".
        trackEvent(EventCategory.CUSTOM_AB_TEST_TRACKING, EventAction.VARIANT_ASSIGNED, testName + " " + variantName, (long)0, false);
    }

    @Override public void logNavigationToPoiStarted(final LocationTypeLabel labelForMarker) {
        // The marker label enum is turned into readable text by enumToLabelString, so a null label
        // throws.
        trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, enumToLabelString(labelForMarker), (long)0, true);
    }

    @Override public void logNavigationToPinStarted() {
        trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, EventLabel.PIN.toString(), (long)0, true);
    }

    @Override public void logNavigationToFacilityStarted() {
        trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, EventLabel.FACILITY.toString(), (long)0, true);
    }

    @Override public void logTripCreated(final TransientGuide parentGuide) {
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.TRIP_CREATED, (parentGuide != null ? parentGuide.getCommonName() : null), 0L, true);
    }

    @Override public void logPinCreated(final boolean isAddressSearchResult) {
        // The label tells a pin found through address search apart from one placed by a long tap.
        trackEvent(EventCategory.MAP, EventAction.PIN_CREATED, (isAddressSearchResult ? EventLabel.ADDRESS_SEARCH.toString() : EventLabel.LONG_TAP.toString()), (long)0, true);
    }

    @Override public void logAddedToTrip(final LocationTypeLabel labelForMarker) {
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, enumToLabelString(labelForMarker), (long)0, true);
    }

    @Override public void logAddedToTrip(final PlaceListItem pin) {
        // Every pin sends the same fixed PIN label, whatever the item's contents.
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, EventLabel.PIN.toString(), (long)0, true);
    }

    @Override public void logAddedToTrip(final Facility facility) {
        // Every facility sends the fixed FACILITY label.
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, EventLabel.FACILITY.toString(), (long)0, true);
    }

    @Override public void logSignInAttempted(final IdentityProvider identityProvider, final boolean wasSuccessful, final boolean isInteractive, final int errorCode) {
        // Only successful, interactive sign-ins are sent, so silent or failed attempts send
        // nothing. The provider's unique name is the label.
        if (wasSuccessful && isInteractive) {
            trackEvent(EventCategory.USER, EventAction.SIGNED_IN, identityProvider.getUniqueProviderName(), (long)0, true);
        }
    }

    @Override public void logSignUpAttempted(final IdentityProvider identityProvider, final boolean wasSuccessful, final int errorCode) {
        // Failed sign-ups send nothing, and the error code is not reported.
        if (wasSuccessful) {
            trackEvent(EventCategory.USER, EventAction.SIGNED_UP, identityProvider.getUniqueProviderName(), (long)0, true);
        }
    }

    @Override public void logSignedOut(final boolean interactive, final IdentityProvider identityProvider) {
        // Only interactive sign-outs are sent. identityProvider must be non-null in that case.
        if (interactive) {
            trackEvent(EventCategory.USER, EventAction.SIGNED_OUT, identityProvider.getUniqueProviderName(), (long)0, true);
        }
    }

    @Override public void logUpdateGuideClicked(final Guide guide) {
        // Same cached-guide lookup as the booking clicks, with a null label when the guide is not
        // cached.
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.GUIDE, EventAction.GUIDE_UPDATE_CLICKED, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logDownloadFullGuideClicked(final Guide guide) {
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.GUIDE, EventAction.FULL_DOWNLOAD_CLICKED, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logDownloadPhotosClicked(final Guide guide) {
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.GUIDE, EventAction.PHOTO_DOWNLOAD_CLICKED, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logDownloadMapClicked(final Guide guide) {
        final TransientGuide cachedGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        trackEvent(EventCategory.GUIDE, EventAction.MAP_DOWNLOAD_CLICKED, (cachedGuide != null ? cachedGuide.getCommonName() : null), (long)0, true);
    }

    @Override public void logGarsavexRecommendsChapterClicked(final ServerSideChapter chapter) {
        // A null chapter sends the event with a null label instead of failing.
        trackEvent(EventCategory.GUIDE, EventAction.GARSAVEX_RECOMMENDS_CHAPTER_CLICKED, (chapter != null ? chapter.getTitle() : null), (long)0, true);
    }

    @Override public void logGiftAPackageLostVoucherClicked() {
        trackEvent(EventCategory.PACKAGE_DEAL, EventAction.GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED, null, (long)0, true);
    }

    @Override public void logGuideDownloadStatusIndicatorClicked(final Guide guide) {
        // Uses the guide's own common name, not the cached server entry, and sends a null label
        // for a null guide.
        trackEvent(EventCategory.GUIDE, EventAction.GUIDE_DOWNLOAD_STATUS_INDICATOR_CLICKED, (guide != null ? guide.getCommonName() : null), (long)0, true);
    }

    @Override public void logHomeBaseSet(final String type) {
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.HOME_BASE_SET, type, 0L, true);
    }

    @Override public void logHomeBaseBookingDialogButtonClick(final String button) {
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.HOME_BASE_BOOKING_DIALOG_BUTTON_CLICKED, button, 0L, true);
    }

    @Override
    public void logTripStartDateSet(final int month) {
        // The month is sent as its decimal text, for example 3 becomes "3". No range is checked
        // here.
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.TRIP_START_DATE_SET, String.valueOf(month), 0L, true);
    }

    @Override public void logTripOptimizationClicked() {
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.TRIP_OPTIMIZATION_CLICKED, null, 0L, true);
    }

    @Override public void logGuidesPulledToRefresh() {
        trackEvent(EventCategory.GUIDE, EventAction.PULLED_TO_REFRESH, null, 0L, true);
    }

    @Override public void logTripPlannerPulledToRefresh() {
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.PULLED_TO_REFRESH, null, 0L, true);
    }

    @Override public void logRestaurantBookingClicked(final String source) {
        trackEvent(EventCategory.RESTAURANTS, EventAction.CLICKED_OUT, source, 0L, true);
    }

    @Override public void logWhatsIncludedClicked(final PurchasableItem product) {
        // A null product fails both instanceof tests, so it and any other type go to the crash
        // logger and no event is sent.
        if (product != null && (product instanceof PackageDeal || product instanceof Guide)) {
            TwLog.i(getClass(), "Tracking what's included opening for: " + product);

            // When the item is a Guide, it takes the GUIDE path. Only items that are not a Guide
            // use the common-name label.
            final Guide guide = product instanceof Guide ? (Guide)product : null;

            // Guides are labelled by their lowercased product type name, using Locale.US. Package
            // deals are labelled by common name.
            trackEvent(guide != null ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL, EventAction.WHATS_INCLUDED_CLICKED, (guide != null ? guide.getProductType().name().toLowerCase(Locale.US) : product.getCommonName()), 0L, true);
        } else {
            CrashLogger.getInstance().logException(new IllegalArgumentException("Unhandled product type: " + product));
        }
    }

    @Override public void logOutdatedGuideOpened(final int monthsOutOfDate) {
        // The number of months is sent as decimal text in the label.
        trackEvent(EventCategory.GUIDE, EventAction.OUTDATED_GUIDE_OPENED, String.valueOf(monthsOutOfDate), 0L, true);
    }

    @Override public void logAppRatingOptionClicked(final EventAction action, final String source) {
        // The caller picks the action. Only the category is fixed to app rating.
        trackEvent(EventCategory.APP_RATING, action, source, 0L, true);
    }

    @Override public void logPlaceFiltersApplied(final String sourceLabel) {
        trackEvent(EventCategory.GUIDE, EventAction.PLACE_FILTERS_APPLIED, sourceLabel, 0L, true);
    }

    @Override public void logStorageLocationChanged(final boolean removable, final boolean wasComplete) {
        // The label combines two words, so a removable location with an incomplete move gives
        // "removable, partial".
        trackEvent(EventCategory.SETTINGS, EventAction.STORAGE_LOCATION_CHANGED, (removable ? "removable" : "internal") + ", " + (wasComplete ? "complete" : "partial"), 0L, true);
    }

    /**
     * Turns an enum constant into a label by replacing underscores with spaces and lowercasing
     * with Locale.US, so the result does not depend on the device locale. For example, SOME_VALUE
     * becomes "some value". A null argument throws a NullPointerException.
     */
    private static String enumToLabelString(final Enum enumeration) {
        return enumeration.name().replace("_", " ").toLowerCase(Locale.US);
    }
}
