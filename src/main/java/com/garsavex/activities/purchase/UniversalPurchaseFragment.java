package com.garsavex.activities.purchase;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MastercardAustriaPostDownloadDialogFragment;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.activities.fragments.SingleGuideAppContainerUpSellFragment;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.ads.AbstractAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdRequest;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdChangedStatusListener;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the two ad listener interfaces so the interstitial requested in onCreate reports back
 * here: onAdLoaded keeps it, onAdClosed clears it and finishes the navigation that
 * refreshAfterPurchase deferred while the ad was showing.
 */
public class UniversalPurchaseFragment extends PurchaseFragment implements OnAdChangedStatusListener, AdListener {

    /**
     * Main item as a guide, captured once in onCreate and null when the main item is a package. It
     * stays the undiscounted item while setPurchasableItem swaps in discounted clones, so coupon
     * ids and codes are looked up by its in-app product id.
     */
    private Guide mOriginalGuide;
    /**
     * Undiscounted unlimited package. If it is null in onCreate, getUnlimitedPackage fills it
     * later from the package list. The getter returns a discounted clone when the base class holds
     * one, otherwise this object.
     */
    private PackageDeal mOriginalUnlimitedPackage;
    private PackageDeal mOriginalGiftUnlimitedPackage;
    /**
     * Same lazy-fill and discounted-clone rule as the unlimited package field, applied to the
     * package whose coupon id equals the decoy_package_coupon_id resource.
     */
    private PackageDeal mOriginalDecoyPackage;
    /**
     * Stands in for the single-guide card when the main item is a package. It comes from the first
     * cached server package of type SINGLE_GUIDE_FAKE, or from a locally built fallback, and
     * supplies that card's title, description, price and currency.
     */
    private PackageDeal mFakeSingleGuide;

    /**
     * Set only for interstitial ads and reset to null in onAdClosed. While non-null, a finished
     * download waits for the ad to close before navigating, and preview acquisition shows it after
     * a 500 ms delay instead of 1500 ms.
     */
    private Ad mInterstitial;
    /**
     * Volatile because the ad close callback reads it while refreshAfterPurchase writes it through
     * the synchronized setter. It tells onAdClosed whether the download is done and the coverflow
     * screen should open.
     */
    private volatile boolean mIsDownloadFinished;
    /**
     * True from onCreate until the first onStop or the first restore prompt handled in
     * handlePendingRestore, so the pending-restore dialog appears at most once per visible
     * session.
     */
    private boolean mIsFirstPendingRestoreCheck;

    /**
     * Rebuilt from mProductCards at the end of each updateViews; the initial capacity matches the
     * four cards.
     */
    private List<View> mVisibleProductCards = new ArrayList<>(4);
    /**
     * Fixed order: single guide, decoy, unlimited, gift unlimited. The expand toggles,
     * onBackPressed and the accordion logic iterate it, and updateViews derives
     * mVisibleProductCards from it.
     */
    private List<View> mProductCards;

    /**
     * Card views below point into the three shared layouts product_card_1..3, chosen by role in
     * onCreateView; the action views are looked up before their ids are replaced, so later code
     * must use these stored references.
     */
    private View mSingleGuideCard;
    private View mSingleGuideCardAction;
    private TextView mSingleGuideCardPrice;
    private TextView mSingleGuideCardPricePerGuide;

    private View mDecoyPackageCard;
    private TextView mDecoyPackageCardTitle;
    private TextView mDecoyPackageCardPrice;
    private TextView mDecoyPackageCardPricePerGuide;
    private View mDecoyPackageCardAction;

    private View mUnlimitedPackageCard;
    private View mUnlimitedPackageCardAction;
    private TextView mUnlimitedPackageCardTitle;
    private TextView mUnlimitedPackageCardSubtitle;
    private TextView mUnlimitedPackageCardPrice;
    private TextView mUnlimitedPackageCardPricePerGuide;

    private View mGiftUnlimitedPackageCard;
    private View mGiftUnlimitedPackageCardAction;
    private TextView mGiftUnlimitedPackageCardPrice;
    private TextView mGiftUnlimitedPackageCardPricePerGuide;

    private Button mPurchaseButton;

    private Button mFreePreview;
    private Button mDeleteGuide;

    private String mCoverAuthor;
    /**
     * Coupon codes that came in through a deeplink, one for this guide and one universal.
     * updateViews passes the guide-specific one first to the has-valid check, and
     * retrieveGuideForFree clears whichever one was redeemed.
     */
    private String mDeeplinkCouponCode;
    private String mDeeplinkUniversalCouponCode;
    /**
     * True only when the main guide is accessible to the signed-in user and already downloaded in
     * the current language. It switches titles, analytics and screen view to the upgrade variants
     * and skips the interstitial request.
     */
    private boolean mIsUpgrade;

    /**
     * Tracks the purchase overlay shown by showMastercardOverlay so that onBackPressed closes it
     * before anything else.
     */
    private boolean mMastercardOverlayVisible;
    private View mMastercardOverlay;

    private boolean mEnableDeletion;
    /**
     * Set once the user expands the single guide card's info. For a mini guide it lets the
     * free_preview click skip the info dialog and start the preview directly.
     */
    private boolean mFreeInfoExpanded;
    private View mCopyrightInfo;
    private View mPreviewInfoContainer;

    /**
     * Store details keyed by in-app product id, filled in onInAppInformationRetrieved. A missing
     * key means the price is not known yet, which makes updateViews queue that id for another
     * lookup instead of printing a price.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;
    private TransientGuide mTransientGuide;
    /**
     * Set by ItemPurchasedEvent when the purchased type is PackageDeal. onResume then reruns
     * updateViews so cards reflect the new ownership after the user returns.
     */
    private boolean mShouldRefresh;
    private boolean mIsMiniapp;
    /**
     * Divisor for the per-guide price of the unlimited and gift unlimited packages, derived by
     * ViewHelper from the number of cached server-listed guides for the language. For example, a
     * total of 29.99 over a count of 100 gives 0.2999 per guide before FLOOR formatting.
     */
    private int mDiscountCalculationGuideCount;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.universal_purchase_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must be created first, because getMainPurchasableItem and the resources
        // below are read right after.
        super.onCreate(savedInstanceState);

