/*
 * Reports app analytics to Flurry. Each public log method builds a map of string parameters
 * through shared private helpers, then passes it with a FlurryEvent constant name to
 * FlurryAgent.logEvent. The helpers fill in language, country, network status, sign-in state,
 * guide, point-of-interest and package-deal fields. They read these from app-wide singletons
 * (DataController, GuideManager, NetworkManager, UserAccountManager, DeviceInfo, LanguageManager)
 * at the moment of the call. Many Analyzer callbacks have empty bodies, so those actions send
 * nothing to Flurry. Sessions open and close with activity start and stop.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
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
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.CrmNotificationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Flurry implementation of Analyzer. The class holds no per-instance state: every value comes from
 * arguments, the constants below or singletons, so calls can come in any order after initialize.
 */
public class FlurryAnalyzer implements Analyzer {

	/**
	 * Matched with contains, not equals, against the last dot-separated segment of an in-app
	 * product id, so any segment holding this text counts as a basic suffix.
	 */
	private static final String BASIC_GUIDE_SUFFIX = "basic";
	/**
	 * Placeholder sent in place of a guide field or coupon code when the source value is null or
	 * absent.
	 */
	private static final String VALUE_UNAVAILABLE = "N/A";

	@Override
	public void initialize(Context context) {
		// Developer options only switch Flurry's own logging on or off; both branches build the
		// agent with the same API key from resources.
		if (DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled()) {
			new FlurryAgent.Builder()
					.withLogEnabled(true)
					.build(context, context.getString(R.string.flurry_api_key));
		} else {
			new FlurryAgent.Builder()
					.withLogEnabled(false)
					.build(context, context.getString(R.string.flurry_api_key));
		}
	}

	@Override
	public void setClientId(String clientId) {
		// Ties later Flurry events to this client id.
		FlurryAgent.setUserId(clientId);
	}

	@Override
	public void onAppOpen(Context context) {
		// A null context ends the call after an error log, so no APP_OPENED event is sent.
		if (context == null) {
			TwLog.e(getClass(), "Flurry app start event context is null!");
			return;
		}

		// LinkedHashMap keeps keys in insertion order, which fixes the order seen when the map is
		// printed.
		Map<String, String> appStartParams = new LinkedHashMap<>();
		DataController dataController = DataController.getInstance();

		// The notification and rated flags are added only when shared preferences are available.
		if (dataController != null) {
			if (dataController.getUserSharedPreferences() != null) {
				appStartParams.put(FlurryParameter.NOTIFICATIONS_ENABLED.toString(), String.valueOf(dataController.getUserSharedPreferences().areNotificationsEnabled()));
				appStartParams.put(FlurryParameter.HAS_ALREADY_RATED.toString(), String.valueOf(dataController.getUserSharedPreferences().getAppPromptAlreadyRated()));
			}
		}

		// Index order is fixed by getNumberOfGuidePurchaseStates: 0 basic free, 1 basic paid, 2
		// preview, 3 premium. The puts below must keep this mapping.
		int[] numberOfPurchaseStates = getNumberOfGuidePurchaseStates();
		// Carrier id and name come as one pair, and both are put as they are.
		Pair<String, String> carrierInfo = DeviceInfo.getInstance().newMostCompleteOperatorIdAndNamePair();
		appStartParams.put(FlurryParameter.CARRIER_ID.name(), carrierInfo.first);
		appStartParams.put(FlurryParameter.CARRIER_NAME.name(), carrierInfo.second);
		appStartParams.put(FlurryParameter.PREMIUM.name(), String.valueOf(numberOfPurchaseStates[3]));
		appStartParams.put(FlurryParameter.PREVIEW.name(), String.valueOf(numberOfPurchaseStates[2]));
		appStartParams.put(FlurryParameter.BASIC_PAID.name(), String.valueOf(numberOfPurchaseStates[1]));
		appStartParams.put(FlurryParameter.BASIC_FREE.name(), String.valueOf(numberOfPurchaseStates[0]));
		// Network status and app language are added last, after the guide counts.
		addNetworkStatus(appStartParams);
		addLanguage(appStartParams);

		FlurryAgent.logEvent(FlurryEvent.APP_OPENED.name(), appStartParams);
	}

	/**
	 * Empty, so app close sends no Flurry event.
	 */
	@Override
	public void onAppClose(Context context) {

	}

