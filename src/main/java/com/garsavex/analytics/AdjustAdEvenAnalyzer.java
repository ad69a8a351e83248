package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.CurrencyConversionManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.DeviceInfo;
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

import java.math.BigDecimal;

/**
 * This analyzer forwards in-app purchase and sign-up events to adjust.
 * This analyzer also logs free in-app purchases.
 */
public class AdjustAdEvenAnalyzer
        implements Analyzer {

    private String mEventTokenPackageDealPurchase;
    private String mEventTokenBasicGuidePurchase;
    private String mEventTokenPremiumGuidePurchase;
    private String mEventTokenBogoShare;
    private String mEventTokenLocationShare;
    private String mEventTokenSignup;
    private String mEventTokenRedeemGuide;
    private String mEventTokenRedeemPackage;

    /**
     * Must run before any tracking call, because the event tokens are read from string resources
     * only here.
     */
    @Override
    public void initialize(Context applicationContext) {
        mEventTokenPackageDealPurchase = applicationContext.getString(R.string.adjust_event_token_package_deal_purchase);
        mEventTokenBasicGuidePurchase = applicationContext.getString(R.string.adjust_event_token_basic_guide_purchase);
        mEventTokenPremiumGuidePurchase = applicationContext.getString(R.string.adjust_event_token_premium_guide_purchase);
        mEventTokenBogoShare = applicationContext.getString(R.string.adjust_event_token_bogo_share);
        mEventTokenLocationShare = applicationContext.getString(R.string.adjust_event_token_location_share);
        mEventTokenSignup = applicationContext.getString(R.string.adjust_event_token_signup);

        // The SDK is started in the "production" environment. Logging is verbose only while app
        // logging is enabled, otherwise it is info.
        AdjustConfig config = new AdjustConfig(applicationContext.getApplicationContext(), applicationContext.getString(R.string.adjust_tracking_apptoken), "production");
        config.setLogLevel(TwLog.isLoggingEnabled() ? LogLevel.VERBOSE : LogLevel.INFO);
        Adjust.onCreate(config);
    }

    @Override
    public void setClientId(String clientId) {
        // no action required
    }

    @Override
    public void onAppOpen(Context activityContext) {
        // no action required
    }

    @Override
    public void onAppClose(Context activityContext) {
        // no action required
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Adjust session tracking relies on every activity forwarding its resume and pause, so
        // these two calls must stay paired.
        Adjust.onResume();
    }

    @Override
    public void onActivityPause(Activity activity) {
        Adjust.onPause();
    }

    @Override
    public void onActivityStart(Activity activity) {
        // no actions required
    }

    @Override
    public void onActivityStop(Activity activity) {
        // no actions required
    }

    @Override
    public void logGuideOpen(AbstractFragment parentFragment, Guide guide) {
        // no actions required
    }

    @Override
    public void onViewChange(Context context, String timeStampISO8601, Guide guide, ServerSideChapter chapter) {
        // no action required
    }

    @Override
    public void logSignUpAttempted(IdentityProvider provider, boolean isSuccess, int signupId) {
        // Only successful sign-ups reach Adjust; failed attempts and signupId are not forwarded.
        if(isSuccess) {
            AdjustEvent event = new AdjustEvent(mEventTokenSignup);
            // Callback parameter keys, spaces included, are sent exactly as written, so renaming
            // one changes what the callbacks receive.
            event.addCallbackParameter("language", LanguageManager.getInstance().getAppLanguage().name());
            // Provider is dereferenced here, so it must be non-null whenever isSuccess is true.
            event.addCallbackParameter("identity provider", provider.getUniqueProviderName());
            event.addCallbackParameter("form factor", DeviceInfo.getFormFactor().toLowerCase());
            event.addCallbackParameter("country code", DeviceInfo.getInstance().getCountryIso());
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void logSignInAttempted(IdentityProvider provider, boolean isLinking, boolean isSuccess, int loginId) {
        // no actions required
    }

    @Override
    public void logPOIOpen(AbstractFragment parentFragment, Guide guide, GuideLocation pointOfInterest) {
        // no actions required
    }

    @Override
    public void logGuideImpression(TransientGuide guide, ScreenView screenView) {
        // no actions required
    }

    @Override
    public void logPackageDealImpression(PackageDeal deal, ScreenView screenView) {
        // no actions required
    }

    @Override
    public void logPackageDealPurchase(AbstractFragment parentFragment, PackageDeal deal,
            InAppPurchaseInformation inAppPurchaseInformation, int cityId, String utmSource, PurchaseSource purchaseSource) {
        // Only the purchase information and the token are used; the deal, city, UTM source and
        // purchase source are not forwarded. The premium and basic guide purchases follow the same
        // pattern.
        logGeneralPurchase(parentFragment, inAppPurchaseInformation, mEventTokenPackageDealPurchase);
    }

    @Override
    public void logFreeInAppPurchase(AbstractFragment parentFragment, PurchasableItem item,
            boolean isAgeVerification, String purchaseId, int detailTab, MobilePurchaseType type,
            boolean completionOnly, int idAction, PurchaseSource purchaseSource) {
        // The redeem token depends on the item's runtime type, and PackageDeal is checked before
        // Guide.
        String adjustToken = null;
        if(item instanceof  PackageDeal) {
            adjustToken = mEventTokenRedeemPackage;
        } else if (item instanceof Guide) {
            adjustToken = mEventTokenRedeemGuide;
        }
        AdjustEvent event = new AdjustEvent(adjustToken);
        // The item's common name is sent as the "name" callback parameter and also written to the
        // local log.
        event.addCallbackParameter("name",item.getCommonName());
        Adjust.trackEvent(event);
        TwLog.i(getClass(),"Free in-app purchase redeemed: " + item.getCommonName() );
    }

    @Override
    public void logPremiumGuidePurchase(AbstractFragment parentFragment, TransientGuide guide,
            boolean fullyExpanded, InAppPurchaseInformation inAppPurchaseInformation, String purchaseId,
            PurchaseSource purchaseSource) {
        logGeneralPurchase(parentFragment, inAppPurchaseInformation, mEventTokenPremiumGuidePurchase);
    }

    @Override
    public void logCouponRedeem(Context context, PurchasableItem item, String purchaseId, String purchaseSource) {
        // no actions required
    }

    @Override
    public void logBasicGuidePurchase(AbstractFragment parentFragment, TransientGuide guide,
            boolean isUpgradePurchase, InAppPurchaseInformation inAppPurchaseInformation,
            String purchaseId, PurchaseSource purchaseSource) {
        logGeneralPurchase(parentFragment, inAppPurchaseInformation, mEventTokenBasicGuidePurchase);
    }

    @Override
    public void logInAppPurchaseRestore(AbstractFragment parentFragment, PurchasableItem item,
            String utmSource) {
        // no actions required
    }

    @Override
    public void logNetworkStatusChange(Context applicationContext, NetworkManagerInterface.Status newStatus) {
        // no actions required
    }

    @Override
    public void logNotificationsToggle(AbstractFragment parentFragment, boolean isNotificationsEnabled) {
        // no actions required
    }

    @Override
    public void logTourRecommendationsToggle(AbstractFragment parentFragment, boolean areTourRecommendationsEnabled) {
        // no actions required
    }

    @Override
    public void logCrmReminderShown(Context applicationContext, CrmNotificationType notificationType,
            int id) {
        // no actions required
    }

    @Override
    public void logCrmReminderClicked(Context applicationContext, CrmNotificationType notificationType,
            int id) {
        // no actions required
    }

    @Override
    public void logCrmReminderConverted(Context applicationContext, CrmNotificationType notificationType,
            PurchasableItem convertedProduct, int id) {
        // no actions required
    }

    @Override
    public void logCrmReminderOptOut(Context applicationContext, CrmNotificationType notificationType,
            int id) {
        // no actions required
    }

    @Override
    public void logTourBookingClicked(TourEventLabel tourEventLabel, Guide parentGuide,
            Tour tour) {
        // no actions required
    }

    @Override
    public void logYelpOpened(Affiliate affiliate, GuideLocation poi, Guide parentGuide) {
        // no actions required
    }

    @Override
    public void logReturnedFromYelp(Affiliate affiliate, GuideLocation poi, Guide parentGuide) {
        // no actions required
    }

    @Override
    public void logYelpShown(Affiliate affiliate, GuideLocation poi, Guide parentGuide) {
        // no actions required
    }

    @Override
    public void logNearMeNowOpened(Context activityContext) {
        // no actions required
    }

    @Override
    public void logScreenView(ScreenView screenView, Activity activity) {
        // no actions required
    }

    @Override
    public void logCouponClicked(PurchasableItem item) {
        // no actions required
    }

    @Override
    public void logRestorePurchaseClicked(PurchasableItem item) {
        // no actions required
    }

    @Override
    public void logRestorePurchaseClicked() {
        // no actions required
    }

    @Override
    public void logPurchaseClicked(PurchasableItem item) {
        // no actions required
    }

    @Override
    public void logUpgradeClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logPreviewClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
        // no actions required
    }


    @Override
    public void logAbTestVariantAssigned(String key, String variant) {
        // no actions required
    }

    @Override
    public void logIntroductionClosed(int screenId) {
        // no actions required
    }

    @Override
    public void logPermissionRequested(String type, String source, String context, boolean isGranted) {
        // no actions required
    }

    @Override
    public void logEventDiscountClicked(PurchasableItem item, String context) {
        // no action required
    }

    @Override
    public void logChapterClicked(String chapterTitle, int dayNumber, int chapterIndex) {
        // no action required
    }

    @Override
    public void logTravelDealBookingClicked(Guide parentGuide, ServerSideChapter chapter) {
        // no action required
    }

    @Override
    public void logFlightBookingClicked(Guide parentGuide) {
        // no action required
    }

    @Override
    public void logHotelBookingClicked(GuideLocation poi, Guide parentGuide) {
        // no action required
    }

    @Override
    public void logHomeBaseSet(String source) {
        // no action required
    }

    @Override
    public void logHomeBaseBookingDialogButtonClick(String buttonLabel) {
        // no action required
    }


    @Override
    public void logNavigationToPoiStarted(LocationTypeLabel type) {
        // no action required
    }

    @Override
    public void logNavigationToPinStarted() {
        // no action required
    }

    @Override
    public void logNavigationToFacilityStarted() {
        // no action required
    }

    @Override
    public void logTripCreated(TransientGuide transientGuide) {
        // no action required
    }

    @Override
    public void logPinCreated(boolean isAddressSearchResult) {
        // no actions required
    }

    @Override
    public void logAddedToTrip(LocationTypeLabel locationTypeLabel) {
        // no actions required
    }

    @Override
    public void logAddedToTrip(PlaceListItem pin) {
        // no actions required
    }

    @Override
    public void logAddedToTrip(Facility item) {
        // no actions required
    }

    @Override
    public void logSignedOut(boolean isManualLogout, IdentityProvider currentProvider) {
        // no actions required
    }

    @Override
    public void logUpdateGuideClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logDownloadFullGuideClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logGuideDownloadStatusIndicatorClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logDownloadPhotosClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logDownloadMapClicked(Guide guide) {
        // no actions required
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter) {
        // no actions required
    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {
        // no actions required
    }

    @Override
    public void logTripStartDateSet(int daysFromToday) {
        // no actions required
    }

    @Override
    public void logTripOptimizationClicked() {
        // no actions required
    }


    @Override
    public void logGuidesPulledToRefresh() {
        // no actions required
    }

    @Override
    public void logTripPlannerPulledToRefresh() {
        // no actions required
    }

    @Override
    public void logRestaurantBookingClicked(String category) {
        // no actions required
    }

    @Override
    public void logWhatsIncludedClicked(PurchasableItem item) {
        // no actions required
    }

    @Override
    public void logOutdatedGuideOpened(int numberOfMonthsOutdated) {
        // no actions required
    }

    @Override
    public void logAppRatingOptionClicked(EventAction eventAction, String context) {
        // no actions required
    }

    @Override
    public void logPlaceFiltersApplied(String eventLabel) {
        // no actions required
    }

    @Override
    public void logStorageLocationChanged(boolean isAutomaticChange, boolean changeSuccessful) {
        // no actions required
    }

    /**
     * Convert purchase price to EUR and forward the event to adjust.
     * Convenience method for operations that only differ regarding
     * the event token (which identifies the adjust event).
     * @param parentFragment The fragment that requested this operation.
     * @param inAppPurchaseInformation The information about the purchase. This information contains the pricing info.
     * @param eventToken The token of the event. This is to distinguish different events on adjust side.
     */
    private void logGeneralPurchase(AbstractFragment parentFragment, InAppPurchaseInformation inAppPurchaseInformation,
            String eventToken) {
        // check input
        if(inAppPurchaseInformation == null) {
            // A null purchase info is reported through the crash logger and no event is sent, so
            // no exception reaches the caller.
            CrashLogger.getInstance().logException(new IllegalArgumentException("Received null in-app purchase information for event token: " + eventToken));
            return;
        }

        // convert purchase price to EUR
        String currencyCode = inAppPurchaseInformation.getCurrencyCode();
        // This starts as the store price in its own currency and becomes euros only once the
        // conversion below succeeds. Example: 4.99 with the code "EUR" skips conversion and is
        // sent as 4.99 EUR.
        double priceInEur = inAppPurchaseInformation.getUnformattedPrice();
        // Without a currency code, only a warning is logged and the amount goes on unchanged.
        if(StringUtils.isEmptyString(currencyCode)) {
            TwLog.w(getClass(), "Currency code is not defined in inAppPurchase!");
        }
        else if(!"EUR".equals(currencyCode)) {
            TwLog.i(getClass(), "Converting " + priceInEur + " " + currencyCode + " to EUR.");
            // Both conversion exceptions are logged and swallowed, so the purchase is still
            // tracked with the amount held at that point.
            try {
                BigDecimal priceInEurBigDecimal = CurrencyConversionManager.getInstance().toEuro(currencyCode, priceInEur);
                // The result is narrowed to a double because setRevenue takes a double.
                priceInEur = priceInEurBigDecimal.doubleValue();
            } catch (IllegalArgumentException e) {
                TwLog.e(getClass(), "Can't convert currency to EUR " + currencyCode, e);
            }
            catch(UnsupportedOperationException e) {
                TwLog.e(getClass(), "Can't convert currency to EUR " + currencyCode, e);
            }
        }

        // send data to adjust
        AdjustEvent event = new AdjustEvent(eventToken);
        // The revenue is always labelled "EUR", whichever path the price took above.
        event.setRevenue(priceInEur, "EUR");
        Adjust.trackEvent(event);
        TwLog.i(getClass(), "In-app purchase completed for: " + priceInEur + " EUR.");
    }

}