        mMastercardOverlayVisible = false;
        mInAppPurchaseInfo = new HashMap<>();
        // Miniapp builds price packages from their own price and currency when store info is
        // missing and route package purchases to an upsell instead of store billing.
        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);

        mDiscountCalculationGuideCount =
            ViewHelper.getCommunicatedLocationNumber(GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size());

        // Phones get a fixed portrait orientation for the whole screen, while other form factors
        // keep rotation.
        if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
            Activity activity = getActivity();
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ActivityHelper.lockOrientation(activity);
        }

        setDownloadFinished(false);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers also
        // receive purchase results that arrive while the view is being recreated.
        EventBus.getDefault().register(this);

        mIsFirstPendingRestoreCheck = true;

        // The originals are resolved before the deeplink coupons, because those lookups read
        // mOriginalGuide and are skipped for packages.
        PurchasableItem item = getMainPurchasableItem();
        mOriginalGuide = item instanceof Guide ? (Guide) item : null;
        mOriginalUnlimitedPackage = getUnlimitedPackage();
        mOriginalDecoyPackage = getDecoyPackage();
        mOriginalGiftUnlimitedPackage = getGiftUnlimitedPackage();
        mFakeSingleGuide = getFakeSingleGuide();
        mDeeplinkCouponCode = mOriginalGuide != null ? getDeeplinkCoupon(mOriginalGuide.getGuideId()) : null;
        mDeeplinkUniversalCouponCode = mOriginalGuide != null ? getDeeplinkUniversalCoupon() : null;

        GuideList list = GuideManager.getInstance().getCurrentGuideList();
        // The short-circuit order matters: with no main guide the guide list is not consulted and
        // mIsUpgrade is false.
        mIsUpgrade = mOriginalGuide != null &&
                list.isAccessible(mOriginalGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) &&
                list.isDownloaded(mOriginalGuide.getGuideId(), getLanguage());

        // An upgrade gets an upgrade title that depends on the product type and no ad request. A
        // new guide purchase requests an interstitial for the download placement with this
        // fragment as listener.
        if (mIsUpgrade) {
            setTitle(mOriginalGuide.getProductType() == GuideProductType.PREMIUM ?
                    R.string.data_mgmt_download_btn_upgrade_from_preview :
                    R.string.data_mgmt_download_btn_upgrade_from_basic_free);
        } else {
            if (mOriginalGuide != null) {
                new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, mOriginalGuide, this, getActivity()).execute();
            }
        }

        // Deletion needs a main guide and the enable_guide_deletion flag; updateViews additionally
        // requires an upgrade before showing the button.
        mEnableDeletion = mOriginalGuide != null && getResources().getBoolean(R.bool.enable_guide_deletion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViewById is only used after the base view has been created here; mContentView,
        // returned at the end, is the base class's inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        setStatusBarColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f));
        // Inflated without attaching to the container. It is later filled with the free
        // description and passed as the custom view of the free preview dialog.
        mPreviewInfoContainer = inflater.inflate(R.layout.preview_dialog, container, false);

        mCopyrightInfo = findViewById(R.id.copyright_info);
        mCopyrightInfo.setOnClickListener(this);
        // Hidden until a cover author is known; it is shown again at the end of this method or
        // after loadGuideInfo returns.
        mCopyrightInfo.setVisibility(View.GONE);

        ((ViewGroup) findViewById(R.id.content_container)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) findViewById(R.id.intro_container)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);

        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();

        PurchasableItem mainItem = getMainPurchasableItem();

        final TextView productTitle = (TextView) findViewById(R.id.product_title);
        productTitle.setText(mainItem.getTitle());
        productTitle.setVisibility(View.VISIBLE);
        setTitle(mainItem.getTitle());

        activity.setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar title is blanked because the product title is shown in the content header
        // instead.
        activity.getSupportActionBar().setTitle("");

        Guide guide = mainItem instanceof Guide ? ((Guide) mainItem) : null;
        PackageDeal purchasePackage = mainItem instanceof PackageDeal ? ((PackageDeal) mainItem) : null;

        // Package roles are told apart only by comparing coupon ids with integer resources, both
        // here and throughout the class.
        final boolean isUnlimitedPackage = purchasePackage != null
            && getResources().getInteger(R.integer.unlimited_package_coupon_id) == purchasePackage.getCouponId();

        final boolean isDecoyPackage = purchasePackage != null
                && getResources().getInteger(R.integer.decoy_package_coupon_id) == purchasePackage.getCouponId();

        View card1 = findViewById(R.id.product_card_1);
        View card2 = findViewById(R.id.product_card_2);
        View card3 = findViewById(R.id.product_card_3);

        mMastercardOverlay = getActivity().findViewById(R.id.mastercard_purchase_overlay);

        // card1 holds whatever the main item is. Main guide: single=card1, decoy=card2,
        // unlimited=card3. Main unlimited package: single=card3, decoy=card2, unlimited=card1.
        // Main decoy package: single=card3, decoy=card1, unlimited=card2.
        mSingleGuideCard = guide != null ? card1 : card3;
        mDecoyPackageCard = isDecoyPackage ? card1 : card2;
        mUnlimitedPackageCard = isUnlimitedPackage ? card1 : (isDecoyPackage ? card2 : card3);

        mSingleGuideCardAction = mSingleGuideCard.findViewById(R.id.action);
        // Replacing the layout's shared action id with a role id lets onClick tell the cards
        // apart. After this, findViewById(R.id.action) no longer finds this view, so price views
        // are found through the stored action view.
        mSingleGuideCardAction.setId(R.id.single_guide_card);
        mSingleGuideCardAction.setOnClickListener(this);
        TextView singleGuideCardTitle = (TextView) mSingleGuideCard.findViewById(R.id.title);
        mSingleGuideCardPrice = (TextView) mSingleGuideCardAction.findViewById(R.id.price);
        mSingleGuideCardPricePerGuide = (TextView) mSingleGuideCardAction.findViewById(R.id.price_per_guide);
        // For a guide, the title reads as an upgrade action when mIsUpgrade is set, otherwise as a
        // choice title naming the premium or mini type.
        if (guide != null) {
            singleGuideCardTitle.setText(mIsUpgrade ?
                    (getString(guide.getProductType() == GuideProductType.PREMIUM ? R.string.purchase_preview_info_action_purchase : R.string.purchase_action_title_unlock_features)) :
                    (getString(R.string.billing_choice_title, getString(
                            guide.getProductType() == GuideProductType.PREMIUM ? R.string.guide_type_premium : R.string.guide_type_mini))));
        } else {
            singleGuideCardTitle.setText(mFakeSingleGuide.getTitle());
        }

        // The best-offer highlight is hidden on the single guide and decoy cards; only the
        // unlimited card may show it.
        mSingleGuideCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);

        mDecoyPackageCardAction = mDecoyPackageCard.findViewById(R.id.action);
        mDecoyPackageCardAction.setId(R.id.decoy_package_card);
        mDecoyPackageCardAction.setOnClickListener(this);
        mDecoyPackageCardTitle = (TextView) mDecoyPackageCard.findViewById(R.id.title);
        mDecoyPackageCardPrice = (TextView) mDecoyPackageCardAction.findViewById(R.id.price);
        mDecoyPackageCardPricePerGuide = (TextView) mDecoyPackageCardAction.findViewById(R.id.price_per_guide);
        mDecoyPackageCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);

        mUnlimitedPackageCardAction = mUnlimitedPackageCard.findViewById(R.id.action);
        mUnlimitedPackageCardAction.setId(R.id.unlimited_package_card);
        mUnlimitedPackageCardAction.setOnClickListener(this);
        mUnlimitedPackageCardTitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.title);
        mUnlimitedPackageCardSubtitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.subtitle);
        mUnlimitedPackageCardPrice = (TextView) mUnlimitedPackageCardAction.findViewById(R.id.price);
        mUnlimitedPackageCardPricePerGuide = (TextView) mUnlimitedPackageCardAction.findViewById(R.id.price_per_guide);
        // The unlimited card is highlighted as best offer only when it is not the main item's
        // card.
        if (mUnlimitedPackageCard != card1) {
            mUnlimitedPackageCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.VISIBLE);
        }

        // The gift unlimited card has its own layout outside the three shared cards and stays
        // hidden until updateViews finds the user linked to the unlimited package.
        mGiftUnlimitedPackageCard = findViewById(R.id.gift_unlimited_package_card);
        mGiftUnlimitedPackageCardAction = mGiftUnlimitedPackageCard.findViewById(R.id.action);
        mGiftUnlimitedPackageCardPrice = (TextView) mGiftUnlimitedPackageCardAction.findViewById(R.id.price);
        mGiftUnlimitedPackageCardPricePerGuide = (TextView) mGiftUnlimitedPackageCardAction.findViewById(R.id.price_per_guide);
        mGiftUnlimitedPackageCard.setVisibility(View.GONE);
        mGiftUnlimitedPackageCardAction.setId(R.id.gift_unlimited_package_card);
        mGiftUnlimitedPackageCardAction.setOnClickListener(this);

        mFreePreview = (Button) findViewById(R.id.free_preview);
        mFreePreview.setOnClickListener(this);

        mDeleteGuide = (Button) findViewById(R.id.delete_guide);
        mDeleteGuide.setOnClickListener(this);

        // All four cards are listed even when some end up hidden; visibility is filtered in
        // updateViews.
        mProductCards = Arrays.asList(mSingleGuideCard, mDecoyPackageCard, mUnlimitedPackageCard, mGiftUnlimitedPackageCard);

        mGiftUnlimitedPackageCard.findViewById(R.id.list_item_divider).setVisibility(View.GONE);

        // Runs before impression logging and coupon checks so the cards already reflect ownership
        // and any cached prices; later results trigger updateViews again.
        updateViews();

        // Uses mTransientGuide, which newInstance's setPurchasableItem call fills for guide items
        // before this view is created.
        GuideDataModel model = guide != null ?
            GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mTransientGuide.getGuideId()) : null;

        // Impressions are logged only on a fresh start (no saved state): for a guide the signed-in
        // user does not own as a value purchase, or for a package they have not bought.
        if (savedInstanceState == null && model != null &&
                (!model.isValue() || model.getLinkedUserId() != UserAccountManager.getInstance().getSignedInUserId())) {
            AnalyticsManager.getInstance().logGuideImpression(getTransientGuide(), getScreenView());
        } else if (purchasePackage != null && savedInstanceState == null && !GuideManager.getInstance().getCurrentPackageList().isPurchased(
                purchasePackage.getCouponId(), UserAccountManager.getInstance().getSignedInUserId())) {
            AnalyticsManager.getInstance().logPackageDealImpression(getPackageDeal(), getScreenView());
        }

        // When the user owns the unlimited package only the gift package is checked for a coupon.
        // Otherwise the unlimited and decoy packages are checked unless checkForPreAppliedCoupons
        // already reports one for them.
        if (isGiftUnlimitedPackageEnabled()) {
            sendHasValidCouponRequest(mOriginalGiftUnlimitedPackage, null, false);
        } else {
            if (mOriginalUnlimitedPackage != null && !checkForPreAppliedCoupons(mOriginalUnlimitedPackage)) {
                sendHasValidCouponRequest(mOriginalUnlimitedPackage, null, false);
            }

            if (mOriginalDecoyPackage != null && !checkForPreAppliedCoupons(mOriginalDecoyPackage)) {
                sendHasValidCouponRequest(mOriginalDecoyPackage, null, false);
            }
        }

        // The overlay needs a main guide, English or German, the guide's location id in the
        // mastercard_priceless_cities array, and a fixed chapter id that the server config does
        // not blacklist. binarySearch requires that integer array to be sorted ascending.
        if (mOriginalGuide != null &&
                (getLanguage() == Language.en || getLanguage() == Language.de) &&
                Arrays.binarySearch(getResources().getIntArray(R.array.mastercard_priceless_cities), mOriginalGuide.getLocationId()) >= 0 &&
                !AppState.getInstance().getServerConfig().isChapterBlacklisted(1000000612)) {
            // Delayed 2500 ms. The runnable checks isAdded and isViewDestroyed because the
            // fragment may have been detached or its view destroyed in the meantime.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || isViewDestroyed()) return;
                    showMastercardOverlay(mOriginalGuide.getGuideId());
                }
            }, 2500);
        }

        // Guide info loads asynchronously for the cover credit and product descriptions.
        if (guide != null) {
            loadGuideInfo();
            // A mini guide that is not an upgrade swaps click ids: the single guide card then acts
            // as free preview and the decoy card as the guide purchase, matching isMiniGuideOffer
            // in updateViews.
            if (guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
                mSingleGuideCardAction.setId(R.id.free_preview);
                mDecoyPackageCardAction.setId(R.id.single_guide_card);
            }
        } else if (purchasePackage != null && !TextUtils.isEmpty(purchasePackage.getCoverMediaAuthor())) {
            mCoverAuthor = purchasePackage.getCoverMediaAuthor();
        }

        mCopyrightInfo.setVisibility(TextUtils.isEmpty(mCoverAuthor)? View.GONE: View.VISIBLE);

        // Each call logs and returns when the package or its description is missing, so absent
        // packages are tolerated.
        updatePackageProductDescription(getUnlimitedPackage());
        updatePackageProductDescription(getDecoyPackage());
        updatePackageProductDescription(getGiftUnlimitedPackage());
        // When the main item is a package, the single guide card describes the fake single guide
        // and no free description exists.
        if (guide == null) {
            updateGuideProductDescriptions(mFakeSingleGuide.getDescription(), null);
        }

        // Each toggle drives the shared accordion; expanding the single guide card also records
        // mFreeInfoExpanded for the free_preview shortcut.
        for (final View productCard: mProductCards) {
            productCard.findViewById(R.id.expand_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (productCard == mSingleGuideCard) {
                        mFreeInfoExpanded = true;
                    }
                    onProductCardExpandClicked(productCard);
                }
            });
        }

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View fakeContentContainer = findViewById(R.id.fake_content_container);
        // Once laid out, use the fake content container's height as minimum height of the content container
        fakeContentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout can fire before the fake container is measured, so a zero height
                // is ignored. The listener removes itself after the first real height, so the
                // minimum height is set only once.
                if (fakeContentContainer.getHeight() != 0) {
                    fakeContentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    findViewById(R.id.content_container).setMinimumHeight(fakeContentContainer.getHeight());
                }
            }
        });
    }

    /**
     * Shows the full-screen purchase overlay for a guide at most once: it returns if the guide or
     * the unlimited package is already purchased, if a coupon makes the guide free, or if a
     * last-shown timestamp for this guide is stored.
     */
    private void showMastercardOverlay(final int guideId) {
        GuideManager guideManager = GuideManager.getInstance();
        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        if (guideManager.getCurrentGuideList().isPurchased(guideId, signedInUserId) ||
                hasValidCouponGuideForFree() ||
                guideManager.getCurrentPackageList().isPurchased(getResources().getInteger(R.integer.unlimited_package_coupon_id),
                        signedInUserId)) return;

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        // onMastercardOverlayClosed stores a non-zero timestamp, which is what blocks every later
        // display for this guide id.
        if (userSharedPreferences.getMastercardPricelessCityPurchaseOverlayLastShown(guideId) != 0) return;

        // ViewHelper's blocking touch listener goes on the overlay before it becomes visible, so
        // touches stay on the overlay while it covers the cards.
        mMastercardOverlay.setOnTouchListener(ViewHelper.newBlockingTouchListener());
        mMastercardOverlayVisible = true;

        // The overlay's download action logs the coupon click and opens the coupon code dialog
        // instead of store billing.
        mMastercardOverlay.findViewById(R.id.mastercard_purchase_overlay_download_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().logCouponClicked(getPurchasableItem());
                enterCouponCodeDialog();
            }
        });

        String aboutUrl = getString(R.string.mastercard_priceless_cities_about);
        Language language = getLanguage();
        Locale locale = language.getLocale();
        // The about URL template receives a language-country tag: the language key, a dash and the
        // locale's lower-cased country, e.g. key de and country AT give de-at.
        aboutUrl = String.format(locale, aboutUrl, language.getKey() + '-' + locale.getCountry().toLowerCase(locale));

        setPrimaryColor(ColorManager.getDark(ContextCompat.getColor(getActivity(), R.color.mastercard_dark_gray)));

        // A final copy is needed because the anonymous listener captures the value.
        final String finalAboutUrl = aboutUrl;
        mMastercardOverlay.setFitsSystemWindows(true);
        mMastercardOverlay.findViewById(R.id.mastercard_purchase_overlay_find_out_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityHelper.createExternalUrlIntent(finalAboutUrl));
            }
        });

        Toolbar fakeAppBar = (Toolbar) mMastercardOverlay.findViewById(R.id.mastercard_purchase_overlay_fake_app_bar);
        fakeAppBar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        fakeAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMastercardOverlayClosed(guideId);
            }
        });

        // The real app bar is hidden while the overlay shows its own toolbar with a close icon;
        // closing restores it.
        getActivity().findViewById(R.id.garsavex_AppBar).setVisibility(View.GONE);
        mMastercardOverlay.setVisibility(View.VISIBLE);
        mMastercardOverlay.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.an_slide_in_bottom));
    }

    /**
     * Marks the overlay hidden at once so onBackPressed stops intercepting, then stores the
     * current time as the last-shown timestamp for this guide.
     */
    private void onMastercardOverlayClosed(int guideId) {
        mMastercardOverlayVisible = false;
        DataController.getInstance().getUserSharedPreferences().setMastercardPricelessCityPurchaseOverlayLastShown(
                guideId, System.currentTimeMillis());

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.an_slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Colors and the real app bar are restored when the slide-out starts, and the
                // overlay is hidden only when it ends, so the animation stays visible.
                setPrimaryColor(ColorManager.getDark(
                        ContextCompat.getColor(getActivity(), R.color.color_primary)));
                setStatusBarColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f));
                getActivity().findViewById(R.id.garsavex_AppBar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMastercardOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        mMastercardOverlay.startAnimation(animation);
    }

    /**
     * Back first closes the overlay, then collapses one expanded card; returning false lets the
     * host handle back. The overlay is shown only for a main guide, so mOriginalGuide is set when
     * the first branch runs.
     */
    @Override
    public boolean onBackPressed() {
        if (mMastercardOverlayVisible) {
            onMastercardOverlayClosed(mOriginalGuide.getGuideId());
            return true;
        }

        for (View card : mProductCards) {
            if (card.findViewById(R.id.info).getVisibility() == View.VISIBLE) {
                onProductCardExpandClicked(card);
                return true;
            }
        }

        return false;
    }

    /**
     * Accordion: the tapped card opens if it was closed, and every other card (or the tapped one
     * if it was open) closes, with matching arrow icons. Analytics is logged only when opening.
     */
    private void onProductCardExpandClicked(View card) {
        View expandIndicator;
        if (card.findViewById(R.id.info).getVisibility() == View.GONE) {
            logExpandClicked(card);
        }

        for (View c: mProductCards) {
            View info = c.findViewById(R.id.info);
            boolean visible = c == card && info.getVisibility() == View.GONE;
            info.setVisibility(visible ? View.VISIBLE : View.GONE);
            expandIndicator = c.findViewById(R.id.expand_indicator);
            ((ImageView) expandIndicator).setImageResource(
                    visible ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        }
    }

    /**
     * Maps the card to the item its info describes. In the mini offer the decoy card sells the
     * guide, so the guide is logged for it. An unrecognized card logs null.
     */
    private void logExpandClicked(View card) {
        PurchasableItem item = null;
        Guide guide = getGuide();
        if (card == mUnlimitedPackageCard) {
            item = getUnlimitedPackage();
        } else if (card == mGiftUnlimitedPackageCard) {
            item = getGiftUnlimitedPackage();
        } else if (card == mSingleGuideCard) {
            item = getGuide();
        } else if (card == mDecoyPackageCard) {
            item = guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade ?
                    guide : getDecoyPackage();
        }
        AnalyticsManager.getInstance().logWhatsIncludedClicked(item);
    }

    /**
     * Fetches guide info on the network. The consumer may run off the main thread, so the UI
     * update goes through runOnUiThread and bails out if the view was destroyed meanwhile.
     */
    private void loadGuideInfo() {
        Guide guide = getGuide();
        GuideManager.getInstance().getGuideInfo(guide.getGuideId(), getLanguage(), new Consumer<GuideInfoResponse>() {
            @Override
            public void consume(final GuideInfoResponse response) {
                // Failed or non-OK responses are ignored, leaving the cards without guide
                // descriptions.
                if (response == null || !response.isApiStatusOK()) return;

                final String coverAuthor = response.getCoverMediaAuthor();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewDestroyed()) return;
                        // An empty author in the response keeps any author already stored instead
                        // of clearing it.
                        if (!TextUtils.isEmpty(coverAuthor)) {
                            mCoverAuthor = coverAuthor;
                        }
                        mCopyrightInfo.setVisibility(TextUtils.isEmpty(mCoverAuthor)? View.GONE: View.VISIBLE);
                        updateGuideProductDescriptions(response.getValueDescription(), response.getFreeDescription());
                    }
                });
            }
        });
    }

    /**
     * Writes the value description into the single guide card, or the decoy card in the mini
     * offer, and the free description into the preview dialog and, in the mini offer, the single
     * guide card. A null description leaves its targets unchanged.
     */
    private void updateGuideProductDescriptions(ProductDescription valueDescription, ProductDescription freeDescription) {
        Guide guide = getGuide();
        if (isViewDestroyed()) {
            TwLog.e(getClass(), "Can't update guide product description!");
            return;
        }

        // The header intro is replaced only for a real guide; the fake single guide's description
        // fills just the card.
        if (guide != null && valueDescription != null) {
            TextView description = (TextView) findViewById(R.id.description);
            description.setText(valueDescription.intro);
            description.setVisibility(View.VISIBLE);

            final TextView productTitle = (TextView) findViewById(R.id.product_title);
            productTitle.setVisibility(View.INVISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }

        // Same mini-offer rule as updateViews: a non-upgraded mini guide shows its paid features
        // on the decoy card and its free features on the single guide card.
        ViewGroup valueContainer = (ViewGroup) ((guide == null || guide.getProductType() != GuideProductType.MINI || mIsUpgrade) ?
                mSingleGuideCard : mDecoyPackageCard).findViewById(R.id.info);

        ViewGroup freeContainer = guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade ?
                (ViewGroup) mSingleGuideCard.findViewById(R.id.info) : null;

        if (valueContainer != null && valueDescription != null) {
            DecorationHelper.populateWhatsIncluded(valueDescription.items, valueContainer);
        }

        if (mPreviewInfoContainer != null && freeDescription != null) {
            DecorationHelper.populateWhatsIncluded(freeDescription.items, (ViewGroup) mPreviewInfoContainer.findViewById(R.id.whats_included_container));
        }

        if (freeContainer != null && freeDescription != null) {
            DecorationHelper.populateWhatsIncluded(freeDescription.items, freeContainer);
        }

    }

    /**
     * Fills the package card whose role matches the coupon id and, when the package is the main
     * item, the header intro. A null package or description is logged and skipped.
     */
    private void updatePackageProductDescription(PackageDeal aPackage) {
        if (aPackage == null || aPackage.getDescription() == null) {
            TwLog.e(getClass(), "Can't update package product description!");
            return;
        }

        ProductDescription description = aPackage.getDescription();

        PackageDeal mainPackage = getPackageDeal();
        Guide mainGuide = getGuide();
        if (mainPackage != null && mainPackage.getCouponId() == aPackage.getCouponId()) {
            TextView desc = (TextView) findViewById(R.id.description);
            desc.setText(description.intro);
            desc.setVisibility(View.VISIBLE);

            final TextView productTitle = (TextView) findViewById(R.id.product_title);
            productTitle.setVisibility(View.INVISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }

        if (aPackage.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
            DecorationHelper.populateWhatsIncluded(description.items,
                    (ViewGroup) mUnlimitedPackageCard.findViewById(R.id.info));
        } else if (aPackage.getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id) &&
                (mainGuide == null || mainGuide.getProductType() != GuideProductType.MINI || mIsUpgrade)) {
            DecorationHelper.populateWhatsIncluded(description.items,
                    (ViewGroup) mDecoyPackageCard.findViewById(R.id.info));
        } else if (aPackage.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
            DecorationHelper.populateWhatsIncluded(description.items,
                    (ViewGroup) mGiftUnlimitedPackageCard.findViewById(R.id.info));
        }
    }

    @Override
    protected BitmapTransformation getCoverImageTransformation() {
        return null;
    }

    @Override
    protected ImageView findCoverImage() {
        return (ImageView) findViewById(R.id.PurchaseFragment_Cover);
    }

    @Override
    public void onDestroyView() {
        // View references are dropped before the base teardown so no detached views are kept; the
        // fragment instance itself lives on until onDestroy.
        mPurchaseButton = null;
        mSingleGuideCard = null;
        mSingleGuideCardPrice = null;
        mSingleGuideCardPricePerGuide = null;
        mUnlimitedPackageCard = null;
        mUnlimitedPackageCardTitle = null;
        mUnlimitedPackageCardPrice = null;
        mUnlimitedPackageCardPricePerGuide = null;
        mGiftUnlimitedPackageCard = null;
        mGiftUnlimitedPackageCardPrice = null;
        mGiftUnlimitedPackageCardPricePerGuide = null;
        mDecoyPackageCard = null;
        mDecoyPackageCardTitle = null;
        mDecoyPackageCardPrice = null;
        mDecoyPackageCardPricePerGuide = null;
        mDeleteGuide = null;
        mFreePreview = null;
        super.onDestroyView();
    }

    @Override
    protected ScreenView getScreenView() {
        PurchasableItem item = getMainPurchasableItem();
        // Guides report the upgrade or purchase screen depending on mIsUpgrade, packages the
        // package screen, and any other item null.
        return item instanceof Guide ? mIsUpgrade ? StaticScreenView.GUIDE_UPGRADE : StaticScreenView.GUIDE_PURCHASE :
                item instanceof PackageDeal ? StaticScreenView.PACKAGE_PURCHASE : null;
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only package purchases set the refresh flag. A visible fragment refreshes at once, otherwise
     * onResume does it.
     */
    public void onEventMainThread(ItemPurchasedEvent event) {
        mShouldRefresh = event.getType().equals(PackageDeal.class);

        if (mShouldRefresh && getUserVisibleHint()) {
            updateViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().logScreenView(getScreenView(), getActivity());

        if (mShouldRefresh) {
            updateViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once the screen has been stopped, handlePendingRestore no longer prompts.
        mIsFirstPendingRestoreCheck = false;
    }


    /**
     * Builds the has-valid coupon request for the current item: guides send their guide id, own
     * language and product id; packages send 0 as id with the fragment's language. Other item
     * types yield null.
     */
    @Override
    protected CouponRequest onCreateHasValidRequest() {
        PurchasableItem item = getPurchasableItem();

        CouponRequest hasValidRequest = null;
        if (item instanceof Guide) {
            Guide guide = (Guide) item;
            hasValidRequest = new CouponRequest(getApplicationContext(), guide.getLanguage(), CouponRequest.CouponRequestType.HAS_VALID,
                guide.getGuideId(), guide.getInAppProductId(), null);
        } else if (item instanceof PackageDeal) {
            PackageDeal packageDeal = (PackageDeal) item;
            hasValidRequest = new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID,
                0, packageDeal.getInAppProductId(), null);
        }
        return hasValidRequest;
    }

    /**
     * Counts as free only when a stored coupon response for the main item is API-OK and not
     * flagged isNeverRedeem; no response means not free.
     */
    private boolean hasValidCouponGuideForFree() {
        CouponResponse couponResponse = getValidCouponResponse(getMainPurchasableItem().getInAppProductId());
        return couponResponse != null && couponResponse.isApiStatusOK() && !couponResponse.isNeverRedeem();
    }

    /**
     * Recomputes the whole card state from scratch. Price-less items are collected and requested
     * at the end, and the store reply calls this method again, so a first pass may show no prices
     * and a second pass fills them.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void updateViews() {
        PurchasableItem mainItem = getMainPurchasableItem();
        Guide mainGuide = mainItem instanceof Guide ? (Guide) mainItem : null;

        GuideDataModel originalGuideDataModel = getGuideDataModel();

        // The current purchasable item may be a package even when the main item is a guide;
        // guideItem falls back to the main guide so guide state still reflects it.
        PurchasableItem guideItem = getGuide();
        PackageDeal packageDeal = getPackageDeal();

        boolean isUnlimitedPackage = packageDeal != null
            && getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();

        boolean isDecoyPackage = packageDeal != null
                && getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();


        if (guideItem == null) {
            guideItem = mainGuide;
        }

        PackageDataModel originalDecoyPackageDataModel = getDecoyPackageDataModel();
        PackageDeal originalDecoyPackage = getDecoyPackage();

        PackageDataModel originalUnlimitedPackageDataModel = getUnlimitedPackageDataModel();
        PackageDeal originalUnlimitedPackage = getUnlimitedPackage();

        PackageDeal originalGiftUnlimitedPackage = getGiftUnlimitedPackage();

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        // Each lookup yields null until the store has returned details for that product id; null
        // is treated as price unknown and not bought.
        InAppPurchaseInformation guideInAppPurchaseInformation = guideItem != null ?
            mInAppPurchaseInfo.get(((Guide) guideItem).getInAppProductId()) : null;
        InAppPurchaseInformation originalDecoyPackageInAppPurchaseInformation = originalDecoyPackage != null ?
                mInAppPurchaseInfo.get(originalDecoyPackage.getInAppProductId()) : null;
        InAppPurchaseInformation originalUnlimitedPackageInAppPurchaseInformation = originalUnlimitedPackage != null ?
                mInAppPurchaseInfo.get(originalUnlimitedPackage.getInAppProductId()) : null;
        InAppPurchaseInformation inAppPurchaseInformationOfOriginalPermanentPremium = originalGiftUnlimitedPackage != null ?
                mInAppPurchaseInfo.get(originalGiftUnlimitedPackage.getInAppProductId()) : null;

        // Bought means the store reports a purchase date; linked means the server-side model ties
        // the item to the signed-in user. Either one counts as owned in the checks below.
        final boolean isBoughtGuide = guideInAppPurchaseInformation != null && guideInAppPurchaseInformation.getPurchaseDate() != null;
        final boolean isLinkedGuide = originalGuideDataModel != null && originalGuideDataModel.isValue() &&
                originalGuideDataModel.getLinkedUserId() == signedInUserId;
        final boolean isValidCouponGuide = hasValidCouponGuideForFree();

        final boolean isBoughtDecoy = originalDecoyPackageInAppPurchaseInformation != null &&
                originalDecoyPackageInAppPurchaseInformation.getPurchaseDate() != null;
        final boolean isLinkedDecoy = originalDecoyPackageDataModel != null &&
                originalDecoyPackageDataModel.getLinkedUserId() == signedInUserId;

        final boolean isBoughtUnlimited = originalUnlimitedPackageInAppPurchaseInformation != null &&
                originalUnlimitedPackageInAppPurchaseInformation.getPurchaseDate() != null;
        final boolean isLinkedUnlimited = originalUnlimitedPackageDataModel != null &&
                originalUnlimitedPackageDataModel.getLinkedUserId() == signedInUserId;

        // Deletion is offered only when upgrading an already downloaded main guide with deletion
        // enabled.
        if (mainGuide != null && mIsUpgrade && mEnableDeletion) {
            mDeleteGuide.setVisibility(View.VISIBLE);
        } else {
            mDeleteGuide.setVisibility(View.GONE);
        }

        // Free preview applies only to premium guides that are not upgrades and that the user does
        // not already get through ownership, the unlimited package or a free coupon.
        if (mainGuide != null &&
                mainGuide.getProductType() == GuideProductType.PREMIUM &&
                !isLinkedUnlimited &&
                !mIsUpgrade &&
                !isLinkedGuide &&
                !isBoughtGuide &&
                !isValidCouponGuide) {
            mFreePreview.setVisibility(View.VISIBLE);
        } else {
            mFreePreview.setVisibility(View.GONE);
        }

        View couponView = getCouponButton();
        if (couponView != null) {
            // Coupon and restore buttons are hidden once the item being shown is owned: a guide
            // through link, purchase or free coupon, or the selected package role through link or
            // purchase.
            couponView.setVisibility(((guideItem != null && (isLinkedGuide || isBoughtGuide || isValidCouponGuide)) ||
                            (isUnlimitedPackage && (isLinkedUnlimited || isBoughtUnlimited)) ||
                            (isDecoyPackage && (isLinkedDecoy || isBoughtDecoy))) ?
                    View.GONE :
                    View.VISIBLE);
        }

        View restoreView = getRestorePurchaseButton();
        if (restoreView != null) {
            restoreView.setVisibility(((guideItem != null && (isLinkedGuide || isBoughtGuide || isValidCouponGuide)) ||
                            (isUnlimitedPackage && (isLinkedUnlimited || isBoughtUnlimited)) ||
                            (isDecoyPackage && (isLinkedDecoy || isBoughtDecoy))) ?
                    View.GONE :
                    View.VISIBLE);
        }

        // Collects product ids that still lack store details; updateInAppPurchaseInformation
        // requests them, and the reply comes back through onInAppInformationRetrieved.
        List<String> packageDealsToUpdate = new ArrayList<>(3);

        // A mini guide that is not upgraded is offered for free on the single guide card and for sale on the decoy card
        boolean isMiniGuideOffer = guideItem != null && ((Guide) guideItem).getProductType() == GuideProductType.MINI && !mIsUpgrade;

        // In the mini offer the decoy card carries the guide: an unlock title while nothing is
        // owned, otherwise the mini choice title.
        if (isMiniGuideOffer) {
            mDecoyPackageCardTitle.setText(!isLinkedGuide && !isBoughtGuide && !isValidCouponGuide && !isLinkedUnlimited && !isBoughtUnlimited ?
                    getString(R.string.purchase_action_title_unlock_features) :
                    getString(R.string.billing_choice_title, getString(R.string.guide_type_mini)));
        } else {
            mDecoyPackageCardTitle.setText(getString(R.string.guide_purchase_decoy_package_title));
        }
        mUnlimitedPackageCardTitle.setText(getString(R.string.guide_purchase_unlimited_package_title));
        mUnlimitedPackageCardSubtitle.setVisibility(View.VISIBLE);

        // FLOOR keeps every displayed price from rounding up; the same mode is used in
        // decorateDiscountView.
        RoundingMode roundingMode = RoundingMode.FLOOR;

        // A main package that is already owned hides the single guide card, since nothing is left
        // to compare against.
        if (guideItem == null && ((isDecoyPackage && (isLinkedDecoy || isBoughtDecoy)) ||
                (isUnlimitedPackage && (isLinkedUnlimited || isBoughtUnlimited)))) {
            mSingleGuideCard.setVisibility(View.GONE);
        } else if (!isLinkedGuide && !isBoughtGuide && !isValidCouponGuide) {
            // Unknown guide price: the id is queued, and in the mini offer the single guide card
            // shows a capitalized free label with its total hidden.
            if (guideItem != null && guideInAppPurchaseInformation == null) {
                if (isMiniGuideOffer) {
                    mSingleGuideCardPricePerGuide.setText(StringUtils.capitalize(getString(R.string.data_mgmt_upgrade_button_free_price)));
                    mSingleGuideCardPrice.setVisibility(View.GONE);
                }
                packageDealsToUpdate.add(((Guide) guideItem).getInAppProductId());
            } else {
                // Known price, or the fake single guide when no guide exists. With the fallback
                // fake package the total template receives 1.99 in EUR and the per-guide line
                // shows the same amount followed by " / " and the item label. A real guide uses
                // getStoreCurrencyCode, and a null currency leaves the texts unchanged.
                TextView guidePriceText = isMiniGuideOffer ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
                TextView guidePricePerGuideText = isMiniGuideOffer ? mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;
                double unformattedGuidePrice = guideItem == null ?
                        mFakeSingleGuide.getPrice() : guideInAppPurchaseInformation.getUnformattedPrice();
                String guideCurrencyCode = guideItem == null ? mFakeSingleGuide.getCurrency() : getStoreCurrencyCode();
                if (guideCurrencyCode != null) {
                    String formattedGuidePrice = PriceDecorationHelper.formatPrice(unformattedGuidePrice,
                            guideCurrencyCode, roundingMode, true);
                    guidePriceText.setText(getString(R.string.guide_purchase_price_total_template, formattedGuidePrice));
                    guidePricePerGuideText.setText(new StringBuilder()
                            .append(formattedGuidePrice)
                            .append(" / ")
                            .append(getString(R.string.purchase_price_item)).toString());
                }
            }
        } else {
            // Owned guide: the mini offer drops the single guide card, and the price line becomes
            // a purchased label if linked or a free label otherwise, with the total hidden.
            if (isMiniGuideOffer &&
                    (isLinkedGuide || isBoughtGuide || isValidCouponGuide || isBoughtUnlimited || isLinkedUnlimited)) {
                mSingleGuideCard.setVisibility(View.GONE);
            }
            TextView guidePriceText = isMiniGuideOffer ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
            TextView guidePricePerGuideText = isMiniGuideOffer ? mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;
            guidePricePerGuideText.setText(StringUtils.capitalize(getString(isLinkedGuide ?
                    R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price)));
            guidePriceText.setVisibility(View.GONE);
        }

        // The decoy package block is skipped in the mini offer because the decoy card already
        // shows the guide there.
        if (guideItem == null || ((Guide) guideItem).getProductType() != GuideProductType.MINI || mIsUpgrade) {
            // The decoy card shows when it is the main item, or when neither the guide nor a
            // selected unlimited package is owned. Otherwise it is hidden.
            if (originalDecoyPackage != null && (isDecoyPackage ||
                    (guideItem == null || !isLinkedGuide && !isBoughtGuide && !isValidCouponGuide) &&
                            (!isUnlimitedPackage || !isLinkedUnlimited && !isBoughtUnlimited))) {
                if (isLinkedDecoy || isBoughtDecoy) {
                    mDecoyPackageCardPricePerGuide.setText(getString(isLinkedDecoy ?
                            R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price));
                    mDecoyPackageCardPrice.setVisibility(View.GONE);

                    // An owned decoy shows a purchased or free label; its action stays clickable
                    // only if bought but not linked to the signed-in user.
                    mDecoyPackageCardAction.setClickable(!isLinkedDecoy);
                } else if (originalDecoyPackageInAppPurchaseInformation != null || mIsMiniapp && originalDecoyPackage.getPrice() != 0.0 && originalDecoyPackage.getCurrency() != null) {
                    double unformattedDecoyPackagePrice = originalDecoyPackageInAppPurchaseInformation != null ?
                        originalDecoyPackageInAppPurchaseInformation.getUnformattedPrice() : (mIsMiniapp ? originalDecoyPackage.getPrice() : 0);
                    String decoyCurrencyCode = originalDecoyPackageInAppPurchaseInformation != null ? originalDecoyPackageInAppPurchaseInformation.getCurrencyCode() :
                            (mIsMiniapp ? originalDecoyPackage.getCurrency() : getStoreCurrencyCode());
                    mDecoyPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
                            PriceDecorationHelper.formatPrice(unformattedDecoyPackagePrice,
                                    decoyCurrencyCode,
                                    roundingMode,
                                    true)));

                    mDecoyPackageCardPricePerGuide.setText(new StringBuilder()
                            .append(PriceDecorationHelper.formatPrice(unformattedDecoyPackagePrice / (double) originalDecoyPackage.getUsesPerClient(),
                                    decoyCurrencyCode,
                                    roundingMode,
                                    true))
                            .append(" / ")
                            .append(getString(R.string.purchase_price_item)).toString());
                } else {
                    packageDealsToUpdate.add(originalDecoyPackage.getInAppProductId());
                }
            } else {
                mDecoyPackageCard.setVisibility(View.GONE);
            }
        }

        // Same visibility rule as the decoy block, mirrored: shown when it is the main item or
        // when neither the guide nor a selected decoy package is owned.
        if (originalUnlimitedPackage != null && (isUnlimitedPackage ||
                (guideItem == null || !isLinkedGuide && !isBoughtGuide && !isValidCouponGuide) &&
                        (!isDecoyPackage || !isLinkedDecoy && !isBoughtDecoy))) {
            if (isLinkedUnlimited || isBoughtUnlimited) {
                mUnlimitedPackageCardPricePerGuide.setText(getString(isLinkedUnlimited ?
                        R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price));
                mUnlimitedPackageCardPrice.setVisibility(View.GONE);

                // An owned unlimited package loses its best-offer highlight as well as its total.
                mUnlimitedPackageCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);

                mUnlimitedPackageCardAction.setClickable(!isLinkedUnlimited);
            } else if (originalUnlimitedPackageInAppPurchaseInformation != null || mIsMiniapp && originalUnlimitedPackage.getPrice() != 0.0 && originalUnlimitedPackage.getCurrency() != null) {
                double unformattedUnlimitedPackagePrice = originalUnlimitedPackageInAppPurchaseInformation != null ? originalUnlimitedPackageInAppPurchaseInformation.getUnformattedPrice() :
                        (mIsMiniapp ? originalUnlimitedPackage.getPrice() : 0);
                String unlimitedCurrencyCode = originalUnlimitedPackageInAppPurchaseInformation != null ? originalUnlimitedPackageInAppPurchaseInformation.getCurrencyCode() :
                        (mIsMiniapp ? originalUnlimitedPackage.getCurrency() : getStoreCurrencyCode());
                // Unlike the decoy package, the per-guide figure divides by
                // mDiscountCalculationGuideCount, not by uses per client.
                final double discountPricePerGuide = unformattedUnlimitedPackagePrice / (double) mDiscountCalculationGuideCount;
                mUnlimitedPackageCardPrice.setText(
                        getString(R.string.guide_purchase_price_total_template,
                                PriceDecorationHelper.formatPrice(unformattedUnlimitedPackagePrice,
                                        unlimitedCurrencyCode, roundingMode, true)));

                mUnlimitedPackageCardPricePerGuide.setText(new StringBuilder()
                        .append(PriceDecorationHelper.formatPrice(discountPricePerGuide, unlimitedCurrencyCode, roundingMode, true))
                        .append(" / ")
                        .append(getString(R.string.purchase_price_item)).toString());
            } else {
                packageDealsToUpdate.add(originalUnlimitedPackage.getInAppProductId());
            }
        } else {
            mUnlimitedPackageCard.setVisibility(View.GONE);
        }

        // The gift card appears only for a main guide when the user is linked to the unlimited
        // package. Without store details for the gift product it is shown with its id queued.
        if (originalGiftUnlimitedPackage != null && isLinkedUnlimited && mOriginalGuide != null && originalGiftUnlimitedPackage != null) {

            if (inAppPurchaseInformationOfOriginalPermanentPremium == null) {
                mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
                packageDealsToUpdate.add(originalGiftUnlimitedPackage.getInAppProductId());
            } else {
                mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
                double unformattedGiftUnlimitedPackagePrice = inAppPurchaseInformationOfOriginalPermanentPremium.getUnformattedPrice();
                // The gift price uses the first currency found among the stored store details, not
                // one tied to the gift product.
                String giftUnlimitedCurrencyCode = getStoreCurrencyCode();
                final double discountPricePerGuide = unformattedGiftUnlimitedPackagePrice / (double) mDiscountCalculationGuideCount;
                mGiftUnlimitedPackageCardPrice.setText(
                        getString(R.string.guide_purchase_price_total_template,
                                PriceDecorationHelper.formatPrice(unformattedGiftUnlimitedPackagePrice,
                                        giftUnlimitedCurrencyCode, roundingMode, true)));

                mGiftUnlimitedPackageCardPricePerGuide.setText(new StringBuilder()
                        .append(PriceDecorationHelper.formatPrice(discountPricePerGuide, giftUnlimitedCurrencyCode, roundingMode, true))
                        .append(" / ")
                        .append(getString(R.string.purchase_price_item)).toString());
            }
        } else {
            mGiftUnlimitedPackageCard.setVisibility(View.GONE);
        }

        boolean guidePurchased = guideItem != null && (isLinkedGuide || isBoughtGuide || isValidCouponGuide);
        boolean unlimitedPurchased = isUnlimitedPackage && (isLinkedUnlimited || isBoughtUnlimited);
        boolean decoyPurchased = isDecoyPackage && (isLinkedDecoy || isBoughtDecoy);

        // If anything shown is already owned, only the gift card gets a strike-through discount.
        // Otherwise the guide, decoy and unlimited originals are decorated against their
        // discounted clones.
        if (guidePurchased || unlimitedPurchased || decoyPurchased) {
            if (originalGiftUnlimitedPackage != null) {
                decorateDiscountView(mOriginalGiftUnlimitedPackage,
                        getDiscountedPurchasableItem(mOriginalGiftUnlimitedPackage.getInAppProductId()));
            }
        } else {
            decorateDiscountViews(Arrays.<PurchasableItem>asList(mOriginalGuide, mOriginalDecoyPackage, mOriginalUnlimitedPackage));
        }

        // Sends the queued ids; an empty list still goes to the base method.
        updateInAppPurchaseInformation(packageDealsToUpdate);

        // Checks again whether a coupon makes the guide free, preferring the guide deeplink code
        // over the universal one. The dialog and in-progress guards stop repeated updateViews
        // calls from issuing overlapping requests.
        if (!isLinkedGuide && !isValidCouponGuide && guideItem != null && !getDialogManager().isShowingDialog() && !isHasValidRequestInProgress()) {
            sendHasValidCouponRequest(guideItem, mDeeplinkCouponCode != null ? mDeeplinkCouponCode : mDeeplinkUniversalCouponCode, false);
        }

        mVisibleProductCards.clear();
        for (View card : mProductCards) {
            if (card.getVisibility() == View.VISIBLE) {
                mVisibleProductCards.add(card);
            }
        }
        // A lone visible card loses its bottom divider.
        if (mVisibleProductCards.size() == 1) {
            mVisibleProductCards.get(0).findViewById(R.id.list_item_divider).setVisibility(View.GONE);
        }

        // The footer shows when free preview, coupon or delete is visible; the restore button does
        // not count.
        boolean hasButtons = (mFreePreview != null && mFreePreview.getVisibility() == View.VISIBLE) ||
                (couponView != null && couponView.getVisibility() == View.VISIBLE) ||
                (mDeleteGuide != null && mDeleteGuide.getVisibility() == View.VISIBLE);
        showFooter(hasButtons);
    }

    /**
     * Returns the currency of the first non-null entry in the HashMap, so which product supplies
     * it is not defined. With no store details it falls back to the user's preferred currency,
     * which may be null.
     */
    private String getStoreCurrencyCode() {
        for (InAppPurchaseInformation inAppPurchaseInformation : mInAppPurchaseInfo.values()) {
            if (inAppPurchaseInformation != null) {
                return inAppPurchaseInformation.getCurrencyCode();
            }
        }
        return DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
    }

    /**
     * Shows a discounted item as a struck-through original price followed by the discount price,
     * in the card that the discounted item's role maps to.
     */
    @Override
    protected void decorateDiscountView(PurchasableItem original, PurchasableItem discounted) {
        if (original == null || discounted == null) {
            return;
        }

        InAppPurchaseInformation originalIAPI = mInAppPurchaseInfo.get(original.getInAppProductId());
        InAppPurchaseInformation discountedIAPI = mInAppPurchaseInfo.get(discounted.getInAppProductId());

        Guide discountedGuide = discounted instanceof Guide ? (Guide) discounted : null;
        PackageDeal discountedPackage = discounted instanceof PackageDeal ? (PackageDeal) discounted : null;

        boolean isUnlimitedPackage = discountedPackage != null
                && getResources().getInteger(R.integer.unlimited_package_coupon_id)
                    == discountedPackage.getCouponId();

        boolean isDecoyPackage = discountedPackage != null
                && getResources().getInteger(R.integer.decoy_package_coupon_id)
                    == discountedPackage.getCouponId();

        boolean isGiftUnlimitedPackage = discountedPackage != null
                && getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)
                    == discountedPackage.getCouponId();

        // Without store details, package roles fall back to the package's own price and everything
        // else to 0. Discounted package clones have price 0, so they are skipped until their store
        // details arrive.
        double originalPrice = originalIAPI != null ? originalIAPI.getUnformattedPrice() :
                ((isUnlimitedPackage || isDecoyPackage || isGiftUnlimitedPackage) ?
                ((PackageDeal) original).getPrice() : 0);

        double discountPrice = discountedIAPI != null ? discountedIAPI.getUnformattedPrice() :
                ((isUnlimitedPackage || isDecoyPackage || isGiftUnlimitedPackage) ?
                        ((PackageDeal) discounted).getPrice() : 0);

        // Both prices are formatted in the preferred currency, or EUR if none is set, not in the
        // store's currency.
        String currency = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        if (currency == null) {
            currency = "EUR";
        }

        // Target views follow the same mapping as updateViews: a non-upgraded mini guide goes to
        // the decoy card, other guides to the single guide card, and packages to the card of their
        // role.
        TextView pricePerGuideTextView = discountedGuide != null ?
                (discountedGuide.getProductType() == GuideProductType.MINI && !mIsUpgrade ?
                    mDecoyPackageCardPricePerGuide :
                    mSingleGuideCardPricePerGuide) :
                    (isUnlimitedPackage ? mUnlimitedPackageCardPricePerGuide :
                            (isDecoyPackage ? mDecoyPackageCardPricePerGuide :
                                (isGiftUnlimitedPackage ? mGiftUnlimitedPackageCardPricePerGuide : null)));

        TextView priceTextView = discountedGuide != null ?
                (discountedGuide.getProductType() == GuideProductType.MINI && !mIsUpgrade ?
                        mDecoyPackageCardPrice :
                        mSingleGuideCardPrice) :
                        (isUnlimitedPackage ? mUnlimitedPackageCardPrice :
                                (isDecoyPackage ? mDecoyPackageCardPrice :
                                    (isGiftUnlimitedPackage ? mGiftUnlimitedPackageCardPrice : null)));

        // A zero price on either side, or an item with no matching card, leaves the card text
        // unchanged.
        if (originalPrice == 0 || discountPrice == 0 || pricePerGuideTextView == null || priceTextView == null) {
            return;
        }

        final RoundingMode roundingMode = RoundingMode.FLOOR;
        String originalPriceFormatted = PriceDecorationHelper.formatPrice(originalPrice, currency, roundingMode, true);
        String discountPriceFormatted = PriceDecorationHelper.formatPrice(discountPrice, currency, roundingMode, true);

        String concat = "  " + originalPriceFormatted + "  " + discountPriceFormatted;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(concat);
        // The span runs from index 1 to the length minus the discount text minus 1. With two
        // 5-character prices the text is 14 characters long and the span covers 1 to 8: the
        // original price plus one space on each side.
        spannableStringBuilder.setSpan(new StrikethroughSpan(), 1,
                concat.length() - discountPriceFormatted.length() -1,Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        priceTextView.setText(spannableStringBuilder, TextView.BufferType.EDITABLE);

        // A guide shows the discount price per item unchanged. Packages divide it by the guide
        // count (unlimited and gift) or by uses per client (decoy).
        if (discountedGuide != null) {
            pricePerGuideTextView.setText(new StringBuilder().append(discountPriceFormatted).append(" / ").append(getString(R.string.purchase_price_item)).toString());
        } else {
            pricePerGuideTextView.setText(new StringBuilder()
                    .append(PriceDecorationHelper.formatPrice(discountPrice / (double) (isUnlimitedPackage || isGiftUnlimitedPackage ? mDiscountCalculationGuideCount : discountedPackage.getUsesPerClient()), currency, roundingMode, true))
                    .append(" / ")
                    .append(getString(R.string.purchase_price_item)).toString());
        }
    }

    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {
        // Looks up the current purchasable item, which may be a discounted clone with its own
        // product id.
        return mInAppPurchaseInfo.get(getPurchasableItem().getInAppProductId());
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformation) {
        // An empty reply is logged and ignored, so the cards keep their current texts.
        if (inAppPurchaseInformation == null || inAppPurchaseInformation.isEmpty()) {
            TwLog.w(getClass(), "Could not retrieve in-app purchase information!");
            return;
        }
        super.onInAppInformationRetrieved(inAppPurchaseInformation);

        // The base class is updated even when detached, but the fields and views here are touched
        // only while the fragment is added.
        if (!isAdded()) {
            TwLog.w(getClass(), "Fragment already detached from Activity!");
            return;
        }

        PackageDeal unlimitedPackage = getUnlimitedPackage();
        PackageDeal decoyPackage = getDecoyPackage();
        PackageDeal guideAsGiftUnlimitedPackage = getGiftUnlimitedPackage();
        Guide guide = getGuide();

        // Every entry is stored by product id. Entries matching the guide or a package role also
        // push the store's formatted price into that item. The guide check comes first, so an id
        // matching several roles updates only the first.
        for (InAppPurchaseInformation iapi : inAppPurchaseInformation) {
            mInAppPurchaseInfo.put(iapi.getInAppProductId(), iapi);
            if (guide != null && iapi.getInAppProductId().equals(guide.getInAppProductId())) {
                getTransientGuide().setFormattedPrice(iapi.getPrice());
            } else if (unlimitedPackage != null && iapi.getInAppProductId().equals(unlimitedPackage.getInAppProductId()) ) {
                unlimitedPackage.setFormattedPrice(iapi.getPrice());
            } else if (decoyPackage != null && iapi.getInAppProductId().equals(decoyPackage.getInAppProductId())) {
                decoyPackage.setFormattedPrice(iapi.getPrice());
            } else if (guideAsGiftUnlimitedPackage != null &&
                    iapi.getInAppProductId().equals(guideAsGiftUnlimitedPackage.getInAppProductId())) {
                guideAsGiftUnlimitedPackage.setFormattedPrice(iapi.getPrice());
            }
        }

        // Redraws with the new prices; ids still missing are queued again.
        updateViews();
    }

    @Override
    public void refreshAfterPurchase(Bundle b) {
        Guide guide = getGuide();
        boolean isAdShown = false;
        if (guide != null) {
            // The message codes are the values named by the existing inline comments: deletion
            // starts an OnGuideDeletedTask on the thread pool, download completion navigates.
            int message = b.getInt("GuideBillingRefreshAfterPurchase_Message");
            switch (message) {
                case 22: // guide deleted
                    new OnGuideDeletedTask(guide, (AbstractFragmentActivity) getActivity()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 25: // guide downloaded
                    setDownloadFinished(true);
                    // If the interstitial is showing, navigation and finishing are left to
                    // onAdClosed, which checks mIsDownloadFinished set just above.
                    isAdShown = mInterstitial != null && mInterstitial.isShown();
                    if (!mIsUpgrade && !isAdShown) {
                        Intent intent = ActivityHelper.createCoverflowIntent(this, guide);
                        intent.putExtra("KEY_FIRST_OPEN", true);
                        startActivity(intent);
                    }

                    if (!isAdShown) {
                        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
                        UserAccountManager userAccountManager = UserAccountManager.getInstance();
                        // The AppPrompter advertisement is shown for a purchased guide unless the
                        // other post-download dialog should show; its message depends on whether a
                        // coupon code exists for the original guide. The activity finishes either
                        // way.
                        if (guideList.isPurchased(mTransientGuide.getGuideId(), userAccountManager.getSignedInUserId()) &&
                                !MastercardAustriaPostDownloadDialogFragment.shouldShow(mTransientGuide)) {

                            AppPrompter.showTripcloudAdvertisement(getActivity(),
                                getString(getCouponCode(mOriginalGuide.getInAppProductId()) != null ?
                                    R.string.tripcloud_advertisement_message_guide_coupon_redemption
                                    : R.string.tripcloud_advertisement_message_guide_purchase));
                        }

                        getActivity().finish();
                    }
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Every click needs a connection; without one the base handler is not reached either.
        if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) return;
        super.onClick(v);

        PurchasableItem mainItem = getMainPurchasableItem();
        Guide mainGuide = mainItem instanceof Guide ? (Guide) mainItem : null;


        PurchasableItem guideItem = getGuide();
        PackageDeal packageItem = getPackageDeal();

        // The current purchasable item may be a package after a package tap, so guide actions fall
        // back to the main guide.
        if (guideItem == null) {
            guideItem = mainGuide;
        }

        Guide g = null;
        // Ids are the role ids set in onCreateView; in the mini offer the single guide card sends
        // free_preview and the decoy card sends single_guide_card.
        switch (v.getId()) {
            case R.id.copyright_info:
                getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
                break;
            case R.id.single_guide_card:

                // With a package as main item this card stands for the fake single guide, so it
                // opens guide search and closes this screen.
                if (mainGuide == null) {
                    startActivity(SearchGuidesActivity.newIntent(getActivity()));
                    finish();
                    return;
                } else {
                    g = (Guide) guideItem;
                    setPurchasableItem(g);
                    if (mIsUpgrade) {
                        AnalyticsManager.getInstance().logUpgradeClicked(g);
                    } else {
                        AnalyticsManager.getInstance().logPurchaseClicked(g);
                    }

                    boolean isPendingPaidRestore = isPendingPaidRestore();

                    // A pending paid restore asks to confirm a download, a free coupon purchases
                    // directly through startPurchase, and everything else goes through store
                    // billing.
                    if (hasValidCouponGuideForFree() || isPendingPaidRestore) {
                        if (isPendingPaidRestore) {
                            String message = getString(R.string.restore_purchase_fragment_download_prompt,
                                    g.getTitle());

                            confirmDownloadDialog(message, false);
                        } else {
                            startPurchase(g);
                        }
                    } else {
                        startMarketBilling(g);
                    }

                }
                break;
            case R.id.free_preview:
                g = (Guide) guideItem;
                setPurchasableItem(g);

                // The info dialog is skipped only for a mini guide whose info card was expanded.
                // Orientation is locked while the dialog is open and unlocked when it is
                // dismissed.
                if (!mFreeInfoExpanded || g == null || g.getProductType() != GuideProductType.MINI) {
                    ActivityHelper.lockOrientation(getActivity());
                    getDialogManager().showPromptUser(null, null, mPreviewInfoContainer,
                            getString(R.string.purchase_preview_info_action_free),
                            getString(R.string.billing_choice_cancel), null,
                            ContextCompat.getColor(getActivity(),
                                    R.color.launcher_icon_background))
                            .setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startFreePreviewFlow();
                                    }
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ActivityHelper.unlockOrientation(getActivity());
                                }
                            });
                } else {
                    startFreePreviewFlow();
                }
                break;
            case R.id.delete_guide:
                g = (Guide) guideItem;
                setPurchasableItem(g);
                AnalyticsManager.getInstance().logDeleteGuideClicked(g);
                // The dialog listener needs a final reference to the guide to delete after a
                // positive answer.
                final PurchasableItem finalG = g;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteGuide((Guide) finalG);
                        }
                    }
                };
                getDialogManager()
                        .showQuestion(getString(R.string.guide_menu_delete),
                                getString(R.string.data_mgmt_confirm_delete_all),
                                getString(R.string.dialog_yes),
                                getActivity().getString(R.string.dialog_no))
                        .setOnClickListener(listener);
                break;
            case R.id.gift_unlimited_package_card:
                startActivity(GiftUnlimitedPackageActivity.newIntent(mOriginalGiftUnlimitedPackage, getActivity(),
                        PurchaseSource.GUIDE_PURCHASE));
                break;
            case R.id.unlimited_package_card:
            case R.id.decoy_package_card:
                PackageDeal pack = null;
                // The current item is reused if it already is the tapped package role, since it
                // may be a discounted clone. Otherwise the role's getter supplies it, and an error
                // toast is shown if that package is missing.
                if (packageItem != null && packageItem.getCouponId() == (v.getId() == R.id.unlimited_package_card ? getResources().getInteger(R.integer.unlimited_package_coupon_id) : getResources().getInteger(R.integer.decoy_package_coupon_id))) {
                    pack = packageItem;
                }

                if (pack == null) {
                    pack = v.getId() == R.id.unlimited_package_card ? getUnlimitedPackage() : getDecoyPackage();
                    if (pack == null) {
                        showGenericErrorToast();
                        return;
                    }
                }

                setPurchasableItem(pack);
                addPackageMobileSale(pack);
                break;
        }
    }

    /**
     * Starts acquisition of the current guide with false as the third argument, where
     * handleGuidePurchase passes true, and with coupon ids of the original guide. The result
     * arrives as an AcquireGuide event.
     */
    private void startFreePreviewFlow() {
        Guide guide = getGuide();
        if (guide != null) {
            setPurchasableItem(guide);
            AnalyticsManager.getInstance().logPreviewClicked(guide);
            GuideManager.getInstance().acquireGuideAsync(
                    getTransientGuide(),
                    UserAccountManager.getInstance().getSignedInUser(),
                    false, LocationManager.getInstance().getLastKnownLocation(),
                    mInAppPurchaseInfo.get(guide.getInAppProductId()),
                    getCouponId(mOriginalGuide.getInAppProductId()),
                    getDiscountedCouponId(mOriginalGuide.getInAppProductId()));

        } else {
            showGenericErrorToast();
        }
    }

    /**
     * Outside a miniapp packages go through store billing. In a miniapp the unlimited package
     * opens an upsell activity, and other packages record an upsell intent on the server before
     * handing off.
     */
    private void addPackageMobileSale(final PackageDeal pack) {
        if (!mIsMiniapp) {
            AnalyticsManager.getInstance().logPurchaseClicked(pack);
            startMarketBilling(pack);
        } else if (pack.getCouponId() ==  getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
            startActivity(MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()));
        } else {
            User user = UserAccountManager.getInstance().getSignedInUser();

            ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(),
                getLanguage(),
                getResources().getInteger(R.integer.single_guide_app_guide_id),
                user == null ? null : user.getIdentityProvider(),
                pack.getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id) ?
                        SetUpsellIntentRequest.UpsellIntentType.DECOY_PACKAGE_UPSELL : SetUpsellIntentRequest.UpsellIntentType.NONE);
            // The container app is opened by component name when installed; otherwise an external
            // URL intent is used. NEW_TASK is added since the target runs in another app.
            final String appId = getString(R.string.application_id_container_app);
            Intent tmpIntent;
            if (ActivityHelper.isAppInstalled(getApplicationContext(), appId)) {
                ComponentName componentName = new ComponentName(appId, Main.class.getName());
                tmpIntent = new Intent();
                tmpIntent.setComponent(componentName);
            } else {
                tmpIntent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_decoy));
            }

            tmpIntent.setFlags(tmpIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

            final Intent finalIntent = tmpIntent;
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            // The waiting dialog stays up for 500 ms before the hand-off; a destroyed view cancels
            // the launch.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed()) return;
                    dismissWaitingDialog();
                    ActivityHelper.lockOrientation(getActivity());
                    startActivity(finalIntent);
                }
            }, 500);
        }
    }

    /**
     * A non-empty coupon code always shows the message. Without one it shows only when gift mode
     * is off and neither the main item nor the coupon's item is bought or linked to the signed-in
     * user.
     */
    @Override
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem couponValid, int couponId, String couponCode) {
        PurchasableItem mainItem = getMainPurchasableItem();

        InAppPurchaseInformation mainFeatureInAppInformation = mInAppPurchaseInfo.get(mainItem.getInAppProductId());
        InAppPurchaseInformation couponValidInAppInformation = mInAppPurchaseInfo.get(couponValid.getInAppProductId());

        GuideManager guideManager = GuideManager.getInstance();
        GuideDataModel couponValidGuideDataModel = couponValid instanceof Guide ?
                guideManager.getCurrentGuideList().getGuideDataModel(((Guide) couponValid).getGuideId()) :
                null;

        PackageDataModel couponValidPackageDataModel = couponValid instanceof PackageDeal ? guideManager
                .getCurrentPackageList().getPackageDataModel(((PackageDeal) couponValid).getCouponId()) : null;

        GuideDataModel mainFeatureGuideDataModel = mainItem instanceof Guide ?
                guideManager.getCurrentGuideList().getGuideDataModel(((Guide) mainItem).getGuideId()) :
                null;

        PackageDataModel mainFeaturePackageDataModel = mainItem instanceof PackageDeal ?
                guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) mainItem).getCouponId()) :
                null;

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        return (couponCode != null && !couponCode.isEmpty()) ||
                (!isGiftUnlimitedPackageEnabled() &&
                        (mainFeatureInAppInformation == null || mainFeatureInAppInformation.getPurchaseDate() == null) &&
                        (couponValidInAppInformation == null || couponValidInAppInformation.getPurchaseDate() == null) &&
                        (mainFeatureGuideDataModel == null || mainFeatureGuideDataModel.getLinkedUserId() != signedInUserId) &&
                        (mainFeaturePackageDataModel == null || mainFeaturePackageDataModel.getLinkedUserId() != signedInUserId) &&
                        (couponValidGuideDataModel == null || couponValidGuideDataModel.getLinkedUserId() != signedInUserId) &&
                        (couponValidPackageDataModel == null || couponValidPackageDataModel.getLinkedUserId() != signedInUserId));
    }


    /**
     * Gift mode requires a main guide, an existing gift package and an unlimited package data
     * model with a package deal that the signed-in user bought or is linked to.
     */
    private boolean isGiftUnlimitedPackageEnabled() {
        PackageDataModel originalUnlimitedPackageDataModel = getUnlimitedPackageDataModel();
        PackageDeal unlimitedPackage = originalUnlimitedPackageDataModel != null ? originalUnlimitedPackageDataModel.getPackageDeal() : null;
        InAppPurchaseInformation originalUnlimitedPackageInAppPurchaseInformation = unlimitedPackage != null ?
                mInAppPurchaseInfo.get(unlimitedPackage.getInAppProductId()) : null;

        PackageDeal originalGiftUnlimitedPackage = getGiftUnlimitedPackage();

        return mOriginalGuide != null &&
                originalGiftUnlimitedPackage != null &&
                originalUnlimitedPackageDataModel != null &&
                originalUnlimitedPackageDataModel.getPackageDeal() != null &&
                (originalUnlimitedPackageInAppPurchaseInformation != null && originalUnlimitedPackageInAppPurchaseInformation.getPurchaseDate() != null ||
                        originalUnlimitedPackageDataModel.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId());

    }

    @Override
    public void onSuccessfulPurchase(String productCode) {
        super.onSuccessfulPurchase(productCode);
    }

    @Override
    public String onGetCoverImageUrl(Context context) {
        PurchasableItem item = getMainPurchasableItem();
        return item instanceof Guide ? PhotoManager.getGuideCoverImagePath(context, ((Guide) item).getGuideId()) :
                item instanceof PackageDeal ? PhotoManager.getPackageCoverImageUrl(context, ((PackageDeal) item).getCoverMediaId()) : null;
    }

    @Override
    protected TextView getDiscountTextView() {
        PurchasableItem mainItem = getMainPurchasableItem();
        Guide mainGuide = mainItem instanceof Guide ? (Guide) mainItem : null;
        PackageDeal packageItem = mainItem instanceof PackageDeal ? (PackageDeal) mainItem : null;

        boolean isUnlimitedPackage = packageItem != null
                && getResources().getInteger(R.integer.unlimited_package_coupon_id)
                == packageItem.getCouponId();

        boolean isDecoyPackage = packageItem != null
                && getResources().getInteger(R.integer.decoy_package_coupon_id)
                == packageItem.getCouponId();

        boolean isGiftUnlimitedPackage = packageItem != null
                && getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)
                == packageItem.getCouponId();

        return mainGuide != null ? mSingleGuideCardPricePerGuide :
                isUnlimitedPackage ? mUnlimitedPackageCardPricePerGuide :
                        isDecoyPackage ? mDecoyPackageCardPricePerGuide :
                            isGiftUnlimitedPackage ? mGiftUnlimitedPackageCardPricePerGuide : null;
    }

    @Override
    protected Button getPurchaseButton() {
        return mPurchaseButton;
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        return getString(R.string.service_download_dialog_yes);
    }

    /**
     * Synchronized together with the volatile field so the write is published to the ad callback.
     */
    private synchronized void setDownloadFinished(boolean isFinished) {
        mIsDownloadFinished = isFinished;
    }

    /**
     * The transient guide is updated before the base class stores the item, so later
     * getTransientGuide calls match the new item.
     */
    @Override
    public void setPurchasableItem(PurchasableItem item) {
        if (item instanceof Guide) {
            setTransientGuide(item);
        }

        super.setPurchasableItem(item);
    }

    private void setTransientGuide(PurchasableItem item) {
        if (item instanceof Guide) {
            // A plain guide is replaced by its cached server-listed copy for its id and language;
            // a transient guide is kept as given.
            if (!(item instanceof TransientGuide)) {
                mTransientGuide = getTransientGuide((Guide) item);
            } else {
                mTransientGuide = (TransientGuide) item;
            }
        }
    }

    @Override
    protected void setDiscountedPurchasableItem(PurchasableItem original, PurchasableItem purchasableItem) {
        super.setDiscountedPurchasableItem(original, purchasableItem);
        // A discounted guide clone also becomes the transient guide, so purchase and download
        // flows use the discounted product id.
        setTransientGuide(purchasableItem);
    }

    private String getGuideDescription(GuideProductType type) {
        return "";
    }

    private String getUnlimitedPackageDescription() {
        return "";
    }

    private TransientGuide getTransientGuide() {
        return mTransientGuide;
    }

    /**
     * Answers the pending-restore prompt: positive on a value restore downloads or upgrades the
     * guide, otherwise a premium guide gets its preview and a mini guide its basic download.
     */
    private class PendingGuideRestoreDialogClickListener implements DialogInterface.OnClickListener {

        private boolean mIsValue;

        PendingGuideRestoreDialogClickListener(boolean isValue) {
            mIsValue = isValue;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PurchasableItem item = getMainPurchasableItem();
                if (item instanceof Guide) {
                    Guide guide = ((Guide) item);
                    if (mIsValue) {
                        downloadOrUpgrade(guide, false);
                    } else {
                        switch (guide.getProductType()) {
                            case PREMIUM:
                                downloadPreviewGuide(guide);
                                break;
                            case MINI:
                                downloadBasicGuide(guide);
                                break;
                        }
                    }
                }
            }
        }
    }

    private Guide getGuide() {
        PurchasableItem item = getPurchasableItem();
        return item instanceof Guide ? (Guide) getPurchasableItem() : null;
    }

    private PackageDeal getPackageDeal() {
        PurchasableItem item = getPurchasableItem();
        return item instanceof PackageDeal ? (PackageDeal) getPurchasableItem(): null;
    }

    private GuideDataModel getGuideDataModel() {
        Guide item = getGuide();
        return item != null ? GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(item.getGuideId()) : null;
    }

    /**
     * First call with no original reads the package list by coupon id and stores the result; later
     * calls return the discounted clone held by the base class, falling back to the original.
     */
    private PackageDeal getUnlimitedPackage() {
        PackageDeal discountedPackageDeal;
        if (mOriginalUnlimitedPackage == null) {
            PackageDataModel item = getUnlimitedPackageDataModel();
            discountedPackageDeal = item != null ? item.getPackageDeal() : null;
            if (discountedPackageDeal != null) {
                mOriginalUnlimitedPackage = discountedPackageDeal;
            }
        } else {
            discountedPackageDeal = (PackageDeal) getDiscountedPurchasableItem(mOriginalUnlimitedPackage.getInAppProductId());
            if (discountedPackageDeal == null) {
                discountedPackageDeal = mOriginalUnlimitedPackage;
            }
        }
        return discountedPackageDeal;
    }

    /**
     * Uses the first cached server package of type SINGLE_GUIDE_FAKE; otherwise it builds one with
     * the localized single guide title, an empty in-app id, 1.99 and EUR, which feed the single
     * guide card.
     */
    private PackageDeal getFakeSingleGuide() {
        GuideManager guideManager = GuideManager.getInstance();
        List<PackageDeal> packages = guideManager.getCachedServerListedPackages(getLanguage());
        for (PackageDeal packageDeal : packages) {
            if (packageDeal.getType() == PackageType.SINGLE_GUIDE_FAKE) {
                return packageDeal;
            }
        }
        PackageDeal packageDeal = new PackageDeal();
        packageDeal.setProductTitle(getString(R.string.guide_purchase_fragment_single_guide_title));
        packageDeal.setInAppId("");
        packageDeal.setPrice(1.99f);
        packageDeal.setCurrency("EUR");
        return packageDeal;
    }

    /**
     * Same lazy-fill and discount rule as getUnlimitedPackage, keyed by the decoy coupon id.
     */
    private PackageDeal getDecoyPackage() {
        PackageDeal discountedPackageDeal;
        if (mOriginalDecoyPackage == null) {
            PackageDataModel item = getDecoyPackageDataModel();
            discountedPackageDeal = item != null ? item.getPackageDeal() : null;
            if (discountedPackageDeal != null) {
                mOriginalDecoyPackage = discountedPackageDeal;
            }
        } else {
            discountedPackageDeal = (PackageDeal) getDiscountedPurchasableItem(mOriginalDecoyPackage.getInAppProductId());
            if (discountedPackageDeal == null) {
                discountedPackageDeal = mOriginalDecoyPackage;
            }
        }
        return discountedPackageDeal;
    }

    /**
     * Same rule again for the gift package, whose data model is found by scanning the package
     * list.
     */
    private PackageDeal getGiftUnlimitedPackage() {
        PackageDeal discountedPackageDeal;
        if (mOriginalGiftUnlimitedPackage == null) {
            PackageDataModel item = getGiftUnlimitedPackageDataModel();
            discountedPackageDeal = item != null ? item.getPackageDeal() : null;
            if (discountedPackageDeal != null) {
                mOriginalGiftUnlimitedPackage = discountedPackageDeal;
            }
        } else {
            discountedPackageDeal = (PackageDeal) getDiscountedPurchasableItem(mOriginalGiftUnlimitedPackage.getInAppProductId());
            if (discountedPackageDeal == null) {
                discountedPackageDeal = mOriginalGiftUnlimitedPackage;
            }
        }
        return discountedPackageDeal;
    }

    private PackageDataModel getUnlimitedPackageDataModel() {
        return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(
                getResources().getInteger(R.integer.unlimited_package_coupon_id));
    }

    private PackageDataModel getDecoyPackageDataModel() {
        return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(
                getResources().getInteger(R.integer.decoy_package_coupon_id));
    }

    /**
     * The package list is scanned linearly, since this lookup goes by the deal's coupon id; the
     * first match wins and null means none.
     */
    private PackageDataModel getGiftUnlimitedPackageDataModel() {
        List<PackageDataModel> packageDataModels = GuideManager.getInstance().getCurrentPackageList().getPackages();
        for (PackageDataModel packageDataModel : packageDataModels) {
            PackageDeal packageDeal = packageDataModel.getPackageDeal();
            if (packageDeal != null &&
                    packageDeal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
                return packageDataModel;
            }
        }
        return null;
    }

    private TransientGuide getTransientGuide(Guide guide) {
        return GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
    }

    /**
     * Dispatches on the current purchasable item; items that are neither guide nor package are
     * ignored.
     */
    @Override
    protected void retrieveProductForFree(String couponCode, int couponId, String guideInAppId) {
        PurchasableItem item = getPurchasableItem();
        if (item instanceof PackageDeal) {
            retrievePackageForFree(getPackageDeal(), couponCode, couponId);
        } else if (item instanceof Guide) {
            retrieveGuideForFree(getGuide(), couponCode, couponId);
        }
    }

    private void retrieveGuideForFree(Guide guide, String couponCode, int couponId) {
        // A redeemed deeplink code is cleared both in storage and in the field, so updateViews
        // does not send it in another has-valid check.
        if  (couponCode != null && couponCode.equals(mDeeplinkCouponCode)) {
            setGuideDeeplinkCouponCode(guide.getGuideId(), null);
            mDeeplinkCouponCode = null;
        } else if (couponCode != null && couponCode.equals(mDeeplinkUniversalCouponCode)) {
            setGuideDeeplinkCouponCode(null);
            mDeeplinkUniversalCouponCode = null;
        }

        // Mini guides are logged as a paid basic purchase, all other product types as premium.
        MobilePurchaseType type = MobilePurchaseType.PREMIUM;
        if (guide.getProductType()  == GuideProductType.MINI) {
            type = MobilePurchaseType.BASIC_PAID;
        }

        AnalyticsManager.getInstance().logFreeInAppPurchase(this,
            getPurchasableItem(),
            true,
            couponCode,
            couponId,
            type, mIsUpgrade, 0, getPurchaseSource());

        handlePurchasedItemType(getPurchasableItem(), false);
    }

    /**
     * The coupon is redeemed only when the base class marks this as a coupon redemption; logging
     * and acquisition happen either way.
     */
    protected void retrievePackageForFree(PackageDeal packageDeal, String couponCode, int couponId) {
        if (mIsCouponRedeem) {
            redeemCoupon(couponCode);
        }

        AnalyticsManager.getInstance().logFreeInAppPurchase(this,
            packageDeal,
            mIsCouponRedeem,
            getCouponCode(packageDeal.getInAppProductId()),
            packageDeal.getCouponId(),
            MobilePurchaseType.PACKAGE,
            false,
            couponId,
            getPurchaseSource());

        handlePurchasedItemType(packageDeal, false);
    }

    @Override
    public CouponRequest getCouponRedemptionRequest(String couponCode) {
        PurchasableItem item = getMainPurchasableItem();
        return item instanceof Guide ? getGuideCouponRedemptionRequest(couponCode) :
                item instanceof PackageDeal ?getPackageCouponRedemptionRequest(couponCode) : null;
    }

    /**
     * Guide redemption sends the guide's location id and the original item's product id, so the
     * coupon is checked against the undiscounted product.
     */
    private CouponRequest getGuideCouponRedemptionRequest(String couponCode) {
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM,
                ((Guide) getPurchasableItem()).getLocationId(),
                getOriginalPurchasableItem().getInAppProductId(),
                couponCode);
    }

    private CouponRequest getPackageCouponRedemptionRequest(String couponCode) {
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM,
            0, getOriginalPurchasableItem().getInAppProductId(),couponCode);
    }

    /**
     * Guides are handled through the transient guide, packages through the current package item.
     */
    @Override
    protected void handlePurchasedItemType(PurchasableItem item, boolean repurchase) {
        if (item instanceof Guide) {
            handleGuidePurchase(getTransientGuide(), repurchase);
        } else if (item instanceof PackageDeal) {
            handlePackagePurchase(getPackageDeal(), repurchase);
        }
    }

    /**
     * Locks orientation and shows the waiting dialog; the AcquirePackage or RestorePurchases
     * events undo both.
     */
    private void handlePackagePurchase(PackageDeal packageDeal, boolean repurchase) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        logPackagePurchase(packageDeal, repurchase);

        InAppPurchaseInformation packageInAppPurchaseInformation = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());
        if (repurchase) {
            GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(packageInAppPurchaseInformation), true,
                    UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        } else {
            // Any coupon id other than unlimited maps to the decoy original. A non-zero discount
            // coupon id takes precedence over the plain coupon id, and a zero coupon id sets the
            // boolean argument to true.
            PackageDeal originalPackageDeal =
                    packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id) ?
                            mOriginalUnlimitedPackage : mOriginalDecoyPackage;
            int discountCouponId = getDiscountedCouponId(originalPackageDeal.getInAppProductId());
            int couponId = getCouponId(originalPackageDeal.getInAppProductId());
            GuideManager.getInstance().acquirePackageAsync(packageDeal,
                    UserAccountManager.getInstance().getSignedInUserId(),
                    discountCouponId != 0 ? discountCouponId : couponId, 0, couponId == 0, packageInAppPurchaseInformation,
            LocationManager.getInstance().getLastKnownLocation());
        }
    }

    private void logPackagePurchase(PurchasableItem item, boolean repurchase) {
        // Coupon redemptions are not logged here; purchases log the discount code in preference to
        // the plain code, and repurchases log a restore.
        if (!mIsCouponRedeem) {
            PackageDeal packageDeal = (PackageDeal)item;

            boolean isUnlimitedPack =
                    packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id);

            String couponCode = getCouponCode((isUnlimitedPack ? mOriginalUnlimitedPackage : mOriginalDecoyPackage).getInAppProductId());
            String discountCouponCode = getDiscountedCouponCode((isUnlimitedPack ? mOriginalUnlimitedPackage : mOriginalDecoyPackage).getInAppProductId());

            if (!repurchase) {
                AnalyticsManager.getInstance().logPackageDealPurchase(this,
                    packageDeal,
                    mInAppPurchaseInfo.get(packageDeal.getInAppProductId()),
                    packageDeal.getCouponId(),
                    TextUtils.isEmpty(discountCouponCode) ? couponCode : discountCouponCode, getPurchaseSource());
            } else {
                AnalyticsManager.getInstance().logInAppPurchaseRestore(this, item, PackageDeal.class.getSimpleName());
            }

        }
    }

    private void handleGuidePurchase(TransientGuide guide, boolean repurchase) {
        InAppPurchaseInformation purchaseInformation = mInAppPurchaseInfo.get(guide.getInAppProductId());

        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        GuideManager guideManager = GuideManager.getInstance();
        GuideList guideList = guideManager.getCurrentGuideList();

        Integer couponId = getCouponId(mOriginalGuide.getInAppProductId());
        Integer discountCouponId = getDiscountedCouponId(mOriginalGuide.getInAppProductId());
        String couponCode = getCouponCode(mOriginalGuide.getInAppProductId());
        String discountCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());

        // The upgrade flag passed to logging is true when the guide is downloaded and accessible
        // but not yet a value purchase.
        logGuideAcquisition(couponId != 0, purchaseInformation, guide.getProductType() == GuideProductType.PREMIUM,
                        guideList.isDownloaded(guide.getGuideId(), getLanguage()) && guideList.isAccessible(guide.getGuideId(), signedInUserId)
                                && !guideList.isValue(guide.getGuideId()), guide,
                        TextUtils.isEmpty(discountCouponCode) ? couponCode : discountCouponCode);



        // A guide already accessible as a value purchase needs only a download. A repurchase
        // restores the store purchase, and anything else acquires the guide.
        if (guideList.isValue(guide.getGuideId()) && guideList.isAccessible(guide.getGuideId(), signedInUserId)) {
            downloadOrUpgrade(getPurchasableItem(), mIsCouponRedeem);
        } else if (repurchase) {
            GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(purchaseInformation), true,
                    UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        } else {
            GuideManager.getInstance().acquireGuideAsync(guide, UserAccountManager.getInstance().getSignedInUser(), true,
                    LocationManager.getInstance().getLastKnownLocation(), purchaseInformation, couponId, discountCouponId);
        }
    }

    private void logGuideAcquisition(boolean isCouponRedeem, InAppPurchaseInformation inAppPurchaseInformation, boolean isPremiumPurchase,
            boolean isUpgrade, PurchasableItem item, String couponCode) {
        // Nothing is logged for coupon redemptions or without store details. Newly purchased items
        // log premium or basic purchases, older ones a restore.
        if (!isCouponRedeem && inAppPurchaseInformation != null) {
            if (inAppPurchaseInformation.isNewlyPurchased()) {
                if (isPremiumPurchase) {
                    AnalyticsManager.getInstance().logPremiumGuidePurchase(
                        this,
                        getTransientGuide(),
                        isUpgrade,
                        inAppPurchaseInformation,
                        couponCode, getPurchaseSource());
                } else {
                    AnalyticsManager.getInstance().logBasicGuidePurchase(
                        this,
                        getTransientGuide(),
                        isUpgrade,
                        inAppPurchaseInformation,
                        couponCode, getPurchaseSource());
                }
            }  else {
                AnalyticsManager.getInstance().logInAppPurchaseRestore(this, item, Guide.class.getSimpleName());
            }

        }
    }

    @Override
    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem purchasableItem, boolean isCouponRedeem, boolean isUpgrade) {
        // A redemption redeems the original guide's coupon; otherwise a non-empty discount code is
        // redeemed.
        if (isCouponRedeem) {
            redeemCoupon(getCouponCode(mOriginalGuide.getInAppProductId()));
        } else {
            String discountCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());
            if (!StringUtils.isEmptyString(discountCode)) {
                redeemCoupon(discountCode);
            }
        }
    }

    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem original, String productCode) {
        PurchasableItem discountedPurchasableItem = null;

        // Guides are cloned from the transient guide, packages from the original. The product code
        // replaces the in-app and market ids and the formatted price is cleared, so store details
        // for the new code can refill it.
        if (original instanceof Guide) {
            TransientGuide guide = TransientGuide.clone(getTransientGuide());
            discountedPurchasableItem = guide;
            if (guide != null) {
                guide.setFormattedPrice(null);
                guide.setInAppProductId(productCode);
                guide.setMarketProductCode(productCode);
            }
        } else if (original instanceof PackageDeal) {
            PackageDeal pack = PackageDeal.clone((PackageDeal) original);
            discountedPurchasableItem = pack;
            if (pack != null) {
                pack.setFormattedPrice(null);
                // A zero price makes decorateDiscountView skip this clone until store details for
                // its product code arrive.
                pack.setPrice(0);
                pack.setInAppId(productCode);
                pack.setMarketProductCode(productCode);
            }
        }

        return discountedPurchasableItem;
    }

    @Override
    public void onAdRequestFinished(AbstractAd adAbstractContainer) { }

    @Override
    public void onAdClosed() {
        mInterstitial = null;
        // Navigates only if the download already finished and the fragment still has a live view;
        // otherwise refreshAfterPurchase handles navigation when the download completes.
        if (mIsDownloadFinished && !isViewDestroyed() && isAdded()) {
            Intent intent = ActivityHelper.createCoverflowIntent(this, getGuide());
            intent.putExtra("KEY_FIRST_OPEN", true);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onAdFailedToLoad(String errorMessage) { }

    @Override
    public void onAdOpened() { }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only interstitials are kept; other ad types are ignored.
        if (ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
        }
    }

    @Override
    protected PendingRestore checkForPendingRestore() {
        PurchasableItem item = getMainPurchasableItem();
        PendingRestore pendingRestore = null;

        if (item instanceof Guide) {
            Guide guide = (Guide) item;

            int guideId = guide.getGuideId();
            long userId = UserAccountManager.getInstance().getSignedInUserId();

            GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
            // A restore is pending only for a main guide that is accessible and a value purchase,
            // so the flag passed to PendingRestore is true here.
            if (guideList.isAccessible(guideId, userId) && guideList.isValue(guideId)) {
                pendingRestore = new PendingRestore(guide.getInAppProductId(), guideList.isValue(guideId));
            }
        }

        return pendingRestore;
    }

    @Override
    protected void handlePendingRestore(PendingRestore pendingRestore) {
        PurchasableItem item = getMainPurchasableItem();
        if (item instanceof Guide) {
            Guide guide = (Guide) item;
            updateViews();

            // Only the first check prompts. An offline first check returns with the flag still
            // set, so a later check can prompt again.
            if (mIsFirstPendingRestoreCheck) {
                ActivityHelper.lockOrientation(getActivity());
                if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) return;
            } else {
                return;
            }

            mIsFirstPendingRestoreCheck = false;
            // When the user owns the unlimited package no prompt is shown, although the flag is
            // already cleared.
            if (isGiftUnlimitedPackageEnabled()) return;

            String restorePurchasedeMessage = getString(R.string.restore_purchase_fragment_download_prompt,
                    getString(R.string.billing_choice_title, getString(!pendingRestore.isValue() ?
                            R.string.guide_type_preview : (guide.getProductType() == GuideProductType.PREMIUM ?
                            R.string.guide_type_premium : R.string.guide_type_mini))));
            getDialogManager().showPromptUser(guide.getTitle(),
                    restorePurchasedeMessage,
                    null, getString(R.string.coverflow_download),
                    getString(R.string.dialog_cancel), null)
                    .setOnClickListener(new PendingGuideRestoreDialogClickListener(pendingRestore.isValue()));
        }
    }

    /**
     * Acquisition failures reset orientation and the waiting dialog and redraw, so the cards show
     * the unchanged state.
     */
    public void onEventMainThread(AcquireGuideFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
        updateViews();
    }

    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        dismissWaitingDialog();
        final TransientGuide transientGuide = getTransientGuide();

        if (event.isValue()) {
            downloadOrUpgrade(transientGuide, mIsCouponRedeem);
        } else {
            // The runnable reads mInterstitial at run time, so an ad that loads during the 1500 ms
            // wait is still shown.
            long delay = mInterstitial != null ? 500 : 1500;
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitial != null) {
                        mInterstitial.show();
                    }
                }
            }, delay);

            // The preview or basic download starts right away while the ad is pending.
            if (transientGuide.getProductType() == GuideProductType.PREMIUM) {
                downloadPreviewGuide(getGuide());
            } else {
                downloadBasicGuide(transientGuide);
            }
        }
    }

    public void onEventMainThread(AcquirePackageFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    public void onEventMainThread(AcquirePackageSuccessfulEvent event) {
        dismissWaitingDialog();
        updateViews();
        String message = event.getMessage();

        // A server message is shown first and the advertisement prompt follows its dismissal;
        // without a message the prompt follows immediately.
        if (message != null && !message.isEmpty()) {
            getDialogManager().
                    showInfo(message)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                            AppPrompter.showTripcloudAdvertisement(getActivity(),
                                getString(R.string.tripcloud_advertisement_message_package_purchase));
                        }
                    });
        } else {
            ActivityHelper.unlockOrientation(getActivity());
            AppPrompter.showTripcloudAdvertisement(getActivity(),
                getString(R.string.tripcloud_advertisement_message_package_purchase));
        }
    }

    public void onEventMainThread(PackageListUpdatedEvent event) {
        updateViews();
    }

    public void onEventMainThread(RestorePurchasesFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
        updateViews();
    }

    /**
     * Dispatches on the current item, the same one that restorePurchasesAsync was called for.
     */
    public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
        dismissWaitingDialog();
        PurchasableItem item = getPurchasableItem();

        if (item instanceof Guide) {
            onGuideRestorePurchaseSuccessful(getTransientGuide(), event);
        } else if (item instanceof PackageDeal) {
            onPackageRestorePurchaseSuccessful(getPackageDeal(), event);
        }
    }

    private void onPackageRestorePurchaseSuccessful(PackageDeal packageDeal, RestorePurchasesSuccessfulEvent event) {
        updateViews();
        List<PackageRestoredPurchase> packageRestoredPurchases = event.getPackageRestoredPurchases();
        // Only the first restored purchase is considered; an empty list shows an error toast.
        PackageRestoredPurchase packageRestoredPurchase = packageRestoredPurchases.isEmpty() ? null :
                packageRestoredPurchases.get(0);

        if (packageRestoredPurchase == null) {
            showGenericErrorToast();
        } else if (packageRestoredPurchase.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            ActivityHelper.unlockOrientation(getActivity());
            AppPrompter.showTripcloudAdvertisement(getActivity(),
                getString(R.string.tripcloud_advertisement_message_package_purchase));
        } else {
            getDialogManager().showPromptUser(null,
                    getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + packageRestoredPurchase.getLinkedUserEmail()),
                    null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks),
                    null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(AccountActivity.newIntent(getActivity()));
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
        }
    }

    private void onGuideRestorePurchaseSuccessful(TransientGuide guide, RestorePurchasesSuccessfulEvent event) {
        updateViews();
        List<GuideRestoredPurchase> guideRestoredPurchases = event.getGuideRestoredPurchases();
        GuideRestoredPurchase guideRestoredPurchase = guideRestoredPurchases.isEmpty() ?
                null : guideRestoredPurchases.get(0);

        if (guideRestoredPurchase == null) {
            showGenericErrorToast();
        } else if (guideRestoredPurchase.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            // A guide restored for the signed-in user is downloaded or upgraded right away.
            downloadOrUpgrade(guide, mIsCouponRedeem);
        } else {
            getDialogManager().showPromptUser(null,
                    getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + guideRestoredPurchase.getLinkedUserEmail()),
                    null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks),
                    null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(AccountActivity.newIntent(getActivity()));
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
        }
    }

    /**
     * Guides get this fragment unless the build is a single-guide app (a miniapp is still allowed
     * when its single guide id equals the guide's location id) or an upsell partner id is set;
     * packages always get it, and other items throw.
     */
    public static PurchaseFragment newInstance(PurchasableItem item, Context context) {
        PurchaseFragment purchaseFragment;
        if (item instanceof Guide) {
            Guide guide = (Guide) item;

            if ((!SingleGuideAppUtils.isSingleGuideApp(context) ||
                    context.getResources().getBoolean(R.bool.is_garsavex_miniapp) &&
                            SingleGuideAppUtils.getSingleGuideId(context) == guide.getLocationId()) &&
                    ApiManager.getInstance().getApiUpSellPartnerId().isEmpty()) {
                purchaseFragment = new UniversalPurchaseFragment();
            } else {
                purchaseFragment = new SingleGuideAppContainerUpSellFragment();
            }
        } else if (item instanceof PackageDeal) {
            purchaseFragment = new UniversalPurchaseFragment();
        } else {
            throw new IllegalArgumentException("Unknown purchasable ite m: " + item +
                    "\nCould not instantiate PurchaseFragment for this item!");
        }

        purchaseFragment.setPurchasableItem(item);
        return purchaseFragment;
    }
}
