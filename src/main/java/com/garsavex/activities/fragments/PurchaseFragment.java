/*
 * Drives a purchase screen. It reads the item to buy, checks coupon codes with a server in the
 * background, and turns each positive answer into either a cheaper discounted item or an offer to
 * get the product for free. Coupon state is kept per in-app product id in concurrent maps. Request
 * callbacks write these maps and UI code reads them. onResume starts a HAS_VALID check built by
 * the subclass. The coupon dialog and arriving billing info can start more checks, and
 * CouponRequestListener records each result and posts view updates. Every onStart also runs a
 * pending-restore check in an AsyncTask, which onStop cancels if unfinished.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.purchase.UniversalPurchaseFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.notification.EventBasedDiscountHandler;
import com.garsavex.notification.NoGuideReminderHandler;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PurchaseFragment extends AbstractGuideBillingFragment {

    /**
     * Preference key for a deeplink coupon that applies to any guide. Per-guide codes are stored
     * under the guide id as a string, so both kinds can exist side by side.
     */
    private static final String KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL = "UNIVERSAL";
    /**
     * Number of automatic retries for a failed HAS_VALID request that carries a code. With 1, the
     * first error schedules one retry and the second error shows the network error dialog.
     */
    private static final int HAS_VALID_MAX_RETRY_COUNT = 1;

    /**
     * Latest pending-restore task. It is kept so a new start or onStop can cancel it while it is
     * unfinished.
     */
    private CheckForPendingRestore mCheckForPendingRestore;
    private View mFooter;
    /**
     * Recreated at zero on every onResume that has a connection, so the retry budget counts per
     * resume. Every CouponRequestListener shares it.
     */
    private AtomicInteger mHasValidRetryCount;
    private PurchaseSource mPurchaseSource;
    /**
     * Set from a CheckForPendingRestore result. It is cleared on a successful purchase, on an
     * already-purchased item and in onDestroy.
     */
    private PendingRestore mPendingRestore;

    /**
     * HAS_VALID requests in flight, mapped to their futures. The listener removes its entry on
     * finish, error or cancel, and onDestroyView cancels and removes whatever is left.
     */
    private ConcurrentHashMap<Request<CouponResponse>, Future<?>> mHasValidFutures;
    /**
     * Latest positive HAS_VALID response per in-app product id. Only the branch that does not
     * apply a discount fills it.
     */
    private ConcurrentHashMap<String, CouponResponse> mValidCouponResponses;

    /**
     * Codes that produced a positive response on the non-discount path, keyed by product id. They
     * block repeated pre-applied checks for the same product.
     */
    private ConcurrentHashMap<String, String> mCouponCodes;

    /**
     * Codes that led to a discount, keyed by the original product id. A null code is never stored
     * here.
     */
    private ConcurrentHashMap<String, String> mDiscountCouponCodes;
    /**
     * Coupon ids from positive non-discount responses. A missing id reads as 0 through
     * getCouponId.
     */
    private ConcurrentHashMap<String, Integer> mCouponIds;

    /**
     * Discount coupon ids per original product id. isDiscounted treats a stored 0 the same as no
     * entry.
     */
    private ConcurrentHashMap<String, Integer> mDiscountCouponIds;
    /**
     * Discounted clones of items, keyed by the original item's product id rather than by the
     * discount product id.
     */
    private ConcurrentHashMap<String, PurchasableItem> mDiscountedPurchasableItems;

    /**
     * Pre-applied coupon code per product id, paired with the item it belongs to. It comes from
     * the arguments or saved state and from user preferences, and it is saved again in
     * onSaveInstanceState.
     */
    private ConcurrentHashMap<String, Pair<String, PurchasableItem>> mPreAppliedCouponCodes;
    private ImageView mCoverImage;
    /**
     * Item the screen was opened for. It can differ from the item being bought and falls back to
     * it when no separate main item was given.
     */
    private PurchasableItem mMainPurchasableItem;

    /**
     * Called on an AsyncTask worker thread from CheckForPendingRestore, so it must not touch
     * views. Returning null means no restore is pending.
     */
    protected abstract PendingRestore checkForPendingRestore();

    /**
     * Called on the main thread from onPostExecute, after the same object has been stored through
     * setPendingRestore.
     */
    protected abstract void handlePendingRestore(PendingRestore pendingRestore);

    /**
     * May return null, and then no check is made on resume. A non-null request must have type
     * HAS_VALID, or createHasValidRequest throws.
     */
    protected abstract CouponRequest onCreateHasValidRequest();

    public abstract CouponRequest getCouponRedemptionRequest(String couponCode);

    /**
     * Runs once the user confirms a free coupon, or at once when the server sent no message.
     * mIsCouponRedeem is set to true just before each call.
     */
    protected abstract void retrieveProductForFree(String couponCode, int couponId, String inAppProductId);

    /**
     * May return null. getCoverImageUrl turns null into an empty string, and an empty URL means no
     * cover is loaded.
     */
    protected abstract String onGetCoverImageUrl(Context context);

    protected abstract InAppPurchaseInformation getInAppPurchaseInfo();

    /**
     * Called on the main thread whenever coupon state changes, and only while the view still
     * exists.
     */
    protected abstract void updateViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The maps must exist before parseArguments runs, because setting up the item goes through
        // getPurchasableItem, which reads mDiscountedPurchasableItems. parseArguments then
        // replaces mPreAppliedCouponCodes.
        mHasValidFutures = new ConcurrentHashMap<>();
        mValidCouponResponses = new ConcurrentHashMap<>();
        mCouponCodes = new ConcurrentHashMap<>();
        mDiscountCouponCodes = new ConcurrentHashMap<>();
        mCouponIds = new ConcurrentHashMap<>();
        mDiscountCouponIds = new ConcurrentHashMap<>();
        mDiscountedPurchasableItems = new ConcurrentHashMap<>();
        mPreAppliedCouponCodes = new ConcurrentHashMap<>();

        parseArguments(savedInstanceState);

        // A coupon stored in preferences for the main item is added here. That call also asks
        // billing for the product's info, and the HAS_VALID check for the code is sent later from
        // onInAppInformationRetrieved.
        PurchasableItem mainPurchasableItem = getMainPurchasableItem();
        if (mainPurchasableItem != null) {
            checkForPreAppliedCoupons(mainPurchasableItem);
        } else {
            throw new IllegalArgumentException(
                    "You must set the purchasable item for which the download screen is being opened!");
        }
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes priority over the arguments. A recreated fragment therefore gets back
        // the discounted item and the pre-applied codes written in onSaveInstanceState.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        // After recreation this can be a discounted clone, because onSaveInstanceState stores
        // getPurchasableItem() under this key.
        PurchasableItem purchasableItem =
                (PurchasableItem) args.getSerializable("KEY_PURCHASABLE_ITEM");
        setPurchasableItem(purchasableItem);

        mMainPurchasableItem =
                (PurchasableItem) args.getSerializable("KEY_MAIN_PURCHASABLE_ITEM");

        // When no separate main item was passed, the main item is the current purchasable item.
        mMainPurchasableItem = mMainPurchasableItem == null ? getPurchasableItem() : mMainPurchasableItem;

        HashMap<String, Pair<String, PurchasableItem>> preAppliedCouponCodes =
                (HashMap<String, Pair<String, PurchasableItem>>) args.getSerializable("KEY_PRE_APPLIED_COUPON_CODE");

        // Copied into a ConcurrentHashMap because listener callbacks read it. A missing entry
        // gives an empty map, never null.
        mPreAppliedCouponCodes = preAppliedCouponCodes != null ? new ConcurrentHashMap<>(preAppliedCouponCodes)
                : new ConcurrentHashMap<>();

        // The purchase source is always read from the arguments, even when the other values come
        // from saved state.
        mPurchaseSource = (PurchaseSource) getArguments().getSerializable("KEY_PURCHASE_SOURCE");
    }

    /**
     * Looks up a coupon code that user preferences hold for the item's product id. If one is
     * found, it records the code with the item and requests billing info for that single product,
     * which later triggers the background HAS_VALID check. Returns true only when a code was
     * found. A null item returns false.
     */
    protected boolean checkForPreAppliedCoupons(PurchasableItem purchasableItem) {
        boolean hasPreAppliedCoupon = false;

        if (purchasableItem != null) {
            String couponCode = DataController.getInstance()
                                               .getUserSharedPreferences()
                                               .getPreAppliedCouponCode(purchasableItem.getInAppProductId());
            if (couponCode != null) {
                mPreAppliedCouponCodes.put(purchasableItem.getInAppProductId(), Pair.of(couponCode, purchasableItem));
                updateInAppPurchaseInformation(
                        new ArrayList<>(Collections.singletonList(purchasableItem.getInAppProductId())));
                hasPreAppliedCoupon = true;
            }
        }

        return hasPreAppliedCoupon;
    }

    /**
     * Returns the discounted clone stored under the original product id, or the original item when
     * no discount has been applied. mItemToPurchase must be non-null here.
     */
    protected PurchasableItem getPurchasableItem() {
        PurchasableItem purchasableItem = mDiscountedPurchasableItems.get(mItemToPurchase.getInAppProductId());
        if (purchasableItem == null) {
            purchasableItem = mItemToPurchase;
        }
        return purchasableItem;
    }

    protected PurchasableItem getMainPurchasableItem() {
        return mMainPurchasableItem;
    }

    protected PurchaseSource getPurchaseSource() {
        return mPurchaseSource;
    }

    /**
     * Same lookup keyed by the original item. It returns null until applyDiscount has stored a
     * clone.
     */
    protected PurchasableItem getDiscountedPurchasableItem() {
        return mDiscountedPurchasableItems.get(getOriginalPurchasableItem().getInAppProductId());
    }

    protected PurchasableItem getDiscountedPurchasableItem(String inAppProductId) {
        return mDiscountedPurchasableItems.get(inAppProductId);
    }

    protected abstract PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem purchasableItem, String discountProductId);

    protected PurchasableItem getOriginalPurchasableItem() {
        return mItemToPurchase;
    }

    /**
     * Synchronized on the fragment together with setPurchasableItem and getValidCouponResponse.
     * The key is the original product id, so lookups through getOriginalPurchasableItem find the
     * clone.
     */
    protected synchronized void setDiscountedPurchasableItem(PurchasableItem originalPurchasableItem, PurchasableItem discountedPurchasableItem) {
        mDiscountedPurchasableItems.put(originalPurchasableItem.getInAppProductId(), discountedPurchasableItem);
    }

    protected abstract String getFreePurchaseConfirmationButtonText();

    protected abstract ScreenView getScreenView();

    @Override
    public void onDestroy() {
        // Dropped before the superclass teardown, so isPendingPaidRestore reports false from here
        // on.
        mPendingRestore = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before an item is set. When a discount exists, the clone is saved in
        // place of the original under KEY_PURCHASABLE_ITEM.
        if (mItemToPurchase != null) {
            outState.putSerializable("KEY_PURCHASABLE_ITEM", getPurchasableItem());
            outState.putSerializable("KEY_MAIN_PURCHASABLE_ITEM", getMainPurchasableItem());
            outState.putSerializable("KEY_PRE_APPLIED_COUPON_CODE", new HashMap<>(mPreAppliedCouponCodes));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The footer is optional. When it exists, both of its buttons are routed to onClick.
        mFooter = findViewById(R.id.PurchaseFragment_Footer);
        if (mFooter != null) {
            mFooter.findViewById(R.id.PurchaseFragment_Button_EnterCoupon)
                   .setOnClickListener(this);
            mFooter.findViewById(R.id.PurchaseFragment_Button_RestorePurchase)
                   .setOnClickListener(this);
        }

        // By default the cover view is looked up in the activity's view tree, not in this
        // fragment's content view.
        mCoverImage = findCoverImage();

        // getCoverImageUrl throws when no item is set. It returns an empty string for no URL, and
        // the empty string skips loading.
        final String coverImageUrl = getCoverImageUrl(getActivity());
        if (mCoverImage != null) {
            if (!TextUtils.isEmpty(coverImageUrl)) {
                loadCoverImage(coverImageUrl);
            }
        }

        return mContentView;
    }

    protected ImageView findCoverImage() {
        return (ImageView) getActivity()
                .findViewById(R.id.PurchaseFragment_Cover);
    }

    /**
     * Builds the Glide request with the application context, so the load follows the application
     * lifecycle rather than this fragment's.
     */
    private void loadCoverImage(final String imageUrl) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext())
                .load(imageUrl);

        RequestOptions requestOptions = new RequestOptions();

        BitmapTransformation transformation = getCoverImageTransformation();
        // The disk cache strategy is chosen per URL and is applied in both branches. The
        // transformation is added only when a subclass supplies one.
        DiskCacheStrategy diskCacheStrategy = PhotoManager.getDiskCacheStrategy(imageUrl);
        if (transformation != null) {
            requestOptions.transform(transformation)
                          .diskCacheStrategy(diskCacheStrategy);
        } else {
            requestOptions.diskCacheStrategy(diskCacheStrategy);
        }

        requestBuilder.listener(
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure in its default way.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Once the image is ready, the view's background is removed after 2000 ms.
                        // This delay is longer than the 300 ms cross-fade set below. Returning
                        // false still lets Glide set the image.
                        ViewHelper.removeViewBackgroundWithDelay(mCoverImage, 2000);
                        return false;
                    }
                }).apply(requestOptions)
                      .transition(DrawableTransitionOptions.withCrossFade(300))
                      .into(mCoverImage);
    }

    /**
     * No transformation by default. Subclasses override this to reshape the cover.
     */
    protected BitmapTransformation getCoverImageTransformation() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Both footer actions are skipped when there is no connection. The offline message string
        // is passed to the connection check.
        if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
            return;
        }
        switch (v.getId()) {
            case R.id.PurchaseFragment_Button_EnterCoupon:
                AnalyticsManager.getInstance().logCouponClicked(getPurchasableItem());
                // Opens the coupon prompt, which sends a user-initiated check against the main
                // item.
                enterCouponCodeDialog();
                break;

            case R.id.PurchaseFragment_Button_RestorePurchase:
                AnalyticsManager.getInstance().logRestorePurchaseClicked(getPurchasableItem());
                // The restore screen is started with true as its first argument and the
                // application context.
                startActivity(RestorePurchasesActivity.newIntent(true, getApplicationContext()));
                break;
            default:
                break;
        }
    }

    /**
     * INVISIBLE keeps the footer's layout space. The single-button helpers below use GONE, which
     * frees it.
     */
    protected void showFooter(boolean visible) {
        if (mFooter != null) {
            mFooter.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume with a connection resets the retry counter. If the subclass supplies a
        // request, it checks that request's own code against the original item as a background
        // check, not a user one. No offline message is given here.
        if (isInternetConnectionAvailable(null)) {
            mHasValidRetryCount = new AtomicInteger();
            CouponRequest hasValidRequest = createHasValidRequest();
            if (hasValidRequest != null) {
                addHasValidFuture(hasValidRequest,
                                  getAsyncWithFuture(hasValidRequest,
                                                     new CouponRequestListener(hasValidRequest.getCode(),
                                                                               getOriginalPurchasableItem(),
                                                                               false)));
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a fresh restore check on every start. Any earlier unfinished one is cancelled
        // first.
        checkForPendingRestoreAsync();
    }

    @Override
    public void onStop() {
        // Cancels an unfinished check so that its result is not applied after the fragment has
        // stopped. A cancelled AsyncTask does not call onPostExecute.
        if (mCheckForPendingRestore != null) {
            if (mCheckForPendingRestore.getStatus() != AsyncTask.Status.FINISHED) {
                mCheckForPendingRestore.cancel(true);
            }
        }
        super.onStop();
    }

    protected void checkForPendingRestoreAsync() {
        if (mCheckForPendingRestore != null) {
            if (mCheckForPendingRestore.getStatus() != AsyncTask.Status.FINISHED) {
                mCheckForPendingRestore.cancel(true);
            }
        }
        mCheckForPendingRestore = new CheckForPendingRestore();
        // Uses the thread-pool executor so the check runs alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        mCheckForPendingRestore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes a null request through, so the caller can skip the check. Any other request type is
     * rejected with an exception.
     */
    private CouponRequest createHasValidRequest() {
        CouponRequest hasValidRequest = onCreateHasValidRequest();
        if (hasValidRequest == null) {
            return null;
        } else if (hasValidRequest.getType() != CouponRequest.CouponRequestType.HAS_VALID) {
            throw new IllegalStateException(
                    "onCreateHasValidRequest must return a request of type"
                            + " CouponRequestType.HAS_VALID");
        }

        return hasValidRequest;
    }

    public synchronized void setPurchasableItem(PurchasableItem purchasableItem) {
        mItemToPurchase = purchasableItem;
    }

    /**
     * Returns null when no positive non-discount response has been stored for the product.
     */
    public synchronized CouponResponse getValidCouponResponse(String inAppProductId) {
        return mValidCouponResponses.get(inAppProductId);
    }

    @Override
    public void refreshAfterPurchase(Bundle extras) {
    }

    /**
     * Requires an item to be set. A null URL from the subclass becomes an empty string, so callers
     * only need to test for emptiness.
     */
    public String getCoverImageUrl(Context context) {
        if (getPurchasableItem() == null) {
            throw new IllegalStateException("Cannot load cover image, the PurchasableItem has not "
                    + "yet been set!");
        }

        String url = onGetCoverImageUrl(context);
        if (url == null) {
            url = "";
        }

        return url;
    }

    /**
     * An empty or null price means it is still loading: the progress view shows and the button
     * text is cleared. Otherwise the price replaces the progress view. Nothing happens once the
     * view is destroyed.
     */
    protected void decoratePriceButton(String price, Button priceView, View progressBarView) {
        if (!isViewDestroyed()) {
            if (TextUtils.isEmpty(price)) {
                progressBarView.setVisibility(View.VISIBLE);
                priceView.setText("");
            } else {
                progressBarView.setVisibility(View.INVISIBLE);
                priceView.setText(price);
            }
        }
    }


    protected abstract Button getPurchaseButton();

    /**
     * Only fills a discount view that is still empty, so a struck-through price already set by
     * decorateDiscountView stays in place. It shows the current item's discount text, or hides the
     * view when that text is empty.
     */
    protected void decorateDiscountText(TextView discountTextView) {
        if (!isViewDestroyed()) {
            if (TextUtils.isEmpty(discountTextView.getText())) {
                if (!TextUtils.isEmpty(getPurchasableItem().getDiscountText())) {
                    discountTextView.setText(getPurchasableItem().getDiscountText());
                    discountTextView.setVisibility(View.VISIBLE);
                } else {
                    discountTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns null when there is no footer, which includes any time after onDestroyView.
     */
    protected final View getCouponButton() {
        return mFooter != null ? mFooter.findViewById(R.id.PurchaseFragment_Button_EnterCoupon) : null;
    }

    protected final View getRestorePurchaseButton() {
        return mFooter != null ? mFooter.findViewById(R.id.PurchaseFragment_Button_RestorePurchase) : null;
    }

    protected void showCouponButton(boolean visible) {
        View couponButton = getCouponButton();
        if (couponButton != null) {
            couponButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void showRestorePurchaseButton(boolean visible) {
        View restorePurchaseButton = getRestorePurchaseButton();
        if (restorePurchaseButton != null) {
            restorePurchaseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * A product counts as discounted only when applyDiscount stored a non-zero discount coupon id
     * for it.
     */
    protected boolean isDiscounted(String inAppProductId) {
        return getDiscountedCouponId(inAppProductId) != 0;
    }

    protected abstract TextView getDiscountTextView();

    /**
     * Picks the concrete screen. A guide gets the up-sell container when a partner id is set, or
     * when the app is single-guide and either is not the miniapp build or shows a different guide.
     * Example: a single-guide miniapp whose guide id equals this guide's location id, with an
     * empty partner id, gets the universal screen. Package deals always get the universal screen,
     * and any other type throws. Only the item is set on the new fragment.
     */
    public static PurchaseFragment newInstance(PurchasableItem purchasableItem, Context context) {
        PurchaseFragment purchaseFragment;

        if (purchasableItem instanceof Guide) {
            Guide guide = (Guide) purchasableItem;
            if ((SingleGuideAppUtils.isSingleGuideApp(context) &&
                    (!context.getResources().getBoolean(R.bool.is_garsavex_miniapp) ||
                    SingleGuideAppUtils.getSingleGuideId(context) != guide.getLocationId())) ||
                    !ApiManager.getInstance().getApiUpSellPartnerId().isEmpty()) {
                purchaseFragment = new SingleGuideAppContainerUpSellFragment();
            } else {
                purchaseFragment = new UniversalPurchaseFragment();
            }
        } else if (purchasableItem instanceof PackageDeal) {
            purchaseFragment = new UniversalPurchaseFragment();
        } else {
            throw new IllegalArgumentException(
                    "Unknown purchasable ite m: " + purchasableItem + "\nCould not instantiate PurchaseFragment for this item!");
        }

        // set the purchasable item
        purchaseFragment.setPurchasableItem(purchasableItem);

        return purchaseFragment;
    }

    /**
     * Locks the orientation, then shows a prompt with a text field. OK hides the keyboard, shows a
     * waiting dialog and sends a user-initiated HAS_VALID check of the typed code against the main
     * item. The listener dismisses the waiting dialog.
     */
    protected final void enterCouponCodeDialog() {
        ActivityHelper.lockOrientation(getActivity());
        // setup the UI elements
        final View mEditTextView = inflate(getLayoutInflater(), R.layout.dialog_edit_text, null);
        final EditText input = (EditText) mEditTextView.findViewById(R.id.Dialog_EditText);
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                           InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        input.setContentDescription("dialog_edit_text");

        // show the coupon dialog
        CustomViewDialogFragment couponInputDialog =
                getDialogManager().showPromptUser(getString(R.string.billing_coupon_dialog),
                                                  null,
                                                  mEditTextView,
                                                  getString(R.string.dialog_ok),
                                                  getString(R.string.CANCEL),
                                                  null);

        couponInputDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                hideSoftTouchKeyboard(input);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showWaitingDialog();
                    sendHasValidCouponRequest(getMainPurchasableItem(), input.getText().toString(), true);
                }
            }
        });

        // Asks for the soft keyboard to be visible as soon as the prompt opens.
        couponInputDialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Hook deciding whether a background check (not typed by the user) may show the server's
     * coupon message. The default always allows it.
     */
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem purchasableItem, int couponId, String couponCode) {
        return true;
    }

    @Override
    protected String getValidCouponCode(String inAppProductId) {
        CouponResponse couponResponse = mValidCouponResponses.get(inAppProductId);
        return couponResponse != null && !TextUtils.isEmpty(couponResponse.getCode()) ?
                couponResponse.getCode() : null;
    }

    /**
     * With a server message, it asks a question and retrieves the product only on a positive
     * answer. Nothing happens if another dialog is already showing, or if this is a background
     * check and the hook declines. Without a message, the product is retrieved at once.
     */
    private void retrieveProductForFree(final PurchasableItem purchasableItem, String userMessage, final String code, final int couponId, final boolean isUserInteraction) {
        if (!StringUtils.isEmptyString(userMessage)) {
            if (getDialogManager().isShowingDialog()) {
                return;
            }

            if (isUserInteraction ||
                    shouldShowNonInteractionCouponValidMessage(purchasableItem, couponId, code)) {
                final AlertDialogFragment couponDialog = getDialogManager()
                        .showQuestion(getString(R.string.dialog_info_title),
                                      userMessage,
                                      getFreePurchaseConfirmationButtonText(),
                                      getString(R.string.service_download_dialog_no));

                couponDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mIsCouponRedeem = true;
                            retrieveProductForFree(code, couponId, purchasableItem.getInAppProductId());
                        }
                    }
                });
            }
        } else {
            mIsCouponRedeem = true;
            retrieveProductForFree(code, couponId, purchasableItem.getInAppProductId());
        }
    }

    @Override
    protected void sendHasValidCouponRequest(PurchasableItem purchasableItem, String couponCode, boolean isUserInteraction) {
        int guideId = 0;
        String packageProductId = null;
        if (purchasableItem instanceof Guide) {
            guideId = ((Guide) purchasableItem).getLocationId();
        } else if (purchasableItem instanceof PackageDeal) {
            packageProductId = purchasableItem.getInAppProductId();
        }
        CouponRequest couponRequest = new CouponRequest(getApplicationContext(),
                                                        getLanguage(),
                                                        CouponRequest.CouponRequestType.HAS_VALID,
                                                        guideId,
                                                        packageProductId,
                                                        couponCode);

        addHasValidFuture(couponRequest,
                          getAsyncWithFuture(couponRequest,
                                             new CouponRequestListener(couponCode, purchasableItem, isUserInteraction)));
    }

    /**
     * Synchronized on the fragment. The listener removes the entry itself when its callback
     * arrives.
     */
    private synchronized void addHasValidFuture(CouponRequest couponRequest, Future<?> future) {
        mHasValidFutures.put(couponRequest, future);
    }

    /**
     * Sends the subclass's redemption request and does not wait for it. Only a response with an OK
     * status is acted on: the redemption is logged, and the signed-in user's content is synced
     * down in the response's language. Exceptions from building or sending are logged.
     */
    protected void redeemCoupon(final String couponCode) {
        try {
            CouponRequest couponRedemptionRequest = getCouponRedemptionRequest(couponCode);
            getAsync(couponRedemptionRequest, new ConnectionListener<CouponResponse>() {
                @Override
                public void onStart(Request<CouponResponse> request) {
                }

                @Override
                public void onCancel(Request<CouponResponse> request) {

                }

                @Override
                public void onError(Request<CouponResponse> request, Exception exception) {
                }

                @Override
                public void onFinish(Request<CouponResponse> request, CouponResponse response) {
                    if (response != null && response.isApiStatusOK()) {
                        AnalyticsManager.getInstance().logCouponRedeem(response.getContext(),
                                                                       getPurchasableItem(),
                                                                       couponCode,
                                                                       response.getCampaignParameters());
                        // get freshest content from the cloud for the current user
                        GuideManager.getInstance().syncDownAsync(UserAccountManager.getInstance().getSignedInUserId(),
                                                                 true, response.getLanguage());
                    }
                }
            });
        } catch (Exception e) {
            TwLog.e(this.getClass(), "coupon redemption failed", e);
        }
    }

    /**
     * Stores the discount id in every case and the code only when it is non-null, both under the
     * original product id. It then stores the clone that the subclass built for the discount
     * product. The view check repeats inside the runnable because the view can be destroyed before
     * the posted work runs.
     */
    private void applyDiscount(final PurchasableItem purchasableItem, String couponCode, String discountProductId, int discountCouponId) {
        mDiscountCouponIds.put(purchasableItem.getInAppProductId(), discountCouponId);
        if (couponCode != null) {
            mDiscountCouponCodes.put(purchasableItem.getInAppProductId(), couponCode);
        }
        PurchasableItem discountedPurchasableItem = getDiscountedPurchasableItemClone(purchasableItem, discountProductId);
        setDiscountedPurchasableItem(purchasableItem, discountedPurchasableItem);

        if (!isViewDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        updateViews();
                        decorateDiscountViews(Collections.singletonList(purchasableItem));
                    }
                }
            });
        }
    }

    @SuppressLint("SetTextI18n")
    protected final void decorateDiscountViews(List<PurchasableItem> purchasableItems) {
        for (PurchasableItem purchasableItem : purchasableItems) {
            if (purchasableItem != null) {
                PurchasableItem discountedPurchasableItem = getDiscountedPurchasableItem(purchasableItem.getInAppProductId());
                decorateDiscountView(purchasableItem, discountedPurchasableItem);
            }
        }
    }

    /**
     * Acts only when the coupon button, discount view and purchase button all exist. It hides the
     * coupon button and uses the accent button background while a discount id is stored. A
     * struck-through original price appears only when both prices are non-empty and differ, for
     * example original "4.99" and discounted "2.99" give "  4.99  ".
     */
    protected void decorateDiscountView(PurchasableItem purchasableItem, PurchasableItem discountedPurchasableItem) {
        Button purchaseButton = getPurchaseButton();
        TextView discountTextView = getDiscountTextView();
        View couponView = getCouponButton();

        if (couponView != null && discountTextView != null && purchaseButton != null) {
            couponView.setVisibility(View.INVISIBLE);
            purchaseButton.setBackgroundResource(isDiscounted(purchasableItem.getInAppProductId()) ? R.drawable.selector_button_raised_dark_accent_secondary :
                    R.drawable.selector_button_raised_dark);

            final String originalFormattedPrice = purchasableItem.getFormattedPrice();
            final String discountedFormattedPrice =
                    discountedPurchasableItem != null ? discountedPurchasableItem.getFormattedPrice() : "";

            if (!TextUtils.isEmpty(originalFormattedPrice) &&
                    !TextUtils.isEmpty(discountedFormattedPrice) &&
                    !originalFormattedPrice.equals(discountedFormattedPrice)) {
                discountTextView.setBackgroundResource(R.drawable.bg_toast_white);
                discountTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG
                                                       | Paint.STRIKE_THRU_TEXT_FLAG);
                discountTextView.setTextColor(ContextCompat.getColor(getActivity(),
                                                                     R.color.color_accent_secondary));
                discountTextView.setText("  " + originalFormattedPrice + "  ");
                discountTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformationList) {
        super.onInAppInformationRetrieved(inAppPurchaseInformationList);

        if (inAppPurchaseInformationList != null && !inAppPurchaseInformationList.isEmpty()) {
            for (InAppPurchaseInformation inAppPurchaseInformation : inAppPurchaseInformationList) {
                String inAppProductId = inAppPurchaseInformation.getInAppProductId();
                Pair<String, PurchasableItem> couponItemPair = mPreAppliedCouponCodes.get(inAppProductId);
                String preAppliedCouponCode = couponItemPair != null ? couponItemPair.first : null;

                if (preAppliedCouponCode != null &&
                        (getCouponCode(inAppProductId) == null) &&
                        (getDiscountedCouponCode(inAppProductId) == null)) {
                    sendHasValidCouponRequest(couponItemPair.second, preAppliedCouponCode, false);
                }
            }
        }
    }

    /**
     * True while any HAS_VALID future is still tracked, including after a retry has been
     * scheduled.
     */
    protected final boolean isHasValidRequestInProgress() {
        return !mHasValidFutures.isEmpty();
    }

    /**
     * Returns 0 when no coupon id has been stored for the product.
     */
    protected final int getCouponId(String inAppProductId) {
        Integer couponId = mCouponIds.get(inAppProductId);
        return couponId != null ? couponId : 0;
    }

    protected final int getDiscountedCouponId(String inAppProductId) {
        Integer discountCouponId = mDiscountCouponIds.get(inAppProductId);
        return discountCouponId != null ? discountCouponId : 0;
    }

    protected final String getCouponCode(String inAppProductId) {
        return mCouponCodes.get(inAppProductId);
    }

    protected final String getDiscountedCouponCode(String inAppProductId) {
        return mDiscountCouponCodes.get(inAppProductId);
    }

    /**
     * Searches the pre-applied codes of every product. Each stored pair must hold a non-null code,
     * because equals is called on it.
     */
    protected final boolean isPreAppliedCouponCode(String couponCode) {
        for (Pair<String, PurchasableItem> couponCodePurchasableItemPair :
                mPreAppliedCouponCodes.values()) {
            if (couponCodePurchasableItemPair.first.equals(couponCode)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onItemAlreadyPurchased() {
        String inAppProductId = null;
        PurchasableItem purchasableItem = getPurchasableItem();
        if (purchasableItem != null) {
            inAppProductId = purchasableItem.getInAppProductId();
        }
        if (TextUtils.isEmpty(inAppProductId)) {
            cleanup();
            TwLog.e(this.getClass(), "not guide selected (already bought) for upgrading");
        } else {
            clearPendingRestore();
            handlePurchasedItemType(purchasableItem, true);
        }
    }

    @Override
    public void onSuccessfulPurchase(String inAppProductId, String orderId, String purchaseToken) {
        PurchasableItem purchasableItem = getPurchasableItem();

        new EventBasedDiscountHandler().onItemPurchased(purchasableItem, getApplicationContext());

        new NoGuideReminderHandler().onItemPurchased(purchasableItem, getApplicationContext());

        clearPendingRestore();

        InAppPurchaseInformation inAppPurchaseInformation = getInAppPurchaseInfo();
        // When the subclass has no purchase info, a bare one is created for the current product id
        // so the order data below can still be set.
        if (inAppPurchaseInformation == null) {
            inAppPurchaseInformation =
                    new InAppPurchaseInformation(getPurchasableItem().getInAppProductId(),
                                                 null,
                                                 null,
                                                 null);
        }

        inAppPurchaseInformation.setOrderId(orderId);
        inAppPurchaseInformation.setPurchaseToken(purchaseToken);
        inAppPurchaseInformation.setIsNewlyPurchased(true);

        handlePurchasedItemType(getPurchasableItem(), false);
    }

    protected abstract void handlePurchasedItemType(PurchasableItem purchasableItem, boolean alreadyPurchased);

    @Override
    public void onSuccessfulPurchase(String inAppProductId) {
        onSuccessfulPurchase(inAppProductId, null, null);
    }

    protected void setPendingRestore(PendingRestore pendingRestore) {
        mPendingRestore = pendingRestore;
    }

    protected void clearPendingRestore() {
        mPendingRestore = null;
    }

    /**
     * True only when a restore is stored and it was created as a paid restore.
     */
    public boolean isPendingPaidRestore() {
        return mPendingRestore != null && mPendingRestore.isValue();
    }

    @Override
    public void onDestroyView() {
        // Once the footer is dropped, the button getters return null. The loop below cancels every
        // tracked HAS_VALID future and removes it through the iterator, which ConcurrentHashMap
        // allows while iterating.
        mFooter = null;

        Iterator<Map.Entry<Request<CouponResponse>, Future<?>>> iterator = mHasValidFutures.entrySet()
                                                                                           .iterator();
        while (iterator.hasNext()) {
            Map.Entry<Request<CouponResponse>, Future<?>> entry = iterator.next();
            entry.getValue()
                 .cancel(true);

            iterator.remove();
        }

        super.onDestroyView();
    }

    /**
     * Looks only at the original item's product id, not at the main item's.
     */
    protected boolean hasPreAppliedCouponCode() {
        Pair<String, PurchasableItem> pair =
                mPreAppliedCouponCodes.get(getOriginalPurchasableItem().getInAppProductId());
        return pair != null && pair.first != null;
    }

    /**
     * One listener per HAS_VALID check. It holds the code checked, which can be null for a
     * subclass request, the item checked, and whether the user typed the code. Each callback first
     * removes its request from mHasValidFutures, so isHasValidRequestInProgress turns false when
     * the last one ends.
     */
    private class CouponRequestListener implements ConnectionListener<CouponResponse> {

        private String mCode;
        private PurchasableItem mItem;
        private boolean mUserInteraction;

        public CouponRequestListener(String code, PurchasableItem item, boolean userInteraction) {
            mCode = code;
            mItem = item;
            mUserInteraction = userInteraction;
        }

        @Override
        public void onStart(Request<CouponResponse> request) {

        }

        @Override
        public void onCancel(Request<CouponResponse> request) {
            mHasValidFutures.remove(request);
            dismissWaitingDialog();
        }

        @Override
        public void onError(Request<CouponResponse> request, Exception exception) {
            mHasValidFutures.remove(request);

            if (mCode == null) {
                PurchaseFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitingDialog();
                    }
                });
            } else if (mHasValidRetryCount.incrementAndGet() > HAS_VALID_MAX_RETRY_COUNT) {
                getDialogManager().showError(getString(R.string.common_network_error))
                                  .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                      @Override
                                      public void onDismiss(DialogInterface dialog) {
                                          if (getActivity() != null) {
                                              getActivity().finish();
                                          }
                                      }
                                  });
            } else {
                // The retry reuses this listener, so its code, item and user flag carry over even
                // though the new request comes from onCreateHasValidRequest. Handler() binds to
                // the calling thread's Looper, so this path runs only on a Looper thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CouponRequest hasValidRequest = createHasValidRequest();
                        addHasValidFuture(hasValidRequest,
                                          getAsyncWithFuture(hasValidRequest,
                                                             CouponRequestListener.this));
                    }
                }, 2000);
            }
        }

        @Override
        public void onFinish(Request<CouponResponse> request, final CouponResponse response) {
            mHasValidFutures.remove(request);

            dismissWaitingDialog();

            // The server's message is trimmed, so a message made only of whitespace counts as
            // none.
            String mUserMessage = null;

            if (response != null) {
                mUserMessage = response.getUserMessage();
            }

            if (mUserMessage != null) {
                mUserMessage = mUserMessage.trim();
            }

            final String finalUserMessage = mUserMessage;

            final boolean hasUserMessage = !TextUtils.isEmpty(mUserMessage);

            // The item's pre-applied code. It is used only to keep a failed pre-applied check from
            // showing the invalid-coupon message.
            Pair<String, PurchasableItem> couponItemPair =
                    mPreAppliedCouponCodes.get(mItem.getInAppProductId());

            String preAppliedCouponCode = couponItemPair != null ? couponItemPair.first : null;

            if (response != null && response.isApiStatusOK()) {
                // A positive response flagged never-redeem takes the discount path only when it
                // names a discount product. Without one, nothing happens. The discount is applied
                // right away. The message appears 1000 ms later on the main looper, and only if
                // the fragment is still attached, its view is alive and no other dialog is
                // showing.
                if (response.isNeverRedeem()) {
                    if (!StringUtils.isEmptyString(response.getDiscountProductId())) {
                        final boolean showMessage = hasUserMessage;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() &&
                                        !isViewDestroyed() &&
                                        !getDialogManager().isShowingDialog()) {
                                    if (showMessage &&
                                            (mUserInteraction ||
                                                    shouldShowNonInteractionCouponValidMessage(mItem,
                                                                                               response.getCouponId(),
                                                                                               response.getCode()))) {
                                        getDialogManager().showInfo(finalUserMessage);
                                    }
                                }
                            }
                        }, 1000);
                        PurchaseFragment.this.applyDiscount(mItem,
                                                            mCode,
                                                            response.getDiscountProductId(),
                                                            response.getCouponId());
                    }
                } else {
                    // Every other positive response is recorded as a valid coupon for the item,
                    // together with its id and, when present, its code.
                    mValidCouponResponses.put(mItem.getInAppProductId(), response);

                    mCouponIds.put(mItem.getInAppProductId(), response.getCouponId());

                    if (mCode != null) {
                        mCouponCodes.put(mItem.getInAppProductId(), mCode);
                    }

                    if (!isViewDestroyed()) {
                        // A response for a product other than the one being bought only refreshes
                        // the views. For the bought product, a background check with no message
                        // also only refreshes. A user check, or any message, leads to
                        // retrieveProductForFree, which asks first when there is a message and
                        // retrieves at once when there is none.
                        if (!mItem.getInAppProductId()
                                  .equals(getOriginalPurchasableItem().getInAppProductId())) {
                            PurchaseFragment.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isViewDestroyed()) {
                                        updateViews();
                                    }
                                }
                            });
                        } else {
                            if (!mUserInteraction && TextUtils.isEmpty(mUserMessage)) {
                                PurchaseFragment.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isViewDestroyed()) {
                                            updateViews();
                                        }
                                    }
                                });
                            } else {
                                try {
                                    PurchaseFragment.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isViewDestroyed()) {
                                                updateViews();
                                                retrieveProductForFree(mItem,
                                                                       finalUserMessage,
                                                                       mCode,
                                                                       response.getCouponId(),
                                                                       mUserInteraction);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    TwLog.e(getClass(), "cannot start download", e);
                                }
                            }
                        }
                    }
                }
            } else {
                // A failed or missing response shows a message only for a non-null code typed by
                // the user that is not the item's pre-applied code. The server's own message is
                // preferred over the generic invalid text. Background and pre-applied checks fail
                // silently.
                if ((mCode == null || !mCode.equals(preAppliedCouponCode)) &&
                        mCode != null &&
                        mUserInteraction) {
                    final boolean showMessage = hasUserMessage;
                    PurchaseFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String invalidCouponMessage =
                                    getString(R.string.billing_coupon_invalid);
                            getDialogManager().showInfo(showMessage ? finalUserMessage :
                                                                invalidCouponMessage);
                        }
                    });
                }
            }
        }
    }

    /**
     * A product id with a paid-or-free flag, describing a restore waiting to be handled. equals
     * compares both fields.
     */
    public static class PendingRestore {
        private String mInAppId;
        private boolean mIsValue;

        public PendingRestore(InAppPurchaseInformation inAppPurchaseInformation, final boolean isPaidRestore) {
            this(inAppPurchaseInformation.getInAppProductId(), isPaidRestore);
        }

        public PendingRestore(PurchasableItem purchasableItem, final boolean isPaidRestore) {
            this(purchasableItem.getInAppProductId(), isPaidRestore);
        }

        public PendingRestore(String inAppId, final boolean isPaidRestore) {

            // Rejects a null or empty id, so getInAppId never returns an empty value for an object
            // built through these constructors.
            if (TextUtils.isEmpty(inAppId)) {
                throw new IllegalArgumentException("In app id must not be empty or null!");
            }
            mInAppId = inAppId;
            mIsValue = isPaidRestore;
        }

        /**
         * Returns the flag given as isPaidRestore. isPendingPaidRestore and toString read true as
         * paid and false as free.
         */
        public boolean isValue() {
            return mIsValue;
        }

        protected void setValue(final boolean isPaidRestore) {
            mIsValue = isPaidRestore;
        }

        protected void setInAppId(String inAppId) {
            mInAppId = inAppId;
        }

        public String getInAppId() {
            return mInAppId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PendingRestore) {
                PendingRestore restore = (PendingRestore) o;
                return restore.isValue() == mIsValue && restore.getInAppId().equals(mInAppId);
            }
            return false;
        }

        @Override
        public String toString() {
            // Locale.ENGLISH makes the output the same on every device, for example "Pending paid
            // product restore for " followed by the product id.
            return String.format(Locale.ENGLISH, "Pending %s product restore for %s",
                                 mIsValue ? "paid" : "free",
                                 mInAppId);
        }
    }

    /**
     * Runs the subclass's check on a worker thread. onPostExecute runs on the main thread, stores
     * a non-null result before handing it to the subclass, and only logs when there is none.
     */
    private class CheckForPendingRestore extends AsyncTask<Void, Void, PendingRestore> {

        @Override
        protected PendingRestore doInBackground(Void... voids) {
            return checkForPendingRestore();
        }

        @Override
        protected void onPostExecute(PendingRestore pendingRestore) {
            if (pendingRestore == null) {
                if (!isCancelled()) {
                    TwLog.v(getClass(), "No restore pending!");
                }
            } else {
                setPendingRestore(pendingRestore);
                handlePendingRestore(pendingRestore);
            }
        }
    }

    /**
     * The guide id becomes the decimal string key, so guide 42 is stored under "42", separate from
     * the universal key.
     */
    public static void setGuideDeeplinkCouponCode(int guideId, String couponCode) {
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(String.valueOf(guideId),
                                                                                           couponCode);
    }

    public static void setGuideDeeplinkCouponCode(String couponCode) {
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(
                KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL,
                couponCode);
    }

    /**
     * Reads the code stored under the universal key.
     */
    public static String getDeeplinkUniversalCoupon() {
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(
                KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL);
    }

    /**
     * Reads the code stored for one guide id. It does not fall back to the universal code.
     */
    public static String getDeeplinkCoupon(int guideId) {
        return DataController.getInstance().getUserSharedPreferences()
                             .getGuideDeeplinkCouponCode(String.valueOf(guideId));
    }
}
