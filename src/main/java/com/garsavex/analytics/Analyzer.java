/*
 * Declares the analytics contract the app reports to. It has app and activity lifecycle hooks that
 * take a Context or Activity, screen views described by ScreenView values such as
 * StaticScreenView, and one method per user or purchase event, each taking the domain objects
 * involved. Purchase logging methods are tagged with a PurchaseSource passed as origin, and tour
 * booking clicks with a TourEventLabel declared inside this interface. No behaviour is defined
 * here, and no call order is declared, so each implementation decides how and when events are
 * recorded.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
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

public interface Analyzer {
    void initialize(Context context);

    void setClientId(String clientId);

    /* Generic app events */
    void onAppOpen(Context context);

    /**
     * App-level open and close take only a Context, while the four activity hooks that follow
     * match Android's onStart, onResume, onPause and onStop callbacks and each receive the
     * Activity concerned.
     */
    void onAppClose(Context context);

    void onActivityStart(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    /**
     * The screen is passed as a ScreenView, so a StaticScreenView constant can be used where a
     * screen needs no extra context to describe, with the Activity supplied alongside it.
     */
    void logScreenView(ScreenView screenView, Activity activity);

    /**
     * The view is identified by a plain name string together with the Guide and ServerSideChapter
     * it belongs to; the interface does not state whether either may be null.
     */
    void onViewChange(Context context, String viewName, Guide guide, ServerSideChapter chapter);

    /* Specific app events */

    void logNetworkStatusChange(Context context, NetworkManagerInterface.Status status);

    void logGuidesPulledToRefresh();

    void logNavigationToPinStarted();

    void logNavigationToPoiStarted(LocationTypeLabel destinationLabel);

    void logNavigationToFacilityStarted();

    void logTripPlannerPulledToRefresh();

    void logTripOptimizationClicked();

    /**
     * No country is passed, so the caller must work out whether this is the first pin for that
     * country before calling.
     */
    void logPinCreated(boolean isFirstPinForThisCountry);

    void logTourRecommendationsToggle(AbstractFragment fragment, boolean toggleState);

    void logHomeBaseSet(String countryId);

    void logTripStartDateSet(int dayCount);

    /**
     * Three overloads report an addition by list item, by location type label or by facility; Java
     * picks one by the argument's static type, so an uncast null argument would not compile as
     * ambiguous.
     */
    void logAddedToTrip(PlaceListItem item);

    void logAddedToTrip(LocationTypeLabel type);

    void logAddedToTrip(Facility facility);

    void logStorageLocationChanged(boolean externalStorage, boolean storageWasOptimized);

    void logReturnedFromYelp(Affiliate affiliate, GuideLocation location, Guide guide);

    void logYelpOpened(Affiliate yelpAffiliate, GuideLocation destination, Guide guide);

    void logYelpShown(Affiliate yelpAffiliate, GuideLocation destination, Guide currentGuide);

    void logNearMeNowOpened(Context context);

    void logRestaurantBookingClicked(String destinationId);

    void logHomeBaseBookingDialogButtonClick(String buttonLabel);

    void logHotelBookingClicked(GuideLocation destination, Guide guide);

    void logFlightBookingClicked(Guide guide);

    /**
     * The TourEventLabel constant labels the click, alongside the guide and the tour being booked.
     */
    void logTourBookingClicked(TourEventLabel label, Guide guide, Tour tour);

    void logUpgradeClicked(Guide guide);

    void logDownloadMapClicked(Guide guide);

    void logDownloadPhotosClicked(Guide guide);

    void logUpdateGuideClicked(Guide guide);

    void logPermissionRequested(String application, String permissionGroup, String permission, boolean obtained);

    void logGuideDownloadStatusIndicatorClicked(Guide guide);

    void logOutdatedGuideOpened(int interval);

    void logDownloadFullGuideClicked(Guide guide);

    void logPreviewClicked(Guide guide);

    void logDeleteGuideClicked(Guide guide);

    void logIntroductionClosed(int pageIndex);

    void logAppRatingOptionClicked(EventAction action, String event);

    void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter);

    void logEventDiscountClicked(PurchasableItem purchaseInformation, String discountCode);

    /**
     * The two booleans are told apart only by position (success, then which), so callers must keep
     * the argument order exactly.
     */
    void logSignInAttempted(IdentityProvider identityProvider, boolean success, boolean which, int attempt);

    void logSignedOut(boolean auto, IdentityProvider provider);

    void logSignUpAttempted(IdentityProvider identityProvider, boolean opted, int retries);

    void logCouponClicked(PurchasableItem garsavexPackage);

    void logWhatsIncludedClicked(PurchasableItem whatSIncludedObject);

    void logPurchaseClicked(PurchasableItem buttonObject);

    /**
     * The no-argument form names no item, while the overload below names the entitlement being
     * restored.
     */
    void logRestorePurchaseClicked();

    void logRestorePurchaseClicked(PurchasableItem entitlement);

    void logCouponRedeem(Context context, PurchasableItem purchasable, String couponCode, String redemptionStatus);

    void logPackageDealImpression(PackageDeal purchasable, ScreenView screenView);

    /**
     * Each purchase method takes the originating fragment and a PurchaseSource origin. A price is
     * passed as an int only in the free and package-deal variants, and currency as a separate
     * String only in the basic, premium and package-deal ones.
     */
    void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide purchasable, boolean oneClickUpgrade, InAppPurchaseInformation purchaseInformation, String currency, PurchaseSource origin);

    void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem product, boolean forced, String target, int price, MobilePurchaseType type, boolean restored, int duration, PurchaseSource origin);

    void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide purchaseObject, boolean checkbox, InAppPurchaseInformation purchaseInformation, String currency, PurchaseSource origin);

    void logPackageDealPurchase(AbstractFragment fragment, PackageDeal product, InAppPurchaseInformation purchaseInformation, int price, String currency, PurchaseSource origin);

    void logInAppPurchaseRestore(AbstractFragment fragment, PurchasableItem productObject, String target);

    void logAbTestVariantAssigned(String testName, String branchName);

    void logPOIOpen(AbstractFragment fragment, Guide guide, GuideLocation locationObject);

    void logGuideOpen(AbstractFragment fragment, Guide guide);

    void logTripCreated(TransientGuide guide);

    void logGiftAPackageLostVoucherClicked();

    void logGuideImpression(TransientGuide guide, ScreenView screenView);

    void logNotificationsToggle(AbstractFragment fragment, boolean toggleState);

    void logChapterClicked(String chapterTitle, int chapterPosition, int chapterCount);

    void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter);

    void logPlaceFiltersApplied(String filterString);

    /**
     * Constants are referred to by their declared names, which mix case and underscores; renaming
     * one changes what name() returns for it.
     */
    enum TourEventLabel {
        POIDetail_GuidedTours,
        POIDetail,
        GuidedTours,
        RelatedTours,
        SSCBestTour,
        SearchGuidedTour,
    }

    /**
     * Logs that a CRM notification has been shown.
     *
     * @param context          The context in which the call was made
     * @param notificationType The type of notification that has been shown
     * @param id               An ID
     */
    void logCrmReminderShown(Context context, CrmNotificationType notificationType, int id);

    /**
     * Click, opt-out and conversion share the parameters of the shown hook (context, notification
     * type and id); only conversion adds the purchased item.
     */
    void logCrmReminderClicked(Context context, CrmNotificationType notificationType, int id);

    void logCrmReminderOptOut(Context context, CrmNotificationType notificationType, int id);

    void logCrmReminderConverted(Context context, CrmNotificationType notificationType, PurchasableItem purchaseInformation, int id);
}
