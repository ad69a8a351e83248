/*
 * Shows the special-offer package deals as a grid of cards, combining the current package list
 * with store prices, active discounts and coupon checks. Every path that changes the data ends in
 * updatePackageList, which rebuilds the adapter's whole card list: onStart, event-bus events for
 * package list updates, discount start/end and coupon results, and the store price callback. While
 * rebuilding, it prices each deal from cached store info, queues lookups for SKUs that have no
 * usable price, and sends one HAS_VALID coupon request per new product/coupon pair. Tapping a card
 * re-reads that package and routes to sign-in, purchase, upsell or gift screens. Event-bus
 * registration spans onCreateView to onDestroyView.
 */
package com.garsavex.activities.guide;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.activities.fragments.EventBasedDiscountBannerFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.HasValidCompletedEvent;
import com.garsavex.network.api.HasValidEventBusListener;
import com.garsavex.notification.EventBasedDiscountEndedEvent;
import com.garsavex.notification.EventBasedDiscountStartedEvent;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listens for card taps and popup-menu clicks from the adapter, and for shown/hidden callbacks
 * from the discount banner child fragment.
 */
public class PackageGridFragment extends AbstractGuideBillingFragment implements
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener,
        BaseRecyclerViewAdapter.OnItemPopupMenuListener {

    /**
     * Tag of the introduction text card that each rebuild places at index 0 of the list.
     */
    private static final String TEXT_CARD_TAG_PACKAGE_LIST_INTRODUCTION = "PACKAGE_LIST_INTRODUCTION";

    private RecyclerView mRecyclerView;
    private View mEmptyMessage;
    private View mLoadingIndicator;
    private PackageGridCardModelAdapter mAdapter;
    /**
     * Set after the first attempt to get currency info from the store. That branch of
     * updatePackageList therefore runs at most once per fragment instance, and later calls build
     * the list even if no preferred currency is stored.
     */
    private boolean mTriedFetchingCurrencyFromStore;
    private boolean mIsMiniapp;
    /**
     * Store price info keyed by in-app product id. onInAppInformationRetrieved fills it and
     * updatePackageList reads it. Newer results for the same id overwrite older ones.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;
    /**
     * Maps an original in-app product id to the discount product id from a HasValidCompletedEvent.
     * The entry is removed when an EventBasedDiscountEndedEvent names that product.
     */
    private Map<String, String> mDiscountedProductIds;
    /**
     * Product id and pre-applied coupon code pairs already sent as HAS_VALID requests. Each pair
     * is requested at most once while this fragment instance lives, including across view
     * recreation.
     */
    private Set<Pair<String, String>> mSentHasValidRequests;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These collections are created in onCreate rather than onCreateView, so the caches
        // survive a view teardown and rebuild.
        mInAppPurchaseInfo = new ConcurrentHashMap<>();
        mDiscountedProductIds = new ConcurrentHashMap<>();
        mSentHasValidRequests = new CopyOnWriteArraySet<>();

        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);

        // The adapter is also created once per fragment instance. onCreateView reuses it, so any
        // cards it already holds are shown at once in a new view.
        mAdapter = new PackageGridCardModelAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setOnItemPopupMenuListener(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.PackageGridFragment_RecyclerView);

        mRecyclerView.setHasFixedSize(true);
        int columnCount = getResources().getInteger(R.integer.full_width_grid_column_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columnCount);
        // The adapter decides, for each position, how many of the columnCount spans its card
        // takes.
        gridLayoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(columnCount));
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(columnCount, getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), false));

        this.mLoadingIndicator = findViewById(R.id.BaseGridFragment_LoadingIndicator);
        this.mEmptyMessage = findViewById(R.id.PackageDealsGridFragment_EmptyMessage);

        //setup recyclerview views pre loading
        setUpViewsPreLoading();

        // When the view is recreated and cards are cached, skips the spinner state and reattaches
        // the adapter.
        if (!mAdapter.isEmpty()) {
            setUpViewsPostLoading();
        }

        // Reuses a banner that the child fragment manager already holds under its tag. In that
        // case only the listener is rebound to this fragment.
        initializeEventBasedDiscountBannerFragment();

        // Paired with the unregister in onDestroyView, so the event handlers run only while the
        // view hierarchy exists.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
        EventBasedDiscountBannerFragment eventBasedDiscountBannerFragment = (EventBasedDiscountBannerFragment) getChildFragmentManager().findFragmentByTag(EventBasedDiscountBannerFragment.class.getSimpleName());
        if (eventBasedDiscountBannerFragment == null) {
            eventBasedDiscountBannerFragment = new EventBasedDiscountBannerFragment();
            eventBasedDiscountBannerFragment.setEventBasedDiscountBannerListener(this);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.PackageDealsGridFragment_EventBasedDiscountBannerContainer, eventBasedDiscountBannerFragment, EventBasedDiscountBannerFragment.class.getSimpleName());
            fragmentTransaction.commit();
            // Runs the add now rather than later, so the banner is attached before this method
            // returns it.
            getChildFragmentManager().executePendingTransactions();
        } else {
            eventBasedDiscountBannerFragment.setEventBasedDiscountBannerListener(this);
        }

        return eventBasedDiscountBannerFragment;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventBasedDiscountStartedEvent o) {
        updatePackageList(GuideManager.getInstance().getCurrentPackageList());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventBasedDiscountEndedEvent o) {
        if (o.productId != null) {
            // Removing the mapping makes the next rebuild show the original deal instead of a
            // discount clone.
            mDiscountedProductIds.remove(o.productId);
        }

        updatePackageList(GuideManager.getInstance().getCurrentPackageList());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PackageListUpdatedEvent event) {
        updatePackageList(event.getPackageList());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Renders whatever list GuideManager holds right away, then asks the server for packages
        // when the adapter is empty or its first card carries no package model.
        updatePackageList(GuideManager.getInstance().getCurrentPackageList());

        // Make sure we have the latest packages if needed
        if (mAdapter.isEmpty() || mAdapter.getItem(0).getPackageDataModel() == null) {
            GuideManager.getInstance().refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
    }

    /**
     * Has two modes. On the first call with no preferred currency, it only starts a store lookup
     * and leaves the adapter untouched. onInAppInformationRetrieved then calls back here, and
     * because the flag is now set, that call builds the list. packageList must not be null.
     */
    private void updatePackageList(PackageList packageList) {
        String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        List<PackageDataModel> packageDataModels = packageList.getPackages();
        // Example: with no stored currency on the first call, nothing is shown yet. Any later
        // call, even one that still has no currency, goes to the else branch.
        if (preferredCurrencyCode == null && !mTriedFetchingCurrencyFromStore) {
            //trigger asynchronous request to fetch currency information from the play store for the default guide, after that the package currency code will be displayed
            GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
            // Candidate guides are the other-guides list followed by the my-guides list, and the
            // first entry is the fallback target.
            List<GuideDataModel> cities = new ArrayList<>(guideList.getImmutableOtherGuidesList());
            cities.addAll(guideList.getImmutableMyGuidesList());

            GuideDataModel targetGuide = null;
            int singleGuideAppGuideId = getResources().getInteger(R.integer.single_guide_app_guide_id);
            // A non-zero resource value picks that configured guide, and zero falls back to the
            // first candidate. If neither yields a transient guide, no store request is made, but
            // the flag is still set, so the next call builds the list.
            if (singleGuideAppGuideId != 0) {
                targetGuide = guideList.getGuideDataModel(singleGuideAppGuideId);
            } else if (!cities.isEmpty()) {
                targetGuide = cities.get(0);
            }

            TransientGuide transientGuide = targetGuide != null ? targetGuide.getTransientGuide() : null;

            if (transientGuide != null) {
                updateInAppPurchaseInformation(Collections.singletonList(transientGuide.getInAppProductId()));
            }

            mTriedFetchingCurrencyFromStore = true;
        } else {
            List<PackageGridCardModel> itemsToShow = new ArrayList<>();
            List<String> skusToLoadPricesFor = new ArrayList<>();
            Set<Pair<String, String>> newSentHasValidRequests = new HashSet<>();
            // The intro card always comes first, so after any build the adapter holds at least one
            // item, even with no packages.
            itemsToShow.add(new TextCardModel(TEXT_CARD_TAG_PACKAGE_LIST_INTRODUCTION, getString(R.string.package_deal_list_intro))); //add introduction header
            for (PackageDataModel packageDataModel : packageDataModels) {
                PackageDeal packageDeal = packageDataModel.getPackageDeal();

                // Deals that are null or of type SINGLE_GUIDE_FAKE never get a card.
                if (packageDeal == null || packageDeal.getType() == PackageType.SINGLE_GUIDE_FAKE) {
                    continue;
                }

                // The discount lookup uses the original product id. On a hit, a clone that carries
                // the discount product id and has its price cleared replaces the deal for the rest
                // of this iteration. It is wrapped in a new PackageDataModel that copies every
                // other field. If clone returns null, the original deal is kept.
                String discountedProductId = mDiscountedProductIds.get(packageDeal.getInAppProductId());
                if (discountedProductId != null) {
                    PackageDeal clone = PackageDeal.clone(packageDeal);

                    if (clone != null) {
                        //override in app product id and marketproductcode
                        clone.setInAppId(discountedProductId);
                        clone.setMarketProductCode(discountedProductId);
                        clone.setPrice(0);
                        clone.setFormattedPrice(null);
                        packageDeal = clone;
                        packageDataModel = new PackageDataModel(packageDataModel.getCouponId(), packageDataModel.getLanguage(),
                                packageDataModel.getName(), packageDataModel.getLinkedUserId(),
                                packageDataModel.getLinkedUserEmails(), packageDataModel.getNotification(),
                                packageDataModel.getUsesLeft(), packageDeal, packageDeal.isPromotedPackageDeal());
                    }
                }

                // check for pre-applied trade-in codes
                String preAppliedTradeInCode = DataController.getInstance()
                        .getUserSharedPreferences().getPreAppliedCouponCode(packageDeal.getInAppProductId());

                // The price comes from cached store info when present. Otherwise the miniapp uses
                // the deal's own price and other builds use 0.
                InAppPurchaseInformation inAppInformation = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());
                double inAppPurchasePrice = inAppInformation != null ? inAppInformation.getUnformattedPrice() : (mIsMiniapp ? packageDeal.getPrice() : 0d);

                // A price is written only when it is non-zero and a currency is known. Prices are
                // formatted with FLOOR rounding.
                if (inAppPurchasePrice != 0d && preferredCurrencyCode != null) {
                    packageDeal.setPrice(inAppPurchasePrice);

                    String formattedPrice = PriceDecorationHelper.formatPrice(inAppPurchasePrice, preferredCurrencyCode, RoundingMode.FLOOR, true);
                    packageDeal.setFormattedPrice(formattedPrice);
                } else if (!mIsMiniapp) {
                    skusToLoadPricesFor.add(packageDeal.getInAppProductId());
                }

                // The coupon code may be null and is still part of the key. New pairs are gathered
                // locally and sent only after the adapter is updated.
                Pair<String, String> productIdCouponCodePair = Pair.of(packageDeal.getInAppProductId(), preAppliedTradeInCode);
                if (!mSentHasValidRequests.contains(productIdCouponCodePair)) {
                    newSentHasValidRequests.add(productIdCouponCodePair);
                }

                itemsToShow.add(new PackageCardModel(packageDataModel));
            }

            // The adapter learns the signed-in user before it gets the new cards.
            mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());

            // Replaces the whole data set and refreshes every item, with no diffing.
            mAdapter.setDataSource(itemsToShow);
            mAdapter.notifyDataSetChanged();
            // Reveals the grid. It does nothing if the views have already been cleared.
            setUpViewsPostLoading();

            // The results come back through onInAppInformationRetrieved, which caches them and
            // triggers another rebuild.
            if (!skusToLoadPricesFor.isEmpty()) {
                updateInAppPurchaseInformation(skusToLoadPricesFor);
            }

            // sendHasValidRequest checks the sent set again, so a pair sent between collection and
            // this loop is not repeated.
            for (Pair<String, String> productIdCouponCodePair : newSentHasValidRequests) {
                sendHasValidRequest(productIdCouponCodePair);
            }
        }
    }

    /**
     * Records the pair before sending, so repeated calls with the same product and coupon code
     * send only one request.
     */
    private void sendHasValidRequest(Pair<String, String> productIdCouponCodePair) {
        if (!mSentHasValidRequests.contains(productIdCouponCodePair)) {
            mSentHasValidRequests.add(productIdCouponCodePair);
            getAsync(
                    new CouponRequest(
                            getApplicationContext(),
                            getLanguage(),
                            CouponRequest.CouponRequestType.HAS_VALID,
                            0,
                            productIdCouponCodePair.first,
                            productIdCouponCodePair.second
                   ),
                   new HasValidEventBusListener()
            );
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters first so that no event handler runs against views that are being cleared.
        EventBus.getDefault().unregister(this);

        // Detaches the adapter, which outlives the view. The nulled fields make
        // setUpViewsPostLoading and the delayed padding runnables return without acting.
        this.mRecyclerView.setAdapter(null);
        this.mRecyclerView = null;
        this.mLoadingIndicator = null;
        this.mEmptyMessage = null;
        super.onDestroyView();
    }

    @Override
    public void onItemPrimaryAction(int position) {
        // Get info about the clicked package
        PackageGridCardModel card = mAdapter.getItem(position);
        // The card's model is looked up again by coupon id in the current package list, so the tap
        // acts on fresh data rather than the copy held by the card.
        PackageDataModel packageDataModel = card.getPackageDataModel();
        // Reload package so that we have the freshest data
        packageDataModel = packageDataModel != null ? GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(packageDataModel.getCouponId()) : null;
        PackageDeal packageDeal = packageDataModel != null ? packageDataModel.getPackageDeal() : null;
        // A card with no package model, or a package that is no longer in the current list, ends
        // the tap with no action.
        if (packageDataModel == null || packageDeal == null) {
            return;
        }

        switch (packageDeal.getType()) {
            case STANDARD:
                // Check if the linked account matches with the currently signed in account,
                // and ask to sign in if needed
                long packageLinkedUserId = packageDataModel.getLinkedUserId();
                long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
                // A linked user id of -1 means the package has no linked account. Any other value
                // that differs from the signed-in user leads to a prompt that lists the linked
                // emails one per line, set apart from the message by a blank line.
                if (packageLinkedUserId != -1L && signedInUserId != packageLinkedUserId) {
                    // Orientation stays locked while the dialog is open and is unlocked in the
                    // dismiss listener.
                    ActivityHelper.lockOrientation(getActivity());
                    final PackageDeal purchaseDeal = packageDeal;

                    String message = getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + StringUtils.join(packageDataModel.getLinkedUserEmails(), '\n'));
                    getDialogManager()
                            .showPromptUser(
                                    packageDataModel.getName(),
                                    message,
                                    null,
                                    getString(R.string.signed_out_account_fragment_action_sign_in),
                                    getString(R.string.dialog_no_thanks),
                                    null)
                            .setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button opens sign-in. Any other button
                                    // continues to the same purchase or upsell choice as the
                                    // unlinked case.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Open AccountActivity
                                        startActivity(AccountActivity.newIntent(getActivity()));
                                    } else {
                                        // Continue to purchase
                                        startActivity(
                                                mIsMiniapp && purchaseDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id) ?
                                                        MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()) :
                                                        PurchaseActivity.newPurchaseIntent(purchaseDeal, PurchaseSource.PACKAGE_PURCHASE, getActivity()));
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
                    // In the miniapp, the package whose coupon id matches the unlimited package
                    // resource goes to the upsell screen. Every other package goes to the purchase
                    // screen.
                    startActivity(
                            mIsMiniapp && packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id) ?
                                    MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()) :
                            PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.PACKAGE_PURCHASE, getActivity()));
                }
                break;
            case GIFT_PACKAGE:
                // We only support the unlimited gift package
                if (packageDeal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
                    startActivity(GiftUnlimitedPackageActivity.newIntent(
                            packageDeal, getActivity(), PurchaseSource.PACKAGE_PURCHASE));
                } else {
                    showGenericErrorToast();
                }
                break;
            // Other package types do nothing on tap.
            default:
                break;
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList) {
        super.onInAppInformationRetrieved(inAppInfoList);
        // A null or empty result changes nothing. Otherwise each entry is cached by product id and
        // the list is rebuilt if the view still exists. This is how the one-time currency fetch
        // leads to the first build.
        if (inAppInfoList != null && !inAppInfoList.isEmpty()) {
            for (InAppPurchaseInformation inAppPurchaseInformation : inAppInfoList) {
                mInAppPurchaseInfo.put(inAppPurchaseInformation.getInAppProductId(), inAppPurchaseInformation);
            }

            if (!isViewDestroyed()) {
                updatePackageList(GuideManager.getInstance().getCurrentPackageList());
            }
        }
    }

    /**
     * Hides the grid and empty message and shows the spinner only when there are no cards.
     */
    private void setUpViewsPreLoading() {
        if (mAdapter == null || mAdapter.isEmpty()) {
            this.mRecyclerView.setVisibility(View.GONE);
            this.mEmptyMessage.setVisibility(View.GONE);
            this.mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void setUpViewsPostLoading() {
        // Returns without doing anything once onDestroyView has cleared the view fields.
        if (this.mRecyclerView == null || this.mLoadingIndicator == null || this.mEmptyMessage == null || this.mAdapter == null) {
            return;
        }

        // The adapter is set only once per view, avoiding a rebind on every rebuild.
        if (this.mRecyclerView.getAdapter() != this.mAdapter) {
            this.mRecyclerView.setAdapter(mAdapter);
        }

        // The empty message keeps whatever visibility setUpViewsPreLoading gave it.
        this.mRecyclerView.setVisibility(View.VISIBLE);
        this.mLoadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Does nothing after a purchase.
     */
    @Override
    public void refreshAfterPurchase(Bundle purchasedPackageBundle) {
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.package_grid_fragment;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.tab_title_special_offers);
    }

    @Override
    public View getMainScrollableView() {
        // Returns null after the view is destroyed.
        return mRecyclerView;
    }

    @Override
    public boolean onItemPopupMenuClicked(final int position, MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.action_copyright:
                final PackageGridCardModel card = mAdapter.getItem(position);
                if (card instanceof PackageCardModel) {
                    PackageCardModel packageCardModel = (PackageCardModel) card;
                    PackageDataModel packageDataModel = packageCardModel.getPackageDataModel();
                    PackageDeal packageDeal = packageDataModel != null ? packageDataModel.getPackageDeal() : null;
                    if (packageDeal != null) {
                        String author = packageDeal.getCoverMediaAuthor();
                        if (!TextUtils.isEmpty(author)) {
                            getDialogManager().showInfo(getString(R.string.common_copyright), packageDeal.getCoverMediaAuthor());
                            consumed = true;
                        } else {
                            showGenericErrorToast();
                            TwLog.w(getClass(), "Package at position " + position + " has a null or empty author name, can't show image copyright info!");
                        }
                    } else {
                        showGenericErrorToast();
                        TwLog.w(getClass(), "Package card at position " + position + " has a null package deal, can't show image copyright info!");
                    }
                } else {
                    showGenericErrorToast();
                    TwLog.w(getClass(), "Clicked card at position " + position + " is not a package, can't show image copyright info!");
                }
                break;
        }

        return consumed;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(HasValidCompletedEvent event) {
        // Results without a discount product are ignored. Otherwise the original product id is
        // mapped to the discount id and the list is rebuilt, so that card shows the discounted
        // clone.
        if (event.discountProductId != null) {
            mDiscountedProductIds.put(event.productId, event.discountProductId);
            updatePackageList(GuideManager.getInstance().getCurrentPackageList());
        }
    }

    @Override
    public void onDiscountBannerShown(final View bannerView) {
        if (!isViewDestroyed()) {
            // The checks are repeated inside the runnable because the view may be destroyed during
            // the 500 ms delay. The grid's bottom padding is then set to the banner's measured
            // height.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null && bannerView != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), bannerView.getMeasuredHeight());
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onDiscountBannerHidden(final View bannerView) {
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null) {
                        // Sets the bottom padding back to zero, keeping the other padding values.
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), 0);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        super.onNetworkStatusChanged(oldStatus, newStatus);

        // && binds tighter than ||, so the list is refetched when the adapter is empty, or when it
        // holds at most one card and the first card has no package model. Example: a build with
        // zero packages leaves only the intro card, a count of 1.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && !isViewDestroyed()
        && mAdapter != null && (mAdapter.isEmpty() || mAdapter.getItemCount() <= 1 && mAdapter.getItem(0).getPackageDataModel() == null)) {
            GuideManager.getInstance().refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
    }
}
