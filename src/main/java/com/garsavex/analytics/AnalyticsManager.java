/*
 * Fans each analytics event out to a list of back-end analyzers behind one process-wide instance
 * that itself implements Analyzer, so callers log once and every back end gets the same call.
 * initialize builds the list: FlurryAnalyzer always first, two analyzers switched by resource
 * flags in the middle, and FirebaseAnalyzer always last. It then initializes each analyzer and
 * gives it the device client id. Every other method loops over that list in order. logScreenView
 * is the one method with its own state: it remembers the last forwarded screen and when it was
 * sent, and drops repeats of the same screen name within thirty minutes. The list exists only
 * after initialize has run, so initialize must come before any other call.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.firebase.FirebaseAnalyzer;
import com.garsavex.analytics.google.GoogleAnalyzer;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Because this class implements Analyzer itself, it can stand anywhere a single analyzer is
 * expected. A method added to Analyzer reaches the back ends only once a forwarding loop for it is
 * written here.
 */
public class AnalyticsManager implements Analyzer {

    /**
     * Thirty minutes works out to 1,800,000 ms (30 × 60 × 1000). logScreenView compares the
     * wall-clock gap since the last forwarded view against this value. A gap exactly equal to it
     * already counts as expired, because the test uses >=.
     */
    private static final long REPEAT_SCREEN_VIEW_TIMEOUT_MILLISECONDS = TimeUnit.MILLISECONDS
            .convert(30, TimeUnit.MINUTES);

    /**
     * Holder idiom: the JVM initializes LazyHolder, and so builds INSTANCE, only on the first
     * getInstance call. Class initialization runs once even when several threads make that first
     * call at the same time, so no locking is needed to create the singleton.
     */
    private static final class LazyHolder {
        private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }

    /**
     * Null until initialize runs. Every forwarding loop dereferences it, so any event logged
     * before then throws NullPointerException. Its order is the dispatch order for every event.
     */
    private List<Analyzer> mAnalyzers;
    /**
     * Holds the last ScreenView actually forwarded, not the last one passed in. Only its screen
     * name is used in the repeat check.
     */
    private ScreenView mCurrentScreenView;
    /**
     * Time, from System.currentTimeMillis, of that same forwarded view. Its initial 0 is never
     * compared, because while mCurrentScreenView is null the first test of the condition
     * short-circuits.
     */
    private long mLastScreenViewTime;

    public static AnalyticsManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void initialize(Context context) {
        // A new list on each call, so calling initialize again replaces the earlier analyzers with
        // fresh instances instead of adding duplicates.
        mAnalyzers = new ArrayList<>();
        mAnalyzers.add(new FlurryAnalyzer());
        Resources resources = context.getResources();
        // Both optional analyzers are switched by boolean resources, which Android can resolve
        // differently per build or configuration. When a flag is false, that analyzer is never
        // created and receives no events at all.
        if (resources.getBoolean(R.bool.adjust_tracking_enabled)) {
            mAnalyzers.add(new AdjustAdEvenAnalyzer());
        }
        if (resources.getBoolean(R.bool.google_analytics_enabled)) {
            mAnalyzers.add(new GoogleAnalyzer());
        }
        // Added after the optional ones, so FirebaseAnalyzer is always last in dispatch order,
        // just as FlurryAnalyzer is always first.
        mAnalyzers.add(new FirebaseAnalyzer());
        // Read once, before the loop, so every analyzer receives the same client id.
        final String uaHash = DeviceInfo.getInstance().getUaHash();
        for (Analyzer analyzer : mAnalyzers) {
            // Each analyzer is initialized before it is given the client id, and both steps finish
            // for one analyzer before the next starts. An exception here leaves the analyzers
            // after it in the list without a client id.
            analyzer.initialize(context);
            analyzer.setClientId(uaHash);
        }
    }

