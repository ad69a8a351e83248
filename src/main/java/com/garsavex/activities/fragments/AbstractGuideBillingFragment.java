/*
 * Drives the purchase and download flow for guides and leaves the coupon, redeem and post-purchase
 * steps to subclasses. startPurchase checks connectivity and the stored guide data version, then
 * either asks to confirm a download of an owned guide or hands over to the coupon hooks, which
 * lead to startMarketBilling. BillingProvider callbacks come back here and are shown as error
 * dialogs, while a confirmed download goes through downloadOrUpgrade to a bound DownloadService
 * connection and ends with a broadcast. mItemToPurchase holds the item through all of these steps,
 * and mIsCouponRedeem carries the redeem flag from the confirm dialog to the download. In-app
 * price info received here also updates the stored billing currency and may refresh the cached
 * package deals.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.DownloadProgressHandler;
import com.garsavex.activities.MainActivity;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.CreateCouponRequest;
import com.garsavex.network.api.CreateCouponResponse;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.services.ServiceBindHelper;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.DownloadServiceConnection;
import com.garsavex.services.download.Mode;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Subclasses must implement refreshAfterPurchase and override
 * executeRedeemCouponAfterConfirmedDownload, because the base version throws and downloadOrUpgrade
 * calls it on every confirmed paid download.
 */
public abstract class AbstractGuideBillingFragment extends AbstractFragment implements BillingListener {

    protected static final boolean DEBUG = false;
    public static final String KEY_BOGO_COUPON_CREATE_MODEL = "KEY_BOGO_COUPON_CREATE_MODEL";
    public static final String Key_GuideBillingRefreshAfterPurchase_Message = "GuideBillingRefreshAfterPurchase_Message";
    public static final String KEY_GUIDE_BILLING_REFRESH_AFTER_PURCHASE_CREATED_COUPON_MODEL = "GuideBillingRefreshAfterPurchase_CreatedCouponModel";

    /**
     * Taken from BillingFactory in onCreate and fetched again if null before any use. Each use
     * calls init with the activity and this listener first, and onDestroy releases it.
     */
    private BillingProvider mBillingProvider;
    protected boolean mPackageDealsEnabled;
    /**
     * The item being bought or downloaded, cast to Guide wherever it is read. It is volatile
     * because it is written by callers and read inside runnables posted to the UI thread.
     */
    protected volatile PurchasableItem mItemToPurchase = null;
    /**
     * Set by confirmDownloadDialog and consumed, then reset to false, by
     * downloadOrUpgradeBasicGuide.
     */
    protected boolean mIsCouponRedeem = false;

    /**
     * Created together with the connection in bindAddGuideService. While either is null, the next
     * request creates and binds a new pair.
     */
    private ServiceBindHelper<DownloadService, DownloadService.LocalBinder> mAddGuideServiceBinder = null;
    private DownloadServiceConnection mAddGuideServiceConnection = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation from a boolean resource, for subclasses to consult.
        mPackageDealsEnabled = getResources().getBoolean(R.bool.enable_package_deals);
        mBillingProvider = BillingFactory.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds a helper that still exists. Clearing the connection makes the next
        // bindAddGuideService call build a fresh connection and helper.
        if (mAddGuideServiceBinder != null) {
            mAddGuideServiceBinder.doBindService();
            mAddGuideServiceConnection = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbinds and drops both references, so any download request after resume binds the
        // service anew.
        if (mAddGuideServiceBinder != null) {
            mAddGuideServiceBinder.doUnbindService();
            mAddGuideServiceConnection = null;
            mAddGuideServiceBinder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingProvider != null) {
            mBillingProvider.destroy();
        }
    }