	@Override
	public void onViewChange(Context context,
	                         String eventID,
	                         Guide guide,
	                         ServerSideChapter chapter) {
		// Guide and chapter are both optional; each adds its fields only when non-null. Language
		// and network status are always added.
		Map<String, String> params = new HashMap<>();

		if (guide != null) {
			addBasicGuideParams(guide, params);
		}

		if (chapter != null) {
			// The chapter is wrapped in a GuideLocation so it can share the POI helper used for
			// points of interest.
			addBasicPOIParams(new GuideLocation(chapter), params);
		}

		addLanguage(params);
		addNetworkStatus(params);

		FlurryAgent.logEvent(FlurryEvent.VIEW_CHANGED.name(), params);
	}

	/**
	 * Counts the guides downloaded for the signed-in user, split by product type and the isValue
	 * flag. Example: a downloaded MINI guide with linked user 0 and isValue true adds one to basic
	 * paid. A PREMIUM guide with isValue false adds one to preview. Product types other than MINI
	 * and PREMIUM are not counted. The result is returned as a four-element array.
	 */
	private int[] getNumberOfGuidePurchaseStates() {
		int numberOfBasicFreeGuides = 0;
		int numberOfBasicPaidGuides = 0;
		int numberOfPreviewGuides = 0;
		int numberOfPremiumGuides = 0;

		long userId = UserAccountManager.getInstance().getSignedInUserId();
		GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
		List<GuideDataModel> myGuides = guideList.getImmutableMyGuidesList();
		List<GuideDataModel> otherGuides = guideList.getImmutableOtherGuidesList();

		int myGuidesCount = myGuides.size();
		int otherGuidesCount = otherGuides.size();
		// Builds one combined list of both guide lists, sized exactly, so the loop below handles
		// them the same way.
		List<GuideDataModel> allGuides = new ArrayList<>(myGuidesCount + otherGuidesCount);
		allGuides.addAll(myGuides);
		allGuides.addAll(otherGuides);

		for (GuideDataModel dataModel : allGuides) {
			// A linked user id of 0 means the guide is not bound to any user and is counted. A
			// guide linked to a different user is skipped.
			if (dataModel.getLinkedUserId() != 0L && dataModel.getLinkedUserId() != userId) {
				continue;
			}

			// Guides that are not downloaded are never counted, whatever their product type.
			if (!dataModel.isDownloaded()) {
				continue;
			}

			GuideProductType productType = dataModel.getProductType();
			if (productType == GuideProductType.MINI) {

				// For MINI guides, isValue splits paid from free.
				if (dataModel.isValue()) {
					numberOfBasicPaidGuides++;
				} else {
					numberOfBasicFreeGuides++;
				}
			} else if (productType == GuideProductType.PREMIUM) {

				// For PREMIUM guides, isValue splits full premium from preview.
				if (dataModel.isValue()) {
					numberOfPremiumGuides++;
				} else {
					numberOfPreviewGuides++;
				}
			}
		}

		// The array order here is the contract that onAppOpen reads by index.
		return new int[]{numberOfBasicFreeGuides, numberOfBasicPaidGuides, numberOfPreviewGuides, numberOfPremiumGuides};
	}