    @Override
    public void setClientId(String clientId) {
        // Replaces, on every analyzer, the id handed out in initialize. Before initialize this
        // throws, because the list is still null.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.setClientId(clientId);
        }
        // The id is also written to the local log, after all analyzers have accepted it.
        TwLog.i(getClass(), "Setting client ID to: " + clientId);
    }

    @Override
    public void onAppOpen(Context context) {
        // The log line below is written only after every analyzer has returned, so a missing line
        // points to an exception in one of them.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppOpen(context);
        }
        TwLog.i(getClass(), "App open logged.");
    }

    @Override
    public void onAppClose(Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppClose(context);
        }
        TwLog.i(getClass(), "App close logged.");
    }

    @Override
    @Deprecated
    public void onViewChange(Context context, String eventID, Guide guide, ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onViewChange(context, eventID, guide, chapter);
        }
    }

    @Override
    public void logSignInAttempted(IdentityProvider identityProvider, boolean successful, boolean isInteractive,
                                   int errorCode) {
        // None of the loops catch exceptions. An analyzer that throws passes the exception to the
        // caller, and the analyzers after it in the list miss that event.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignInAttempted(identityProvider, successful, isInteractive, errorCode);
        }
    }

    @Override
    public void logSignUpAttempted(IdentityProvider identityProvider, boolean successful, int errorCode) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignUpAttempted(identityProvider, successful, errorCode);
        }
    }

    @Override
    public void logGuideOpen(AbstractFragment source, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideOpen(source, guide);
        }
    }

    @Override
    public void logPOIOpen(AbstractFragment source, Guide guide, GuideLocation guideLocation) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPOIOpen(source, guide, guideLocation);
        }
    }

    @Override
    public void logGuideImpression(TransientGuide transientGuide, ScreenView screenView) {
        // Impressions carry the ScreenView they appeared on, passed through as is. They are not
        // filtered by the repeat check that logScreenView applies.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideImpression(transientGuide, screenView);
        }
    }

    @Override
    public void logPackageDealImpression(PackageDeal packageDeal, ScreenView screenView) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealImpression(packageDeal, screenView);
        }
    }

    @Override
    public void logPackageDealPurchase(AbstractFragment source, PackageDeal packageDeal,
                                       InAppPurchaseInformation inAppPurchaseInformation, int couponId,
                                       String discountCoupon, PurchaseSource purchaseSource) {
        // couponId and discountCoupon are passed through unchanged. This class neither validates
        // nor converts them, so any interpretation happens inside each analyzer.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealPurchase(source, packageDeal, inAppPurchaseInformation, couponId,
                    discountCoupon, purchaseSource);
        }
    }

    @Override
    public void logPremiumGuidePurchase(AbstractFragment source, TransientGuide guide, boolean isUpgrade,
                                        InAppPurchaseInformation inAppPurchaseInformation, String discountCoupon,
                                        PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            // isUpgrade and the purchase information go to every analyzer as the same object
            // references the caller passed.
            analyzer.logPremiumGuidePurchase(source, guide, isUpgrade, inAppPurchaseInformation,
                    discountCoupon, purchaseSource);
        }
    }

    @Override
    public void logBasicGuidePurchase(AbstractFragment source, TransientGuide guide, boolean isUpgrade,
                                      InAppPurchaseInformation inAppPurchaseInformation, String discountCoupon,
                                      PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logBasicGuidePurchase(source, guide, isUpgrade, inAppPurchaseInformation, discountCoupon,
                    purchaseSource);
        }
    }

    @Override
    public void logInAppPurchaseRestore(AbstractFragment source, PurchasableItem purchasableGuide, String itemType) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logInAppPurchaseRestore(source, purchasableGuide, itemType);
        }
    }

    @Override
    public void logFreeInAppPurchase(AbstractFragment source, PurchasableItem purchasableItem, boolean isCouponRedeem,
                                     String couponCode, int couponId,
                                     MobilePurchaseType mobilePurchaseType, boolean isUpgrade,
                                     int discountCouponId, PurchaseSource purchaseSource) {
        // Nine arguments are forwarded in their declared order. couponId and discountCouponId are
        // both ints, so the compiler will not catch a swap at a call site.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFreeInAppPurchase(source, purchasableItem, isCouponRedeem, couponCode, couponId,
                    mobilePurchaseType, isUpgrade, discountCouponId, purchaseSource);
        }
    }

    @Override
    public void logCouponRedeem(Context context, PurchasableItem purchasableItem, String couponCode,
                                String parameters) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponRedeem(context, purchasableItem, couponCode, parameters);
        }
    }

    @Override
    public void logNotificationsToggle(AbstractFragment source, boolean setActive) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNotificationsToggle(source, setActive);
        }
    }

    @Override
    public void logTourRecommendationsToggle(AbstractFragment source, boolean setActive) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourRecommendationsToggle(source, setActive);
        }
    }

    @Override
    public void logNetworkStatusChange(Context context, NetworkManagerInterface.Status networkStatus) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNetworkStatusChange(context, networkStatus);
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        // The activity lifecycle calls keep no state here. Start, resume, pause and stop reach the
        // analyzers in exactly the order the caller delivers them.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityPause(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStop(activity);
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStart(activity);
        }
    }

    @Override
    public void logCrmReminderShown(Context context, CrmNotificationType crmNotificationType, int ordinal) {
        // CRM reminder events pass the ordinal through as a plain int; no range check happens
        // here.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderShown(context, crmNotificationType, ordinal);
        }
    }

    @Override
    public void logCrmReminderClicked(Context context, CrmNotificationType crmNotificationType, int ordinal) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderClicked(context, crmNotificationType, ordinal);
        }
    }

    @Override
    public void logCrmReminderConverted(Context context, CrmNotificationType crmNotificationType,
                                        PurchasableItem purchasableItem, int ordinal) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderConverted(context, crmNotificationType, purchasableItem, ordinal);
        }
    }

    @Override
    public void logCrmReminderOptOut(Context context, CrmNotificationType type, int ordinal) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderOptOut(context, type, ordinal);
        }
    }

    @Override
    public void logTourBookingClicked(TourEventLabel tourEventLabel, Guide guide, Tour tour) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourBookingClicked(tourEventLabel, guide, tour);
        }
    }

    @Override
    public void logYelpOpened(Affiliate rating, GuideLocation location, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpOpened(rating, location, guide);
        }
    }

    @Override
    public void logReturnedFromYelp(Affiliate rating, GuideLocation location, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logReturnedFromYelp(rating, location, guide);
        }
    }

    @Override
    public void logYelpShown(Affiliate rating, GuideLocation location, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpShown(rating, location, guide);
        }
    }

    @Override
    public void logNearMeNowOpened(Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNearMeNowOpened(context);
        }
    }

    @Override
    public void logScreenView(ScreenView screenView, Activity activity) {
        // A null view produces only a warning. The stored view and time are left untouched, so the
        // next real view is still compared against the earlier one.
        if (screenView == null) {
            TwLog.w(getClass(), "Null ScreenView passed, could not log it!");
        } else {
            // One timestamp is taken up front and used both for the comparison and as the new
            // window start.
            long screenViewTime = System.currentTimeMillis();
            // Forward when nothing has been logged yet, when the name differs, or when at least 30
            // minutes have passed. Example: Home at 0 min is forwarded; Home at 10 min is dropped;
            // Map at 12 min is forwarded because the name changed. Names are compared with equals,
            // so case matters, and other ScreenView fields are ignored.
            if (mCurrentScreenView == null || !mCurrentScreenView.getScreenName().equals(screenView.getScreenName())
                    || (screenViewTime - mLastScreenViewTime) >= REPEAT_SCREEN_VIEW_TIMEOUT_MILLISECONDS) {
                // Only forwarded views move the window; dropped repeats do not. Example: Home is
                // forwarded at 0 min, dropped at 10 and 20, and forwarded again at 30, since 30 −
                // 0 = 30 meets the threshold.
                mLastScreenViewTime = screenViewTime;
                mCurrentScreenView = screenView;
                // Unlike other events, analyzers see only screen views that passed this filter.
                for (Analyzer analyzer : mAnalyzers) {
                    analyzer.logScreenView(screenView, activity);
                }
                TwLog.i(getClass(), "Screen view logged: " + screenView.getScreenName());
            }
        }
    }

    @Override
    public void logCouponClicked(PurchasableItem purchasableItem) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponClicked(purchasableItem);
        }
    }

    @Override
    public void logRestorePurchaseClicked(PurchasableItem purchasableItem) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked(purchasableItem);
        }
    }

    @Override
    public void logRestorePurchaseClicked() {
        // Argument-free overload of the restore click. Each analyzer receives the matching
        // overload, so back ends can tell the two cases apart.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked();
        }
    }

    @Override
    public void logPurchaseClicked(PurchasableItem purchasableItem) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPurchaseClicked(purchasableItem);
        }
    }

    @Override
    public void logUpgradeClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpgradeClicked(guide);
        }
    }

    @Override
    public void logPreviewClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPreviewClicked(guide);
        }
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDeleteGuideClicked(guide);
        }
    }

    @Override
    public void logPermissionRequested(String permission, String place, String reason, boolean granted) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPermissionRequested(permission, place, reason, granted);
        }
    }

    @Override
    public void logIntroductionClosed(int pageIndex) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logIntroductionClosed(pageIndex);
        }
    }

    @Override
    public void logEventDiscountClicked(PurchasableItem purchasableItem, String place) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logEventDiscountClicked(purchasableItem, place);
        }
    }

    @Override
    public void logChapterClicked(String name, int position, int guideId) {
        // This is the only event written to the local log before forwarding, with all three
        // arguments. setClientId, onAppOpen, onAppClose and logScreenView write their log lines
        // after forwarding.
        TwLog.i(getClass(), "logChapterClicked: name=" + name + ", position=" + position + ", guideId=" + guideId);
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logChapterClicked(name, position, guideId);
        }
    }

    @Override
    public void logTravelDealBookingClicked(Guide guide, ServerSideChapter travelDeal) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTravelDealBookingClicked(guide, travelDeal);
        }
    }

    @Override
    public void logFlightBookingClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFlightBookingClicked(guide);
        }
    }

    @Override
    public void logHotelBookingClicked(GuideLocation hotel, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHotelBookingClicked(hotel, guide);
        }
    }

    @Override
    public void logAbTestVariantAssigned(String test, String variant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAbTestVariantAssigned(test, variant);
        }
    }

    @Override
    public void logNavigationToPoiStarted(LocationTypeLabel type) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPoiStarted(type);
        }
    }

    @Override
    public void logNavigationToPinStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPinStarted();
        }
    }

    @Override
    public void logNavigationToFacilityStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToFacilityStarted();
        }
    }

    @Override
    public void logTripCreated(TransientGuide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripCreated(guide);
        }
    }

    @Override
    public void logPinCreated(boolean searchResult) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPinCreated(searchResult);
        }
    }

    @Override
    public void logAddedToTrip(LocationTypeLabel locationTypeLabel) {
        // There are three logAddedToTrip overloads, chosen at compile time by the argument's
        // static type. A bare null argument would not compile, since it matches all three.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(locationTypeLabel);
        }
    }

    @Override
    public void logAddedToTrip(PlaceListItem place) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(place);
        }
    }

    @Override
    public void logAddedToTrip(Facility facility) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(facility);
        }
    }

    @Override
    public void logSignedOut(boolean interactive, IdentityProvider identityProvider) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignedOut(interactive, identityProvider);
        }
    }

    @Override
    public void logUpdateGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpdateGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadFullGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadFullGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadPhotosClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadPhotosClicked(guide);
        }
    }

    @Override
    public void logDownloadMapClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadMapClicked(guide);
        }
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(ServerSideChapter serverSideChapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGarsavexRecommendsChapterClicked(serverSideChapter);
        }
    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGiftAPackageLostVoucherClicked();
        }
    }

    @Override
    public void logGuideDownloadStatusIndicatorClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideDownloadStatusIndicatorClicked(guide);
        }
    }

    @Override
    public void logHomeBaseSet(String type) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHomeBaseSet(type);
        }
    }

    @Override
    public void logHomeBaseBookingDialogButtonClick(String button) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHomeBaseBookingDialogButtonClick(button);
        }
    }

    @Override
    public void logTripStartDateSet(int month) {
        for (Analyzer analyzer : mAnalyzers) {
            // The month is passed on as given; any range check happens elsewhere.
            analyzer.logTripStartDateSet(month);
        }
    }

    @Override
    public void logTripOptimizationClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripOptimizationClicked();
        }
    }

    @Override
    public void logGuidesPulledToRefresh() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuidesPulledToRefresh();
        }
    }

    @Override
    public void logTripPlannerPulledToRefresh() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripPlannerPulledToRefresh();
        }
    }

    @Override
    public void logRestaurantBookingClicked(String source) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestaurantBookingClicked(source);
        }
    }

    @Override
    public void logWhatsIncludedClicked(PurchasableItem purchasableItem) {

        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWhatsIncludedClicked(purchasableItem);
        }
    }

    @Override
    public void logOutdatedGuideOpened(int months) {
        for (Analyzer analyzer : mAnalyzers) {
            // The months count is forwarded unchanged, including zero or negative values.
            analyzer.logOutdatedGuideOpened(months);
        }
    }

    @Override
    public void logAppRatingOptionClicked(EventAction eventAction, String source) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAppRatingOptionClicked(eventAction, source);
        }
    }

    @Override
    public void logPlaceFiltersApplied(String sourceLabel) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPlaceFiltersApplied(sourceLabel);
        }
    }

    @Override
    public void logStorageLocationChanged(boolean removable, boolean complete) {
        // Both storage flags are forwarded exactly as given; this class does not combine or check
        // them.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logStorageLocationChanged(removable, complete);
        }
    }

}
