/*
 * Fetches the details of a server push notification by its id and acts on them from the activity
 * given at construction. handle() sends the request asynchronously, and only a non-null OK
 * response reaches handleResponse. handleResponse maps the type id to PushNotificationType and
 * then opens the URL in a web view with a platform parameter, opens a purchase or upsell screen
 * for a package deal, or routes the URL as a deep link through handleIntent. Errors, cancellations
 * and unknown types end without anything on screen.
 */
package com.garsavex.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Platform;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetPushNotificationDetailsRequest;
import com.garsavex.network.api.GetPushNotificationDetailsResponse;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * This class is used to handle push notifications from the server
 */
public class PushNotificationHandler {

    //Push notification types
    public enum PushNotificationType {
        /**
         * The numbers are the server's type ids, and valueOf(int) maps them back.
         */
        OPEN_WEB_PAGE(1),
        PACKAGE_DEAL(2),
        TEXT_ONLY(3),
        ;
        private int mId;
        PushNotificationType(int id) {
            mId = id;
        }
        public int getId() {
            return mId;
        }

        /**
         * Linear scan over the constants that returns null for an unknown id, which handleResponse
         * logs as a warning.
         */
        public static PushNotificationType valueOf(int id) {
            for (PushNotificationType type : PushNotificationType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Lowercases the name and turns underscores into spaces before capitalizing, so
            // OPEN_WEB_PAGE starts from "open web page".
            return StringUtils.capitalize(name().toLowerCase(Locale.US).replace("_", " "));
        }
    }

    private Activity mActivity;
    private Language mLanguage;
    private int mPushNotificationId;

    public PushNotificationHandler(Activity activity, Language language, int pushNotificationId) {
        mActivity = activity;
        mLanguage = language;
        mPushNotificationId = pushNotificationId;
    }

    /**
     * Handle the response from the server
     */
    private void handleResponse(GetPushNotificationDetailsResponse response) {
        PushNotificationType type = PushNotificationType.valueOf(response.getTypeId());

        if (type == null) {
            TwLog.w(getClass(), "Unknown push notification type: " + response.getTypeId());
        } else {
            switch (type) {
                case OPEN_WEB_PAGE: {
                    String url = response.getUrl();

                    if (url != null && url.length() > 0) {
                        // Appends platform=android to any existing query; for example, a URL with
                        // query a=1 ends with a=1&platform=android.
                        url = Uri.parse(url)
                            .buildUpon()
                            .appendQueryParameter("platform", Platform.ANDROID.name().toLowerCase(Locale.US))
                            .toString();

                        Intent intent = ActivityHelper.createWebViewUrlIntent(mActivity, url, null, true);
                        mActivity.startActivity(intent);
                    }
                    break;
                }
                case PACKAGE_DEAL: {
                    // A routable deep link wins; the product lookup runs only when handleIntent
                    // starts nothing.
                    if (!handleIntent(response.getUrl())) {
                        // Needs an AbstractFragmentActivity and the package-deal flag; otherwise
                        // the push is only logged.
                        if (mActivity instanceof AbstractFragmentActivity
                                && mActivity.getResources().getBoolean(R.bool.enable_package_deals)) {
                            AbstractFragmentActivity packageActivity = (AbstractFragmentActivity) mActivity;

                            String productId = StringUtils.getUrlParameterByName(response.getUrl(),
                                    "product_id");

                            // An empty product id is only logged, and the lookup below still runs
                            // with it.
                            if (TextUtils.isEmpty(productId)) {
                                TwLog.v(getClass(), "Empty product ID provided with the notification URL!");
                            }

                            GuideManager guideManager = GuideManager.getInstance();
                            PackageDeal deal = guideManager.getCachedServerListedPackage(productId, mLanguage);

                            // On a cache miss the package list is refreshed for the signed-in user
                            // and the cache is read once more; if it is still null, an error is
                            // logged.
                            if (deal == null) {
                                //refresh the list!
                                guideManager.refreshServerListedPackages(UserAccountManager.getInstance().getSignedInUserId(), mLanguage);
                                deal = guideManager.getCachedServerListedPackage(productId, mLanguage);
                            }

                            if (deal != null) {
                                Resources res = packageActivity.getResources();

                                final Intent intent;
                                // In a miniapp build, a deal carrying the configured unlimited
                                // coupon id opens the upsell screen. Every other deal opens the
                                // purchase screen tagged SALES_PUSH.
                                if (res.getBoolean(R.bool.is_garsavex_miniapp)
                                        && deal.getCouponId() == res.getInteger(R.integer.unlimited_package_coupon_id)) {
                                    intent = MiniappContainerUnlimitedUpsellActivity.newIntent(
                                        packageActivity);
                                } else {
                                    intent = PurchaseActivity.newPurchaseIntent(deal,
                                        PurchaseSource.SALES_PUSH, packageActivity);
                                }

                                packageActivity.startActivity(intent);
                            } else {
                                TwLog.e(getClass(), "Could not find deal with ID: " + productId);
                            }
                        } else {
                            TwLog.v(getClass(), "Activity does not support handling of push notifications!");
                        }
                    }
                    break;
                }
                // TEXT_ONLY lands here too. With a null URL, handleIntent returns false and
                // nothing opens.
                default: {
                    //route the URL as a deep link
                    handleIntent(response.getUrl());
                }
            }
        }
    }

    /**
     * Returns true only when the URL parses, the router returns an intent and it is started. A
     * null URL, a URISyntaxException or a null routed intent gives false.
     */
    private boolean handleIntent(String url) {
        boolean handled = false;

        if (url == null) {
            return handled;
        }

        try {
            Intent intent = Intent.parseUri(url, 0);

            intent = new UriPathIntentRouter().routeIntent(intent, mActivity.getApplicationContext());

            if (intent != null) {
                mActivity.startActivity(intent);
                handled = true;
            }
        } catch (URISyntaxException e) {
            TwLog.e(getClass(), "Could not determine push notification intent!");
            return handled;
        }

        return handled;
    }

    /**
     * Only onFinish acts; start, cancel and error callbacks are empty.
     */
    public void handle() {
        final NetworkManager networkManager = NetworkManager.getInstance();

        final GetPushNotificationDetailsRequest request
                = new GetPushNotificationDetailsRequest(mActivity, mLanguage, mPushNotificationId);

        networkManager.executeAsync(request, new ConnectionListener<GetPushNotificationDetailsResponse>() {

            @Override
            public void onStart(Request<GetPushNotificationDetailsResponse> request) {}

            @Override
            public void onCancel(Request<GetPushNotificationDetailsResponse> request) {}

            @Override
            public void onFinish(Request<GetPushNotificationDetailsResponse> request, GetPushNotificationDetailsResponse response) {
                if (response != null && response.isApiStatusOK()) {
                    TwLog.i(getClass(), "Response: " + response);
                    handleResponse(response);
                }
            }

            @Override
            public void onError(Request<GetPushNotificationDetailsResponse> request, Exception ex) {}
        });
    }
}