	@Override
	public void logSignInAttempted(IdentityProvider provider, boolean isSuccessful, boolean isInteractive, int errorCode) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);

		params.put(FlurryParameter.IDENTITY_PROVIDER.toString(), provider.getUniqueProviderName());
		params.put(FlurryParameter.FORM_FACTOR.name(), DeviceInfo.getFormFactor().toLowerCase());
		params.put(FlurryParameter.IS_SUCCESSFUL.name(), String.valueOf(isSuccessful));
		params.put(FlurryParameter.IS_INTERACTIVE.name(), String.valueOf(isInteractive));
		params.put(FlurryParameter.ERROR_CODE.name(), String.valueOf(errorCode));

		FlurryAgent.logEvent(FlurryEvent.SIGN_IN_ATTEMPTED.toString(), params);
	}

	@Override
	public void logSignUpAttempted(IdentityProvider provider, boolean isSuccessful, int errorCode) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);

		params.put(FlurryParameter.IDENTITY_PROVIDER.toString(), provider.getUniqueProviderName());
		params.put(FlurryParameter.FORM_FACTOR.name(), DeviceInfo.getFormFactor().toLowerCase());
		params.put(FlurryParameter.IS_SUCCESSFUL.name(), String.valueOf(isSuccessful));
		params.put(FlurryParameter.ERROR_CODE.name(), String.valueOf(errorCode));

		FlurryAgent.logEvent(FlurryEvent.SIGN_UP_ATTEMPTED.toString(), params);
	}

	@Override
	public void logGuideOpen(AbstractFragment fragment, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}

		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);

		FlurryAgent.logEvent(FlurryEvent.GUIDE_OPENED.toString(), params);
	}

	@Override
	public void logPOIOpen(AbstractFragment fragment, Guide guide, GuideLocation pointOfInterest) {
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}

		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		addBasicPOIParams(pointOfInterest, params);

		FlurryAgent.logEvent(FlurryEvent.POI_OPENED.toString(), params);
		TwLog.i(getClass(), "POI opened for: " + params.toString());
	}


	/**
	 * Impressions are not sent to Flurry.
	 */
	@Override
	public void logGuideImpression(TransientGuide product, ScreenView screenView) {
	}

	@Override
	public void logPackageDealImpression(PackageDeal product, ScreenView screenView) {
	}

	/**
	 * The event carries launch source, language, country and the package deal's "title|productId".
	 * A null fragment only drops the launch source.
	 */
	@Override
	public void logPackageDealPurchase(
			AbstractFragment fragment,
			PackageDeal packageDeal,
			InAppPurchaseInformation inAppPurchaseInformation,
			int couponId,
			String discountedCoupon,
			PurchaseSource purchaseSource) {
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null) {
			addLaunchedFrom(fragment, params);
		}

		addLanguageAndCountry(params);
		addPackageDealParams(packageDeal, params);

		FlurryAgent.logEvent(FlurryEvent.PACKAGE_DEAL_PURCHASED.toString(), params);
	}

	/**
	 * Shared by the premium and basic purchase callbacks. Both produce GUIDE_PURCHASED, and the
	 * product type inside the guide fields tells the two apart.
	 */
	private void logGuidePurchase(AbstractFragment fragment, Guide guide, boolean isUpgrade, InAppPurchaseInformation inAppPurchaseInformation) {
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null) {
			addLaunchedFrom(fragment, params);
		}

		addLanguageAndCountry(params);
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		params.put(FlurryParameter.IS_UPGRADE.toString(), String.valueOf(isUpgrade));

		FlurryAgent.logEvent(FlurryEvent.GUIDE_PURCHASED.toString(), params);
	}

	/**
	 * A TransientGuide is passed where a Guide is expected, so it is treated as one for all guide
	 * fields.
	 */
	@Override
	public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide,
	                                    boolean isUpgrade,
	                                    InAppPurchaseInformation inAppPurchaseInformation,
	                                    String discountCoupon,
	                                    PurchaseSource purchaseSource) {
		logGuidePurchase(fragment, guide, isUpgrade, inAppPurchaseInformation);
	}

	@Override
	public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide,
	                                  boolean isUpgrade,
	                                  InAppPurchaseInformation inAppPurchaseInformation,
	                                  String discountCoupon,
	                                  PurchaseSource purchaseSource) {
		logGuidePurchase(fragment, guide, isUpgrade, inAppPurchaseInformation);
	}

	@Override
	public void logInAppPurchaseRestore(AbstractFragment fragment,
	                                    PurchasableItem purchasableItem,
	                                    String inAppPurchaseType) {
		// Language and country are added only when a fragment is given.
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null) {
			addLanguageAndCountry(params);
		}

		// Items that are neither Guide nor PackageDeal, including null, add no item fields. The
		// restore type is still put.
		if (purchasableItem instanceof Guide) {
			addBasicGuideParams((Guide) purchasableItem, params);
			addDistanceFromGuide((Guide) purchasableItem, params);
		} else if (purchasableItem instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) purchasableItem, params);
		}

		params.put(FlurryParameter.IN_APP_PURCHASE_TYPE.toString(), inAppPurchaseType);

		FlurryAgent.logEvent(FlurryEvent.IN_APP_PURCHASE_RESTORED.toString(), params);
	}

	@Override
	public void logFreeInAppPurchase(
			AbstractFragment fragment,
			PurchasableItem item,
			boolean isCouponRedeem, String couponCode,
			int couponId,
			MobilePurchaseType mobilePurchaseType,
			boolean isUpgrade,
			int discountCouponId,
			PurchaseSource purchaseSource) {
		// Language and country depend on a non-null fragment, while addLaunchedFrom does its own
		// null check and can be called unconditionally.
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null) {
			addLanguageAndCountry(params);
		}

		addLaunchedFrom(fragment, params);

		// Guide items get guide and distance fields, package deals get the deal field. Either way
		// the event name is FREE_GUIDE_DOWNLOADED.
		if (item instanceof Guide) {
			Guide guide = (Guide) item;
			addBasicGuideParams(guide, params);
			addDistanceFromGuide(guide, params);
		} else if (item instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) item, params);
		}

		// The code shows only when a redeem happened and a code exists. Example: a redeem with
		// code "SPRING" gives "true|SPRING". No redeem gives "false|N/A", even if a code was
		// passed.
		String couponDescription = (!isCouponRedeem || couponCode == null) ? VALUE_UNAVAILABLE : couponCode;
		params.put(FlurryParameter.COUPON_REDEEM.toString(), String.valueOf(isCouponRedeem) + "|" + couponDescription);

		FlurryAgent.logEvent(FlurryEvent.FREE_GUIDE_DOWNLOADED.toString(), params);
	}

	/**
	 * Coupon clicks are not sent to Flurry.
	 */
	@Override
	public void logCouponClicked(PurchasableItem purchasableItem) {

	}

	@Override
	public void logCouponRedeem(Context context, PurchasableItem item, String couponCode, String parameters) {
		HashMap<String, String> params = new LinkedHashMap<>();

		// The context is checked only to decide whether language and country go in; it is not
		// otherwise read.
		if (context != null) {
			addLanguageAndCountry(params);
		}

		if (item instanceof Guide) {

			Guide guide = (Guide) item;
			addBasicGuideParams(guide, params);
			addDistanceFromGuide(guide, params);
		} else if (item instanceof PackageDeal) {

			addPackageDealParams((PackageDeal) item, params);
		}

		// The redeem flag is always true for this event, so a null code gives "true|N/A".
		String couponDescription = couponCode == null ? VALUE_UNAVAILABLE : couponCode;
		params.put(FlurryParameter.COUPON_REDEEM.toString(), String.valueOf(true) + "|" + couponDescription);

		FlurryAgent.logEvent(FlurryEvent.COUPON_REDEEMED.toString(), params);
	}

	@Override
	public void logNotificationsToggle(AbstractFragment fragment, boolean areNotificationsEnabled) {
		// Event name and flag key match the notification toggle. The sign-in state is always
		// added, whether or not the fragment is attached.
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}

		addLoginStatus(params);

		params.put(FlurryParameter.NOTIFICATIONS_ENABLED.toString(), String.valueOf(areNotificationsEnabled));

		FlurryAgent.logEvent(FlurryEvent.NOTIFICATIONS_STATUS_CHANGED.toString(), params);
	}

	@Override
	public void logTourRecommendationsToggle(AbstractFragment fragment, boolean areTourRecommendationsEnabled) {
		// Same pattern as the notification toggle, with the tour recommendations flag instead.
		HashMap<String, String> params = new LinkedHashMap<>();

		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}

		addLoginStatus(params);

		params.put(FlurryParameter.TOURS_RECOMMENDATIONS_ENABLED.toString(), String.valueOf(areTourRecommendationsEnabled));

		FlurryAgent.logEvent(FlurryEvent.TOURS_RECOMMENDATIONS_SWITCH.toString(), params);
	}

	@Override
	public void logNetworkStatusChange(Context context, NetworkManagerInterface.Status newStatus) {
		// The new status comes from the argument, not from NetworkManager, so addNetworkStatus is
		// not called here. newStatus must be non-null.
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);
		addLoginStatus(params);

		params.put(FlurryParameter.NETWORK_STATUS.toString(), newStatus.toString());

		FlurryAgent.logEvent(FlurryEvent.NETWORK_STATUS_CHANGED.toString(), params);
	}


	@Override
	public void onActivityResume(Activity activity) {

	}

	@Override
	public void onActivityPause(Activity activity) {

	}

	/**
	 * Ends the Flurry session for this activity; it pairs with onStartSession in onActivityStart.
	 */
	@Override
	public void onActivityStop(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}

	@Override
	public void onActivityStart(Activity activity) {
		// Each activity start opens a session and counts one page view.
		FlurryAgent.onStartSession(activity);
		FlurryAgent.onPageView();
	}

	@Override
	public void logSignedOut(boolean interactive, IdentityProvider provider) {

	}

	@Override
	public void logAbTestVariantAssigned(String name, String variantName) {

	}

	/**
	 * Guide, tour and label are all dereferenced and must be non-null. The language key is the
	 * guide's content language, not the app language.
	 */
	@Override
	public void logTourBookingClicked(TourEventLabel fromLabel, Guide guide, Tour tour) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addBasicGuideParams(guide, params);
		addNetworkStatus(params);

		params.put(FlurryParameter.LANGUAGE.toString(), guide.getLanguage().getKey());
		params.put(FlurryParameter.TOUR_NAME.toString(), tour.getTitle());
		params.put(FlurryParameter.LAUNCHED_FROM.toString(), fromLabel.name());

		FlurryAgent.logEvent(FlurryEvent.OPENED_TOUR_BOOKING.toString(), params);
		TwLog.i(getClass(), "Tour booking opened for: " + params.toString());
	}

	@Override
	public void logCrmReminderShown(Context context, CrmNotificationType type, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);
		addLoginStatus(params);
		addNetworkStatus(params);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());

		FlurryAgent.logEvent(FlurryEvent.CRM_REMINDER_SHOWN.toString(), params);
		TwLog.i(getClass(), "CRM reminder shown for:\n" + params.toString());
	}

	@Override
	public void logCrmReminderClicked(Context context, CrmNotificationType type, int ordinalInt) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);
		addLoginStatus(params);
		addNetworkStatus(params);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinalInt));
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());

		FlurryAgent.logEvent(FlurryEvent.CRM_REMINDER_CLICKED.toString(), params);
		TwLog.i(getClass(), "CRM reminder clicked for:\n" + params.toString());
	}

	@Override
	public void logCrmReminderConverted(Context context, CrmNotificationType type, PurchasableItem item, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLoginStatus(params);
		addLanguageAndCountry(params);
		addNetworkStatus(params);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());

		if (item instanceof Guide) {

			addBasicGuideParams((Guide) item, params);
		} else if (item instanceof PackageDeal) {

			addPackageDealParams((PackageDeal) item, params);
		}

		FlurryAgent.logEvent(FlurryEvent.CRM_REMINDER_CONVERTED.toString(), params);
		TwLog.i(getClass(), "CRM reminder converted for:\n" + params.toString());
	}

	@Override
	public void logCrmReminderOptOut(Context context, CrmNotificationType type, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();

		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));

		FlurryAgent.logEvent(FlurryEvent.CRM_NO_GUIDE_REMINDER_OPT_OUT.toString(), params);
		TwLog.i(getClass(), "CRM no reminder opt out for:\n" + params.toString());
	}

	@Override
	public void logYelpShown(Affiliate rating, GuideLocation pointOfInterest, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addAllYelpParams(rating, pointOfInterest, guide, params);

		FlurryAgent.logEvent(FlurryEvent.YELP_SHOWN.toString(), params);
		TwLog.i(getClass(), "Yelp rating shown for: " + params.toString());
	}

	@Override
	public void logYelpOpened(Affiliate rating, GuideLocation pointOfInterest, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addAllYelpParams(rating, pointOfInterest, guide, params);

		FlurryAgent.logEvent(FlurryEvent.YELP_OPENED.toString(), params);
		TwLog.i(getClass(), "Yelp rating opened for: " + params.toString());
	}

	@Override
	public void logReturnedFromYelp(Affiliate rating, GuideLocation pointOfInterest, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addAllYelpParams(rating, pointOfInterest, guide, params);

		FlurryAgent.logEvent(FlurryEvent.RETURNED_FROM_YELP.toString(), params);
		TwLog.i(getClass(), "Returned from yelp page for: " + params.toString());
	}

	@Override
	public void logUpgradeClicked(Guide guide) {
	}

	@Override
	public void logPreviewClicked(Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);

		FlurryAgent.logEvent(FlurryEvent.PREVIEW_CLICKED.toString(), params);
	}

	@Override
	public void logNearMeNowOpened(Context context) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addAllNearMeNowParams(params);

		FlurryAgent.logEvent(FlurryEvent.NEAR_ME_NOW_OPENED.toString(), params);
	}

	@Override
	public void logDeleteGuideClicked(Guide guide) {

	}

	@Override
	public void logPermissionRequested(String permission, String place, String reason, boolean wasGranted) {
		HashMap<String, String> params = new LinkedHashMap<>();

		params.put(FlurryParameter.PERMISSION.name(), permission);
		params.put(FlurryParameter.PLACE.name(), place);
		params.put(FlurryParameter.REASON.name(), reason);
		params.put(FlurryParameter.WAS_GRANTED.name(), String.valueOf(wasGranted));

		FlurryAgent.logEvent(FlurryEvent.PERMISSION_REQUESTED.name(), params);
		TwLog.i(getClass(), "Permission requested: " + params.toString());
	}

	@Override
	public void logIntroductionClosed(int currentPage) {
		HashMap<String, String> params = new LinkedHashMap<>();

		params.put(FlurryParameter.PAGE.name(), String.valueOf(currentPage));

		FlurryAgent.logEvent(FlurryEvent.INTRODUCTION_CLOSED.name(), params);
		TwLog.i(getClass(), "Introduction closed: " + params.toString());
	}

	@Override
	public void logEventDiscountClicked(PurchasableItem eventDeal, String place) {

	}

	@Override
	public void logChapterClicked(String name, int ordinal, int guideId) {
		Map<String, String> params = new HashMap<>();

		params.put(FlurryParameter.CHAPTER_NAME.name(), name);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));

		GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
		if (dataModel != null) {
			params.put(FlurryParameter.GUIDE_ID.name(), String.valueOf(guideId));
			// The data model's product type and location label are dereferenced, so both must be
			// non-null once a model is found.
			params.put(FlurryParameter.GUIDE_PRODUCT_TYPE.name(), dataModel.getProductType().name());
			params.put(FlurryParameter.GUIDE_LOCATION_TYPE.name(), dataModel.getLocationTypeLabel().name());
			params.put(FlurryParameter.IS_VALUE.name(), String.valueOf(dataModel.isValue()));
		}

		addLanguage(params);
		addNetworkStatus(params);
		addDeviceType(params);

		FlurryAgent.logEvent(FlurryEvent.CHAPTER_CLICKED.toString(), params);
	}

	@Override
	public void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter) {
		HashMap<String, String> params = new LinkedHashMap<>();

		addLanguageAndCountry(params);
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);

		FlurryAgent.logEvent(FlurryEvent.TRAVEL_DEAL_CLICKED.toString(), params);
	}

	@Override
	public void logFlightBookingClicked(Guide guide) {

	}

	@Override
	public void logHotelBookingClicked(GuideLocation hotel, Guide guide) {

	}

	@Override
	public void logNavigationToPoiStarted(LocationTypeLabel typeLabel) {

	}

	@Override
	public void logNavigationToPinStarted() {

	}

	@Override
	public void logNavigationToFacilityStarted() {

	}

	@Override
	public void logTripCreated(TransientGuide tripPlannerGuide) {

	}

	@Override
	public void logPinCreated(boolean isAddressSearchResult) {

	}

	@Override
	public void logAddedToTrip(LocationTypeLabel locationTypeLabel) {

	}

	@Override
	public void logAddedToTrip(PlaceListItem poiPin) {

	}

	@Override
	public void logAddedToTrip(Facility mapItem) {

	}

	@Override
	public void logUpdateGuideClicked(Guide guide) {

	}

	@Override
	public void logDownloadFullGuideClicked(Guide guide) {

	}

	@Override
	public void logDownloadPhotosClicked(Guide guide) {

	}

	@Override
	public void logDownloadMapClicked(Guide guide) {

	}

	@Override
	public void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter) {

	}

	@Override
	public void logGiftAPackageLostVoucherClicked() {

	}

	@Override
	public void logGuideDownloadStatusIndicatorClicked(Guide guide) {

	}

	@Override
	public void logHomeBaseSet(String type) {

	}

	@Override
	public void logHomeBaseBookingDialogButtonClick(String buttonLabel) {

	}

	@Override
	public void logTripStartDateSet(int month) {

	}

	@Override
	public void logTripOptimizationClicked() {

	}

	@Override
	public void logGuidesPulledToRefresh() {

	}

	@Override
	public void logTripPlannerPulledToRefresh() {

	}

	@Override
	public void logRestaurantBookingClicked(String source) {

	}

	@Override
	public void logWhatsIncludedClicked(PurchasableItem purchasableItem) {

	}

	@Override
	public void logOutdatedGuideOpened(int ageInMonths) {

	}

	@Override
	public void logAppRatingOptionClicked(EventAction action, String source) {

	}

	@Override
	public void logPlaceFiltersApplied(String sourceLabel) {

	}

	@Override
	public void logRestorePurchaseClicked(PurchasableItem purchasableItem) {

	}

	@Override
	public void logRestorePurchaseClicked() {

	}

	@Override
	public void logPurchaseClicked(PurchasableItem purchasableItem) {

	}

	@Override
	public void logStorageLocationChanged(boolean removable, boolean complete) {

	}

	/**
	 * Uses the app's chosen language key, not the device locale.
	 */
	private static void addLanguage(Map<String, String> params) {
		params.put(FlurryParameter.LANGUAGE.toString(), LanguageManager.getInstance().getAppLanguage().getKey());
	}

	private void addLaunchedFrom(AbstractFragment fragment, HashMap<String, String> params) {
		if (fragment != null) {
			// The class's simple name with every "Fragment" removed; for example
			// GuideDetailFragment becomes "GuideDetail". Renaming a fragment class changes the
			// reported value.
			String fragmentDescription = fragment.getClass().getSimpleName().replace("Fragment", "");
			params.put(FlurryParameter.LAUNCHED_FROM.toString(), fragmentDescription);
		}
	}

	private static void addNetworkStatus(Map<String, String> params) {
		// Reads the current status from NetworkManager at the time of the call.
		params.put(FlurryParameter.NETWORK_STATUS.toString(), NetworkManager.getInstance().getStatus().toString());
	}

	private static void addLoginStatus(HashMap<String, String> params) {
		User signedInUser = UserAccountManager.getInstance().getSignedInUser();

		// The sign-in state is reported through the identity provider key: the provider's unique
		// name, or "Not signed in" when no user is signed in.
		params.put(FlurryParameter.IDENTITY_PROVIDER.toString(), signedInUser != null ? signedInUser.getIdentityProvider().getUniqueProviderName() : "Not signed in");
	}

	private static void addCountryCode(HashMap<String, String> params) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		// The country code is left out entirely when DeviceInfo or its ISO code is null.
		if (deviceInfo != null && deviceInfo.getCountryIso() != null) {
			params.put(FlurryParameter.COUNTRY_CODE.name(), deviceInfo.getCountryIso());
		}
	}

	/**
	 * Language always goes in; the country code goes in only when available.
	 */
	private static void addLanguageAndCountry(HashMap<String, String> params) {
		addLanguage(params);
		addCountryCode(params);
	}

	private void addDistanceFromGuide(Guide guide, HashMap<String, String> params) {
		if (guide == null) {
			return;
		}

		// Distance from the current location to the guide's coordinates. A result of zero leaves
		// the key out. Other values are formatted with the UK locale so the string does not depend
		// on the device locale.
		Float distanceFromGuide = LocationManager.calculateDistance(guide.getLatitude(), guide.getLongitude());
		if (distanceFromGuide != 0) {
			params.put(FlurryParameter.DISTANCE_FROM_GUIDE_CENTER.toString(),
					DistanceFormatter.getDefaultForLocale(Locale.UK).format(distanceFromGuide, DistanceUnit.METERS));
		}
	}

	private void addPackageDealParams(PackageDeal packageDeal, HashMap<String, String> params) {
		// A null deal adds nothing. Otherwise the value is "title|productId".
		if (packageDeal != null) {
			params.put(FlurryParameter.PACKAGE_DEAL.toString(), packageDeal.getProductTitle() + "|" + packageDeal.getInAppProductId());
		}
	}

	private void addBasicGuideParams(Guide guide, Map<String, String> params) {
		// Starts as N/A and is replaced only when a guide exists. A null guide gives N/A for all
		// three guide keys.
		String guideTitle = VALUE_UNAVAILABLE;
		boolean guideIsAvailable = guide != null;

		// Extract location part of ID
		if (guideIsAvailable && guide.getInAppProductId() != null) {
			// Takes the last dot segment of the product id, or the one before it when the last
			// holds the basic suffix. Example: "com.app.paris.basic" splits into four parts and
			// gives "paris", as does "com.app.paris".
			String[] inAppProductIdArray =  guide.getInAppProductId().split("\\.");
			int locationPartIndex = inAppProductIdArray[inAppProductIdArray.length - 1].contains(BASIC_GUIDE_SUFFIX) ? inAppProductIdArray.length - 2 : inAppProductIdArray.length - 1;
			guideTitle = inAppProductIdArray[locationPartIndex];
		} else if (guideIsAvailable) {
			// Without a product id, the guide name is lowercased with a fixed English locale so
			// the value is the same on every device.
			guideTitle = guide.getName().toLowerCase(Locale.ENGLISH);
		}

		// The guide key is "title|locationId", for example "paris|42".
		params.put(FlurryParameter.GUIDE.toString(),
				guideIsAvailable
						? guideTitle + "|" + guide.getLocationId()
						: VALUE_UNAVAILABLE);
		// Product type comes from the guide. The value flag is looked up in the current guide list
		// by guide id, giving for example "PREMIUM|value=true", or just "value=true" when the type
		// is null.
		params.put(FlurryParameter.GUIDE_PRODUCT_TYPE.toString(),
				guideIsAvailable
						? (guide.getProductType() != null ? guide.getProductType().name() + "|" : "") + "value=" + GuideManager.getInstance().getCurrentGuideList().isValue(guide.getGuideId())
						: VALUE_UNAVAILABLE);
		// The sub-category id is sent both as its LocationTypeLabel and raw, as "label|id".
		params.put(FlurryParameter.GUIDE_LOCATION_TYPE.toString(),
				guideIsAvailable
						? LocationTypeLabel.fromId(guide.getCategorySubId()).toString() + "|" + guide.getCategorySubId()
						: VALUE_UNAVAILABLE);
	}

	private void addBasicPOIParams(GuideLocation pointOfInterest, Map<String, String> params) {
		// A null point of interest adds nothing. Otherwise name and location id are joined, and
		// the type is sent as "label|id" like the guide.
		if (pointOfInterest != null) {
			params.put(FlurryParameter.POI.toString(), pointOfInterest.getName() + "|" + pointOfInterest.getLocationId());
			params.put(FlurryParameter.POI_TYPE.toString(),
					LocationTypeLabel.fromId(pointOfInterest.getCategorySubId()).toString() + "|" + pointOfInterest.getCategorySubId());
		}
	}

	private void addAllYelpParams(Affiliate rating, GuideLocation pointOfInterest, Guide guide, HashMap<String, String> params) {
		// The guide helper accepts null, but the language line below dereferences guide and
		// rating, so both must be non-null for any Yelp event.
		addBasicGuideParams(guide, params);
		addBasicPOIParams(pointOfInterest, params);

		addNetworkStatus(params);

		// As with tour booking, the language sent is the guide's content language.
		params.put(FlurryParameter.LANGUAGE.toString(), guide.getLanguage().getKey());
		params.put(FlurryParameter.YELP_RATING.toString(), String.valueOf(rating.rating));
	}

	private void addAllNearMeNowParams(Map<String, String> params) {
		// Only device type, app language and network status; no guide or user fields.
		addDeviceType(params);
		addLanguage(params);
		addNetworkStatus(params);
	}

	private static void addDeviceType(Map<String, String> params) {
		// Same lowercased form factor that sign-in events send under FORM_FACTOR, here under
		// DEVICE_TYPE.
		params.put(FlurryParameter.DEVICE_TYPE.name(), DeviceInfo.getFormFactor().toLowerCase());
	}

	@Override
	public void logScreenView(ScreenView screenView, Activity activity) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);

		addDeviceType(params);
		addLoginStatus(params);
		addNetworkStatus(params);

		FlurryAgent.logEvent(FlurryEvent.SCREEN_VIEWED.name(), params);
	}

	/**
	 * Constant names are sent as Flurry event names through name or toString, so renaming a
	 * constant changes the reported event.
	 */
	public enum FlurryEvent {
		APP_OPENED,
		VIEW_CHANGED,
		PACKAGE_DEAL_PURCHASED,
		FREE_GUIDE_DOWNLOADED,
		GUIDE_PURCHASED,
		IN_APP_PURCHASE_RESTORED,
		COUPON_REDEEMED,
		POI_SHARED,
		POI_OPENED,
		SIGN_UP_ATTEMPTED,
		SIGN_IN_ATTEMPTED,
		GUIDE_OPENED,
		NETWORK_STATUS_CHANGED,
		NOTIFICATIONS_STATUS_CHANGED,
		BOGO_SHARED,
		CRM_REMINDER_SHOWN,
		CRM_REMINDER_CLICKED,
		CRM_REMINDER_CONVERTED,
		CRM_NO_GUIDE_REMINDER_OPT_OUT,
		OPENED_TOUR_BOOKING,
		YELP_SHOWN,
		YELP_OPENED,
		RETURNED_FROM_YELP,
		TOURS_RECOMMENDATIONS_SWITCH,
		NEAR_ME_NOW_OPENED,
		NEAR_ME_NOW_APPLIED,
		PERMISSION_REQUESTED,
		INTRODUCTION_CLOSED,
		CHAPTER_CLICKED,
		PREVIEW_CLICKED,
		TRAVEL_DEAL_CLICKED,
		SCREEN_VIEWED
	}

	/**
	 * No toString override, so name and toString give the same key and the two are used
	 * interchangeably above. Renaming a constant changes the key that Flurry receives.
	 */
	public enum FlurryParameter {
		PACKAGE_DEAL,
		IS_UPGRADE,
		COUPON_REDEEM,
		IN_APP_PURCHASE_TYPE,
		LANGUAGE,
		LAUNCHED_FROM,
		NETWORK_STATUS,
		NOTIFICATIONS_ENABLED,
		IDENTITY_PROVIDER,
		REGISTRATION_STATUS,
		COUNTRY_CODE,
		GUIDE,
		POI,
		POI_TYPE,
		PARENT_CHAPTER,
		SHARING_PROVIDER,
		GUIDE_PRODUCT_TYPE,
		GUIDE_LOCATION_TYPE,
		DISTANCE_FROM_GUIDE_CENTER,
		HAS_ALREADY_RATED,
		SHARING_STATUS,
		TOUR_NAME,
		YELP_RATING,
		ORDINAL,
		CRM_NOTIFICATION_TYPE,
		TOURS_RECOMMENDATIONS_ENABLED,
		DEVICE_TYPE,
		PERMISSION,
		REASON,
		WAS_GRANTED,
		PLACE,
		PAGE,
		ERROR_CODE,
		IS_SUCCESSFUL,
		FORM_FACTOR,
		IS_INTERACTIVE,
		PREMIUM,
		PREVIEW,
		BASIC_FREE,
		BASIC_PAID,
		CARRIER_ID,
		CARRIER_NAME,
		CHAPTER_NAME,
		GUIDE_ID,
		IS_VALUE,
		GUIDE_ACCESS_MODEL,
		FIRST_TEN_SECONDS_VARIANT
	}

}