    /**
     * Returns false and shows the outdated-app dialog when the stored guide version is nonzero and
     * above the supported maximum. With a maximum of 3, a stored 4 blocks the purchase, while 3,
     * or the unset 0, lets it continue.
     */
    private boolean checkGuideVersion() {
        UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences();
        boolean positive = true;
        if ( (usp.getGuideVersion() != 0) &&
             (usp.getGuideVersion() > getResources().getInteger(R.integer.max_guide_version_supported)) )
        {
            getDialogManager().showQuestion(
                    getResources().getString(R.string.dialog_app_outdated_title),
                    getResources().getString(R.string.dialog_app_outdated_text),
                    getResources().getString(R.string.dialog_app_outdated_upgrade_now),
                    getResources().getString(R.string.dialog_app_outdated_upgrade_later))
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button opens the Play Store; the other button
                            // simply closes the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent playStoreIntent = ActivityHelper.createPlayStoreIntent(getApplicationContext());
                                getActivity().startActivity(playStoreIntent);
                            }
                        }
                    });

            positive = false;
        }
        return positive;
    }

    /**
     * Entry point for buying a guide: offline shows an alert, an unsupported data version shows
     * the upgrade dialog, an owned guide gets a download confirmation, and anything else goes to
     * the coupon request.
     */
    public void startPurchase(Guide guideToPurchase) {

        // Orientation stays locked for the whole flow, so a rotation does not recreate the
        // fragment while dialogs and billing are pending.
        ActivityHelper.lockOrientation(getActivity());
        // Stored before any check, because the confirm dialog, the coupon hooks and
        // startMarketBilling all read it later.
        this.mItemToPurchase = guideToPurchase;
        NetworkManager networkManager = getNetworkManager();
        if (networkManager.getStatus() != NetworkManagerInterface.Status.CONNECTED) {
            showOfflineAlert();
        }
        else if (checkGuideVersion()) {
            GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
            // check if the user has already bought the guide
            if (guideList.isValue(guideToPurchase.getGuideId()) &&
                guideList.isAccessible(guideToPurchase.getGuideId(),
                                       UserAccountManager.getInstance().getSignedInUserId()))
            {
                confirmDownloadDialog(getString(R.string.billing_already_bought), false);
            }
            else {
                // The waiting dialog stays up until startMarketBilling or a billing callback
                // dismisses it. The base coupon hooks return no code and send nothing, so billing
                // starts here only through a subclass override.
                showWaitingDialog();
                String couponCode = getValidCouponCode(mItemToPurchase.getInAppProductId());
                sendHasValidCouponRequest(guideToPurchase, couponCode, true);
            }
        }

    }

    /**
     * Hook returning the coupon code to check for a product; null means no coupon.
     */
    protected String getValidCouponCode(String productId) {
        return null;
    }

    /**
     * Hook for subclasses. startPurchase passes startBilling true, so a subclass is expected to
     * continue to billing once the check completes.
     */
    protected void sendHasValidCouponRequest(PurchasableItem purchasableItem, String couponCode, boolean startBilling) {
    }

    public void cleanup() {
        dismissWaitingDialog();
    }


    /**
     * Calls init before each startBilling, so the provider always reports back to this fragment.
     * The dismissal is posted to the UI thread, so this method may be called from any thread.
     */
    protected void startMarketBilling(PurchasableItem itemToPurchase) {

        ActivityHelper.lockOrientation(getActivity());
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }
        mBillingProvider.init(getActivity(), this);
        mBillingProvider.startBilling(itemToPurchase);

        // hide the waiting dialog once billing has started
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissWaitingDialog();
            }
        });
    }

    /**
     * Bills whatever mItemToPurchase currently holds, for example the item restored in
     * onActivityResult.
     */
    protected void startMarketBilling() {
        ActivityHelper.lockOrientation(getActivity());
        startMarketBilling(mItemToPurchase);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        TwLog.d(getClass(), "DDEBUG onActivityResult: requestCode: "+requestCode+" resultCode: "+resultCode);
        // Request code 10 with result code 2 replaces mItemToPurchase with the item under
        // "purchasable_item_key" and starts billing, and other result codes for 10 are ignored.
        // Other request codes go to the billing provider first and reach super only when the
        // provider exists and did not handle them.
        switch (requestCode) {
        case 10: {
            if(resultCode == 2){
                // data must be non-null with that extra present for this branch.
                Bundle bundle = data.getExtras();
                mItemToPurchase = (PurchasableItem)bundle.get("purchasable_item_key");
                startMarketBilling();
            }
            break;
        }
        default: {
            if (mBillingProvider != null && !mBillingProvider.handleOnActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        }
    }

    /**
     * Displays dialog that asks to confirm download
     * @param redeemCoupon Pass true when confirming download as result of redeemed coupon
     */
    protected void confirmDownloadDialog(final String message, final boolean redeemCoupon) {
        // Shows a yes/no dialog titled with the guide's name. The answer is handled by
        // ConfirmDownloadListener.
        ActivityHelper.lockOrientation(getActivity());
        mIsCouponRedeem = redeemCoupon;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissWaitingDialog();
                String text = message;
                // Requires mItemToPurchase to be a Guide, otherwise the cast fails.
                String title = getString(R.string.billing_choice_title, (  (Guide) mItemToPurchase).getName());
                // A null or empty message falls back to the default download question, for example
                // the empty-message case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.service_download_dialog);
                }
                // On a positive answer the redeem flag is read from mIsCouponRedeem, set above,
                // through downloadOrUpgradeBasicGuide.
                getDialogManager().showQuestion(title,
                                                text,
                                                getString(R.string.service_download_dialog_yes),
                                                getString(R.string.service_download_dialog_no))
                                  .setOnClickListener(new ConfirmDownloadListener(redeemCoupon));
            }
        });
    }

    /**
     * Default action for a confirmed non-mini guide; subclasses may override it and return whether
     * the path was a download.
     */
    protected boolean executeConfirmedPremiumBasicGuideDownload() throws SQLException, NoSuchAlgorithmException {
        return downloadOrUpgradeBasicGuide();
    }

    /**
     * Called after every posted paid download or upgrade, with isDownload as computed by
     * downloadOrUpgrade.
     */
    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem purchasableItem, boolean redeemCoupon, boolean isDownload) {
        throw new RuntimeException("Implement in a suclass!");
    }

    /**
     * This and the other failure callbacks post to the UI thread, show an error dialog and then
     * cleanup, which removes the waiting dialog.
     */
    @Override
    public void onInvalidInAppPurchaseId() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getDialogManager().showError(getString(R.string.billing_error),
                        getString(mBillingProvider.getResourceBillingNotSupported()));
                cleanup();
            }
        });
    }

    @Override
    public void onPurchaseError() {
        // Forwards null, so only the provider's generic failure text is shown.
        onPurchaseError(null);
    }

    @Override
    public void onPurchaseError(final String errorInfo) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String error = getString(mBillingProvider.getResourceBillingFailed());
                // Extra detail goes on a new line, so a detail "code 7" yields the failure text, a
                // line break, then "code 7".
                if (errorInfo != null) {
                    error = error + "\n" + errorInfo;
                }
                getDialogManager().showError(getString(R.string.billing_error),
                        error);
                cleanup();
            }
        });
    }

    @Override
    public void onPurchaseCancelled() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getDialogManager().showError(getString(R.string.billing_error),
                        getString(R.string.billing_cancelled));
                cleanup();
            }
        });
    }

    @Override
    public void onBillingNotSupported() {
        // Returns early when the fragment is detached or its view is gone, since dialogs and
        // resources need it.
        if (isViewDestroyed() || !isAdded()) {
            return;
        }
        TwLog.w(getClass(), "---> could not connect for billing check!");
        dismissWaitingDialog();
        // Avoids stacking a second dialog. With developer options enabled, the error is not shown
        // at all.
        if (!getDialogManager().isShowingDialog()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserSharedPreferences sharedPrefs = DataController.getInstance().getUserSharedPreferences();
                    if (!sharedPrefs.areDeveloperOptionsEnabled()) {
                        // Dismissed again inside the runnable, in case a waiting dialog was shown
                        // after the earlier call.
                        dismissWaitingDialog();
                        getDialogManager().showError(
                                getString(R.string.billing_error),
                                getString(R.string.billing_cannot_connect_message)
                        );
                    }
                }
            });
        }
    }

    /**
     * Success callbacks are empty here; subclasses handle a finished purchase themselves.
     */
    @Override
    public void onSuccessfulPurchase(String marketProductCode, String orderId, String purchaseToken) {
        // not used here
    }

    @Override
    public void onSuccessfulPurchase(String sku) {
        // not used here
    }

    @Override
    public void onItemAlreadyPurchased() {
        // not used here
    }

    /**
     * Empty default; subclasses may override it to refresh their view after a failure.
     */
    public void refreshAfterFail(Bundle args) {
    }

    public abstract void refreshAfterPurchase(Bundle args);

    @Override
    public void onPurchasesConsumeResult(List<String> purchasesList, boolean result) {
        // not used here
    }

    /**
     * The flag is reset after one use, so a later confirmation without a coupon does not redeem
     * again.
     */
    protected boolean downloadOrUpgradeBasicGuide() throws NoSuchAlgorithmException, SQLException {
        ActivityHelper.lockOrientation(getActivity());

        boolean isDownload = downloadOrUpgrade(mItemToPurchase, mIsCouponRedeem);
        mIsCouponRedeem = false;
        return isDownload;
    }

    /**
     * Posts one download-service request, runs the coupon hook, then broadcasts
     * ACTION_PAID_DOWNLOAD. The return value is true only when the guide is missing from the
     * current guide list.
     */
    protected boolean downloadOrUpgrade(final PurchasableItem purchasableItem, final boolean redeemCoupon) {

        ActivityHelper.lockOrientation(getActivity());
        // Posted because this method runs from dialog listeners and may also be called off the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitingDialog();
            }
        });
        boolean isDownload;
        Guide guide = (Guide) purchasableItem;
        // A guide absent from the current list gets isDownload true and a Mode.upgrade request; a
        // listed guide gets isDownload false and a Mode.download request.
        if (!GuideManager.getInstance().getCurrentGuideList().isValue(guide.getGuideId())) {
            isDownload = true;
        }
        else {
            isDownload = false;
        }
        if (!isDownload) {
            downloadPremiumGuide((Guide)purchasableItem);
        }
        else {
            // Premium and other product types both post Mode.upgrade; only the helper used
            // differs.
            if (guide.getProductType() == GuideProductType.PREMIUM) {
                upgradeToPremiumGuide((Guide)purchasableItem);
            }
            else {
                upgradeToBasicPaidGuide((Guide)purchasableItem);
            }
        }

        executeRedeemCouponAfterConfirmedDownload(purchasableItem, redeemCoupon, isDownload);

        // The extras carry the guide's location id under "guideId", the signed-in user id and the
        // guide's language as a Serializable.
        Intent intent = new Intent();
        intent.setAction("com.garsavex.intent.ACTION_PAID_DOWNLOAD");
        Bundle bundle = new Bundle();
        bundle.putInt("guideId", ( (Guide) purchasableItem ).getLocationId());
        bundle.putLong("userId", UserAccountManager.getInstance().getSignedInUserId());
        bundle.putSerializable("language", ( (Guide) purchasableItem ).getLanguage());
        intent.putExtras(bundle);
        getApplicationContext().sendBroadcast(intent);

        return isDownload;
    }

    /**
     * These helpers lock orientation and post a request with openGuideAfterUpdate false; they
     * differ only in the Mode passed.
     */
    public void downloadPreviewGuide(Guide guideToDownload) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToDownload, Mode.download);
    }

    public void downloadBasicGuide(Guide guideToDownload) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToDownload, Mode.download);
    }

    private void downloadPremiumGuide(Guide guideToDownload) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToDownload, Mode.download);
    }

    private void upgradeToPremiumGuide(Guide guideToUpgrade) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToUpgrade, Mode.upgrade);
    }

    private void upgradeToBasicPaidGuide(Guide guideToUpgrade) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToUpgrade, Mode.upgrade);
    }

    public void downloadMap(Guide guideToDownload) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToDownload, Mode.download_map, false);
    }

    /**
     * Besides the delete request, cancels any pending preview-purchase reminders for the guide.
     */
    public void deleteGuide(Guide guideToDelete) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guideToDelete, Mode.delete_guide, false);
        TwNotificationManager.cancelPreviewPurchaseReminders(getApplicationContext(), guideToDelete, true);
    }

    /**
     * Binds first if no connection exists, passing true, which stores the open-after-download
     * preference. The cancel then goes through the bound connection.
     */
    public void cancelRequest() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bindAddGuideService(true);
                mAddGuideServiceConnection.cancelRequest();
            }
        });

    }

    /**
     * Defaults to not opening the guide when the request finishes.
     */
    private void postDownloadRequest(final Guide guide, final Mode mode) {
        postDownloadRequest(guide, mode, false);
    }

    /**
     * @param openGuideAfterUpdate whether the guide should be opened once the download has finished
     */
    private void postDownloadRequest(final Guide guide, final Mode mode, final boolean openGuideAfterUpdate) {

        // Binding runs before addGuide in the same runnable, so the connection field is set when
        // addGuide is called.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bindAddGuideService(openGuideAfterUpdate);
                mAddGuideServiceConnection.addGuide(guide, mode);
                mode.ordinal();
            }
        });
    }

    /**
     * Requests a purchase-type coupon for mItemToPurchase's location. On an OK response it calls
     * the handler directly, not through its queue, with what 34 and the coupon model. Start,
     * cancel and error results are ignored, and nothing is sent when no item is set.
     */
    private void createCouponForGuide(final DownloadProgressHandler progressHandler) {
        if (mItemToPurchase != null) {
            CreateCouponRequest createCouponRequest = new CreateCouponRequest(getApplicationContext(),
                                                                              getLanguage(),
                                                                              ((Guide)mItemToPurchase).getLocationId(),
                                                                              CreateCouponRequest.AcquisitionType.PURCHASE);

            getAsync(createCouponRequest, new ConnectionListener<CreateCouponResponse>() {
                @Override
                public void onStart(Request<CreateCouponResponse> request) {

                }

                @Override
                public void onCancel(Request<CreateCouponResponse> request) {

                }

                @Override
                public void onError(Request<CreateCouponResponse> request, Exception exception) {

                }

                @Override
                public void onFinish(Request<CreateCouponResponse> request, CreateCouponResponse response) {
                    if (response.isApiStatusOK()) {
                        Message msg = new Message();
                        msg.obj = response.getModel();
                        msg.what = 34;
                        progressHandler.handleMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Builds a new handler, connection and binder only when one of them is missing. The
     * preferences are written only then, so openGuideAfterUpdate affects just the first request
     * after each bind.
     */
    private void bindAddGuideService(boolean openGuideAfterUpdate) {

        if (mAddGuideServiceBinder == null || mAddGuideServiceConnection == null) {
            DownloadProgressHandler progressHandler = new DownloadProgressHandler(this);
            UserSharedPreferences sp = DataController.getInstance().getUserSharedPreferences();
            sp.setOpenGuideAfterDownload(openGuideAfterUpdate);
            // Resets the finished flag before binding, so a finished state from an earlier
            // download is not reused.
            sp.setGuideDownloadFinished(false);
            mAddGuideServiceConnection = new DownloadServiceConnection(progressHandler);
            mAddGuideServiceBinder = new ServiceBindHelper<DownloadService, DownloadService.LocalBinder>(DownloadService.class,
                    getActivity(), mAddGuideServiceConnection);
            mAddGuideServiceBinder.doBindService();
        }
    }

    /**
     * Handles the confirm dialog: MINI guides get a plain download request, and all other types go
     * through executeConfirmedPremiumBasicGuideDownload.
     */
    private class ConfirmDownloadListener implements DialogInterface.OnClickListener {

        private boolean mRedeemCoupon = false;

        public ConfirmDownloadListener(boolean redeemCoupon) {
            super();
            mRedeemCoupon = redeemCoupon;
        }

        @Override
        public void onClick(DialogInterface dlg, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    if( ( (Guide)mItemToPurchase ).getProductType() == GuideProductType.MINI) {
                        downloadBasicGuide((Guide)mItemToPurchase);
                    }
                    else {
                        executeConfirmedPremiumBasicGuideDownload();
                    }
                }
                catch (Exception e) {
                    TwLog.e(getClass(), "guide purchase failed", e);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // no need to do anything
                break;
            }
        }

    }

    /**
     * Updates local in-app product info
     *
     * Caution - initializes mBillingProvider if necessary
     */
    public void updateInAppPurchaseInformation(List<String> SKUList) {
        // Uses the pending item as the fallback that lets an empty SKU list still be requested.
        updateInAppPurchaseInformation(SKUList, mItemToPurchase);
    }

    /**
     * Updates local in-app product info
     *
     * Caution - initializes mBillingProvider if necessary
     */
    public void updateInAppPurchaseInformation(List<String> SKUList, PurchasableItem pItem) {
        // A null list, or an empty list with no item, reports an empty result at once, which
        // onInAppInformationRetrieved ignores. An empty list with a non-null item still goes to
        // the provider.
        if (SKUList == null || (SKUList.isEmpty() && pItem == null)) {
            TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            return;
        }
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }
        if (mBillingProvider != null) {
            mBillingProvider.init(getActivity(), this);
            TwLog.i(getClass(), "Requesting IAP info for SKUs:\n"+StringUtils.join(SKUList, '\n'));
            mBillingProvider.retrieveInAppPurchaseDetails(SKUList);
        }
        else {
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }

    }

    /**
     * Asks the provider for owned items, with the same lazy setup and the same empty-result
     * fallback as the SKU request.
     */
    public void retrievePurchasedItems() {
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }
        if (mBillingProvider != null) {
            mBillingProvider.init(getActivity(), this);
            mBillingProvider.retrievePurchasedItems();
        } else {
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList) {
        // Entries are logged before the attachment check, so results arriving after detach still
        // show up in the log.
        if (inAppInfoList != null) {
            TwLog.i(getClass(), "Received IAP info:\n"+StringUtils.join(inAppInfoList, '\n'));
        }
        if (!isAdded() || inAppInfoList == null || inAppInfoList.isEmpty()) {
            return;
        }
        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        String knownCurrency = prefs.getPreferredCurrencyCode();

        // Only the first entry with a valid ISO 4217 code counts. If the first code is empty and
        // the second is "EUR" while "USD" is preferred, "EUR" is stored as the billing currency,
        // the deals refresh runs, and the loop stops.
        for (InAppPurchaseInformation inAppPurchaseInformation : inAppInfoList) {
            String currencyStr = inAppPurchaseInformation.getCurrencyCode();
            if (!TextUtils.isEmpty(currencyStr)) {
                try {
                    Currency curr = Currency.getInstance(currencyStr);
                    currencyStr = curr.getCurrencyCode();
                    if (!currencyStr.equals(knownCurrency)) {
                        prefs.setUserBillingCurrencyCode(currencyStr);
                        refreshPackageDealsWithPriceIfNeeded();
                    }
                    return;
                }
                catch (IllegalArgumentException ex) {
                    // Invalid codes are skipped and the next entry is tried.
                    TwLog.w(getClass(), "currency code for purchase is not ISO 4217 compliant: " + currencyStr);
                }
            }
        }
    }

    /**
     * Refreshes package deals only when in-app purchases are supported, the special-offers page is
     * among the start pages, and no cached package yet has a currency.
     */
    private void refreshPackageDealsWithPriceIfNeeded() {
        Resources res = getResources();
        if (!res.getBoolean(R.bool.in_app_purchases_supported)) {
            return;
        }
        boolean packageDealsVisible = false;
        for (String startNavType : res.getStringArray(R.array.start_screen_pages)) {
            if (MainActivity.StartScreenPage.SPECIAL_OFFERS.name().equals(startNavType)) {
                packageDealsVisible = true;
                break;
            }
        }
        if (!packageDealsVisible) {
            return;
        }
        Language language = getLanguage();
        GuideManager gm = GuideManager.getInstance();
        List<PackageDeal> packageList = gm.getCachedServerListedPackages(language);
        boolean pricesAvailable = false;
        // One package with a currency is enough to skip the refresh, while an empty cache counts
        // as having no prices and triggers an asynchronous reload for the signed-in user.
        for (PackageDeal pkg : packageList) {
            if (!TextUtils.isEmpty(pkg.getCurrency())) {
                pricesAvailable = true;
            }
        }

        if (!pricesAvailable) {
            gm.refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), language);
        }
    }
}
