/*
 * Shows a swipeable set of slides that explains a guide's preview restriction and offers an
 * upgrade. onCreate reads the guide and flags from the arguments, and onCreateView wires the views
 * and calls showSlides. showSlides fills an intro slide according to the restriction mode and
 * download state, then may append three standard slides. The positive button's current Action is
 * stored in its view tag, which onClick reads. When purchase is offered and in-app purchases are
 * enabled, a coupon check runs first and falls back to fetching the store price, and a countdown
 * timer can later switch the intro slide to the expired purchase state.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;
import com.garsavex.preview.RestrictionByHoursSinceGuideDownloadHandler;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the indicator's page listener so the button colours follow the selected slide.
 */
public class PreviewRestrictionInfoFragment extends AbstractGuideBillingFragment implements ViewPager.OnPageChangeListener {

	/**
	 * Argument key for the serialized Guide; onCreateView throws if it is absent.
	 */
	public static final String KEY_GUIDE = "KEY_GUIDE";
	public static final String KEY_OPENED_FROM_CRM_REMINDER = "KEY_OPENED_FROM_CRM_REMINDER";
	public static final String KEY_FORCE_SHOW_UPGRADE_OPTIONS = "KEY_FORCE_SHOW_UPGRADE_OPTIONS";
	/**
	 * Argument key for the slide index to restore; absence or 0 leaves the pager on the intro
	 * slide.
	 */
	public static final String KEY_SLIDE_PAGER_CURRENT_ITEM = "KEY_SLIDE_PAGER_CURRENT_ITEM";
	/**
	 * Read only once in onCreate; later changes arrive through setDownloadInProgress.
	 */
	public static final String KEY_IS_DOWNLOAD_IN_PROGRESS = "KEY_IS_DOWNLOAD_IN_PROGRESS";

	/**
	 * Created only in the hours-since-download mode while the guide is not yet restricted;
	 * onDestroyView cancels it.
	 */
	private CountDownTimer mCountDownTimer;
	private ViewPager mSlidePager;
	private CirclePageIndicator mSlidePageIndicator;
	private SlidePagerAdapter mSlidePagerAdapter;
	private View mClose;
	private View mPositive;
	private View mSwipeIndicator;



	/**
	 * Built fresh in showSlides, then added to the adapter either at once or when the countdown
	 * finishes.
	 */
	private List<View> mStandardSlides;
	/**
	 * Always the first page of the adapter and tagged BLUE, so the timer can address it as slide
	 * 0.
	 */
	private View mIntroSlide;




	private Guide mGuide;

	/**
	 * Shows the standard slides and the purchase action even when the preview has not run out.
	 */
	boolean mForceShowUpgradeOptions;

	boolean mOpenedFromReminder;

	/**
	 * While a guide download is ongoing, the intro slide shows a loading state instead of the purchase options.
	 */
	boolean mDownloadInProgress;

	/**
	 * With the count starting at 0 and the check using <=, an empty price list triggers up to four
	 * more fetches; a null list triggers another fetch whatever the count.
	 */
	private static final int PRICE_FETCH_RETRY_LIMIT = 3;
    private int mPriceFetchRetryCount;
    /**
     * Pending coupon request, kept so onDestroyView can cancel it.
     */
    Future<CouponResponse> mAsyncTaskFuture;
    private int originalEmphasisTextSize;
	/**
	 * Taken from a resource flag; gates the coupon check and whether the purchase spinner is
	 * shown.
	 */
	boolean mInAppPurchasesEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			mForceShowUpgradeOptions = arguments.getBoolean(KEY_FORCE_SHOW_UPGRADE_OPTIONS);
			mOpenedFromReminder = arguments.getBoolean(KEY_OPENED_FROM_CRM_REMINDER);
			mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
			mDownloadInProgress = arguments.getBoolean(KEY_IS_DOWNLOAD_IN_PROGRESS);
		}

        // Each new fragment instance starts its price retries from zero.
        mPriceFetchRetryCount = 0;
		getResources().getAssets();
		// Read before any view exists, because showSlides depends on it.
		mInAppPurchasesEnabled = getResources().getBoolean(R.bool.in_app_purchases_supported);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The guide is required; failing here stops before any view is wired.
		if (mGuide == null) {
			throw new IllegalArgumentException("No guide currently set!");
		}
		mItemToPurchase = mGuide;
		mSlidePager = (ViewPager) mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SlidePager);
		mSlidePagerAdapter = new SlidePagerAdapter();

		mSlidePageIndicator = (CirclePageIndicator) mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SlideIndicator);

		mClose = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Close);
		mPositive = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase);
		mSwipeIndicator = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SwipePromptContainer);

		// The close button's action is fixed at CLOSE, while the positive button's tag is set
		// later by showSlides depending on state.
		mClose.setOnClickListener(this);
		mClose.setTag(Action.CLOSE);
        mPositive.setOnClickListener(this);

		showSlides();
		return mContentView;
	}

	public ViewPager getSlidePager() {
		return mSlidePager;
	}

	/**
	 * Inflates a new view for each of positions 1 to 3, so the list always holds three slides.
	 */
	private List<View> getStandardSlides() {
		List<View> slides = new ArrayList<View>();
		int maxPosition = 3;
		for (int position = 1; position <= maxPosition; position++) {
			slides.add(decorateStandardSlide(position, inflateSlideView(), mGuide));
		}
		return slides;
	}

	/**
	 * Static and public so it can decorate any slide view; positions outside 1 to 3 return the
	 * slide unchanged.
	 */
	public static View decorateStandardSlide(int position, View slide, Guide guide) {
		Context context = slide.getContext();
		switch (position) {
			case 1: // all locations
				slide.setTag(SlideColorSet.ORANGE);
				setBackgroundColor(slide, SlideColorSet.ORANGE);
				setInnerCircleColor(slide, SlideColorSet.ORANGE.getForegroundResId());
				setTitle(slide, context.getString(R.string.preview_restriction_info_title_full_access));
				// Prefers the location count from the cached server-listed guide and falls back to
				// the guide's own count when no cache entry exists.
				TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
				setEmphasis(
						slide,
						context.getString(R.string.preview_restriction_info_emphasis_location_count, ViewHelper.getCommunicatedLocationNumberFormat((transientGuide != null) ? transientGuide
								.getCommunicatedNumberOfLocations() : guide.getCommunicatedLocationCount())));
				setMessage(slide, context.getString(R.string.preview_restriction_info_message_travel_tips));
				break;
			case 2: // 100% offline
				slide.setTag(SlideColorSet.PURPLE);
				setBackgroundColor(slide, SlideColorSet.PURPLE);
				setInnerCircleColor(slide, SlideColorSet.PURPLE.getForegroundResId());
				setTitle(slide, context.getString(R.string.preview_restriction_info_title_with));
				setEmphasis(slide, context.getString(R.string.preview_restriction_info_emphasis_hundred_percent));
				setMessage(slide, context.getString(R.string.preview_restriction_info_message_travel_offline_access));
				break;
			case 3: // free of ads
				slide.setTag(SlideColorSet.GREEN);
				setBackgroundColor(slide, SlideColorSet.GREEN);
				setInnerCircleColor(slide, SlideColorSet.GREEN.getForegroundResId());
				setTitle(slide, context.getString(R.string.preview_restriction_info_title_completely));
				setEmphasis(slide, context.getString(R.string.preview_restriction_info_emphasis_free_of_ads));

				TextView emphasis = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
				// shrink the emphasis text only once per view
				if (emphasis.getTag() == null) {
					// The tag marks the view as already shrunk, so decorating the same view again
					// does not shrink it further.
					emphasis.setTag(true);
					float textSize = emphasis.getTextSize();
					// Cuts the size by one fifth in pixels; for example 40px becomes 40 - 8 =
					// 32px.
					float newTextSize = textSize - (textSize / 5);
					emphasis.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
				}
				setMessage(slide, context.getString(R.string.preview_restriction_info_message_full_focus));
				break;
			default:
				break;
		}
		return slide;
	}

	private void showSlides() {
		// Clears any earlier slides so a rebuild does not duplicate pages.
		mSlidePagerAdapter.removeAllSlides();
		mStandardSlides = getStandardSlides();
		// The button starts in the intro slide's blue until onPageSelected recolours it.
		setPositiveButtonTextColor(SlideColorSet.BLUE.getBackgroundResId());
		setButtonBackgrounds(SlideColorSet.BLUE.getButtonBackgroundResId());

		mIntroSlide = inflateSlideView();
		mIntroSlide.setTag(SlideColorSet.BLUE);
		setBackgroundColor(mIntroSlide, SlideColorSet.BLUE);
		setInnerCircleColor(mIntroSlide, SlideColorSet.BLUE.getForegroundResId());

		PreviewRestrictionManager restrictionManager = getRestrictionManager();
		PreviewRestrictionMode restrictionMode;
		// A running download forces the position-based mode whatever the manager reports.
		if (mDownloadInProgress) {
			restrictionMode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST; // explicitly use this mode if a download is still
																				// ongoing
		} else {
			restrictionMode = restrictionManager.getRestrictionMode();
		}
		// A null mode from the manager also falls back to the position-based mode.
		restrictionMode = restrictionMode == null ? PreviewRestrictionMode.BY_POSITION_IN_POI_LIST : restrictionMode;
		boolean showStandardSlides = true;
		switch (restrictionMode) {
			case BY_HOURS_SINCE_GUIDE_DOWNLOAD:
				Bundle timerInfo = restrictionManager.getMetaDataBundle();
				boolean guideHasBeenRestricted = restrictionManager.isGuideRestricted();
				// In the time-based mode the standard slides appear only when forced or once the
				// guide is restricted.
				showStandardSlides = mForceShowUpgradeOptions || guideHasBeenRestricted;
				if (!showStandardSlides) {
					// Converts the whole restriction timeout into seconds for the duration text; a
					// 48-hour timeout gives 172800 seconds.
					long durationInSeconds = TimeUnit.SECONDS.convert(RestrictionByHoursSinceGuideDownloadHandler.getRestrictionTimeout(timerInfo), RestrictionByHoursSinceGuideDownloadHandler.getRestrictionTimeUnit());
					setButtonAction(mPositive, Action.CLOSE);
					setPositiveButtonText(getString(R.string.preview_restriction_info_button_explore));
					showPositiveButtonProgress(false);
					setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_time_to_explore, mGuide.getName(), DecorationHelper.getDurationText(getResources(), durationInSeconds, false, true)));
				} else {
					setButtonAction(mPositive, Action.PURCHASE);
					setPositiveButtonText(getString(R.string.coverflow_upgrade));
					setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_travel_the_world));
					if (mInAppPurchasesEnabled) {
						// Starts the coupon check; the spinner stays until the coupon or price
						// result hides it.
						checkHasValid();
					}
					showPositiveButtonProgress(mInAppPurchasesEnabled);
				}
				showEmphasis(mIntroSlide, true);
				// An expired preview shows a zeroed clock; otherwise a countdown from the
				// remaining time ticks every 1000 ms.
				if (guideHasBeenRestricted) {
					setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_preview_expired));
					setEmphasis(mIntroSlide, "00:00:00");
				} else {
					setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
					long duration = RestrictionByHoursSinceGuideDownloadHandler.getRemainingTime(timerInfo);
					// The remaining time is passed as milliseconds, the unit CountDownTimer
					// expects.
					mCountDownTimer = new RestrictionCountdownTimer(duration, 1000);
					mCountDownTimer.start();

				}
				break;
			case BY_POSITION_IN_POI_LIST:
				setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
				setMessage(mIntroSlide, getString(R.string.preview_restriction_info_by_position_in_poi_list_slide_1));
				showEmphasis(mIntroSlide, false);
				// During a download the close button is hidden and the positive action is NONE,
				// which onClick ignores.
				if (mDownloadInProgress) {
					mClose.setVisibility(View.GONE);
					setPositiveButtonText(getString(R.string.common_loading_data));
					showPositiveButtonProgress(true);
					setButtonAction(mPositive, Action.NONE);
				} else {
					// Once no download is running, the standard slides appear only when forced.
					showStandardSlides = mForceShowUpgradeOptions;
					mClose.setVisibility(View.VISIBLE);
					if (mForceShowUpgradeOptions) {
						setButtonAction(mPositive, Action.PURCHASE);
						setPositiveButtonText(getString(R.string.coverflow_upgrade));
						if (mInAppPurchasesEnabled) {
							checkHasValid();
						}
						showPositiveButtonProgress(mInAppPurchasesEnabled);
					} else {
						setButtonAction(mPositive, Action.CLOSE);
						setPositiveButtonText(getString(R.string.common_lets_go));
						showPositiveButtonProgress(false);
					}
				}
				break;
			default:
				break;
		}

		// Added first so the intro slide is always at index 0.
		mSlidePagerAdapter.addSlide(mIntroSlide);
		if (showStandardSlides) {
			for (View standardSlide : mStandardSlides) {
				mSlidePagerAdapter.addSlide(standardSlide);
			}
		}
		mSlidePager.setAdapter(mSlidePagerAdapter);
		mSlidePageIndicator.setViewPager(mSlidePager);
		mSlidePageIndicator.setOnPageChangeListener(this);

		int savedSlidePosition = 0;
		// Restores the slide position the caller stored in the arguments.
		if (getArguments() != null) {
			savedSlidePosition = getArguments().getInt(KEY_SLIDE_PAGER_CURRENT_ITEM);
		}

		if (savedSlidePosition != 0) {
			mSlidePageIndicator.setCurrentItem(savedSlidePosition);
		}
		// The indicator and swipe prompt are shown only when there is more than one page to swipe
		// to.
		if (mSlidePagerAdapter.getCount() > 1) {
			showPageIndicator(true);
		} else {
			showPageIndicator(false);
		}
		mSlidePagerAdapter.notifyDataSetChanged();
	}

	private PreviewRestrictionManager getRestrictionManager() {
		return PreviewRestrictionManager.getInstance();
	}

	private View inflateSlideView() {
		return getActivity().getLayoutInflater().inflate(R.layout.preview_restriction_info_slide, null);
	}

	private void showButton(View button, boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		button.setVisibility(visibility);
	}

	/**
	 * onClick casts this tag back to an Action, so every clickable button needs one.
	 */
	private void setButtonAction(View button, Action action) {
		button.setTag(action);
	}

	private static void setBackgroundColor(View slide, SlideColorSet color) {
		slide.setBackgroundColor(ContextCompat.getColor(slide.getContext(), color.getBackgroundResId()));
	}

	private static void setTitle(View slide, String title) {
		TextView titleTv = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Title);
		titleTv.setText(title);
	}

	private static void setEmphasis(View slide, String emphasisText) {
		TextView emphasis = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
		emphasis.setText(emphasisText);
	}

	private static void showEmphasis(View slide, boolean show) {
		View emphasis = slide.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
		emphasis.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private static void setMessage(View slide, String message) {
		TextView messageTv = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Message);
		messageTv.setText(message);
	}

	private void showSwipePrompt(boolean show) {
		mSwipeIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showPageIndicator(boolean show) {
		mSlidePageIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		showSwipePrompt(show);
	}

	private void setButtonBackgrounds(int backgroundResId) {
		mPositive.setBackgroundResource(backgroundResId);
	}

	private void setPositiveButtonText(String text) {
		TextView positiveButtonText = (TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text);
		positiveButtonText.setText(text);
	}

	private void setPositiveButtonTextColor(int colorResId) {
		TextView positiveButtonText = (TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text);
		positiveButtonText.setTextColor(ContextCompat.getColor(getActivity(), colorResId));
	}

	private void showPositiveButtonProgress(boolean show) {
		View progress = mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Progress);
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private static void setInnerCircleColor(View slide, int colorResId) {
		View innerCircle = slide.findViewById(R.id.PreviewRestrictionSlide_InnerCircle);
		// Assumes the inner circle's background is a GradientDrawable and recolours it in place.
		GradientDrawable gradientDrawable = (GradientDrawable) innerCircle.getBackground();
		gradientDrawable.setColor(ContextCompat.getColor(slide.getContext(), colorResId));
	}

	@Override
	public void onClick(View v) {
		// Lets the base billing fragment handle the click before dispatching on the tag.
		super.onClick(v);
		Action action = (Action) v.getTag();
		switch (action) {
			case PURCHASE:
				// Starts the purchase screen for this guide, then closes the restriction info.
				getActivity().startActivity(PurchaseActivity.newPurchaseIntent(mGuide, PurchaseSource.GUIDE_UPGRADE, getActivity()));
				close();
				break;
			case CLOSE:
				close();
				break;
			default:
				break;
		}
	}

	private void close() {
		// Dismisses the hosting ContainerDialogFragment when there is one; otherwise finishes the
		// activity.
		Fragment parent = getParentFragment();
		if (parent != null && parent instanceof ContainerDialogFragment) {
			((ContainerDialogFragment) parent).dismiss();
		} else {
			getActivity().finish();
		}
	}

	@Override
	public void refreshAfterPurchase(Bundle arguments) {
		// Only the message value 6 opens the guide's coverflow and closes; any other value is
		// ignored.
		if (arguments.getInt("GuideBillingRefreshAfterPurchase_Message") == 6) {
			startActivity(ActivityHelper.createCoverflowIntent(this, mGuide));
			close();
		}
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.preview_restriction_info_fragment;
	}

	@Override
	public void updateInAppPurchaseInformation(List<String> pSkuList) {
		super.updateInAppPurchaseInformation(pSkuList);
		// Dismisses the waiting dialog once the price request has been issued.
		dismissWaitingDialog();
	}

	@Override
	public void onInAppInformationRetrieved(List<InAppPurchaseInformation> aInformation) {
		super.onInAppInformationRetrieved(aInformation);
        // Ignored once the view is gone (mPositive is null) or when in-app purchases are off.
        if (mPositive != null &&  mInAppPurchasesEnabled) {
            // A null or empty list refetches the guide's product; an empty list stops once the
            // retry count passes the limit.
            if (aInformation == null || (aInformation.isEmpty() && mPriceFetchRetryCount <= PRICE_FETCH_RETRY_LIMIT)) {
                mPriceFetchRetryCount++;
                ArrayList<String> guideSkus = new ArrayList<>();
                guideSkus.add(mGuide.getInAppProductId());
                updateInAppPurchaseInformation(guideSkus);
            } else {
                // Once the fetching ends, the spinner is hidden, and the first entry's price is
                // shown when one is available.
                showPositiveButtonProgress(false);
                if(!aInformation.isEmpty()){
                    String price = aInformation.get(0).getPrice();
                    setPositiveButtonText(getString(R.string.preview_restriction_info_button_upgrade_price, price));
                }
            }
        }
	}

	@Override
	public void onDestroyView() {
        // Cancelling before the fields are nulled keeps a late tick or callback from touching
        // released views.
        if (mAsyncTaskFuture != null) {
            mAsyncTaskFuture.cancel(true);
            mAsyncTaskFuture = null;
        }
        if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		mSlidePager = null;
		mSlidePageIndicator = null;
		// Lets the adapter release its slides before the reference is dropped.
		mSlidePagerAdapter.cleanUp();
		mSlidePagerAdapter = null;

		mStandardSlides.clear();
		mStandardSlides = null;

		mPositive = null;
		mClose = null;
		mSwipeIndicator = null;
		mIntroSlide = null;

		super.onDestroyView();
	}


	/**
	 * Updates the intro slide to reflect whether or not a download is currently in progress.
	 */
	public void setDownloadInProgress(boolean downloadInProgress) {
		mDownloadInProgress = downloadInProgress;
		setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
		setMessage(mIntroSlide, getString(R.string.preview_restriction_info_by_position_in_poi_list_slide_1));
		showEmphasis(mIntroSlide, false);
		if (mDownloadInProgress) {
			mClose.setVisibility(View.GONE);
			setPositiveButtonText(getString(R.string.common_loading_data));
			showPositiveButtonProgress(true);
			setButtonAction(mPositive, Action.NONE);
		} else {
			mClose.setVisibility(View.VISIBLE);
			if (mForceShowUpgradeOptions) {
				setButtonAction(mPositive, Action.PURCHASE);
				setPositiveButtonText(getString(R.string.coverflow_upgrade));
				if (mInAppPurchasesEnabled) {
					checkHasValid();
				}
				showPositiveButtonProgress(mInAppPurchasesEnabled);
			} else {
				setButtonAction(mPositive, Action.CLOSE);
				setPositiveButtonText(getString(R.string.dialog_ok));
				showPositiveButtonProgress(false);
			}
		}
	}

    /**
     * Asks the server whether a valid coupon exists for the guide's location and product;
     * CouponRequestListener handles the outcome, and the future is kept so the request can be
     * cancelled.
     */
    private void checkHasValid() {
        CouponRequest couponRequest = new CouponRequest(getActivity(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, mGuide.getLocationId(), mGuide.getInAppProductId(), null);
        mAsyncTaskFuture = getAsyncWithFuture(couponRequest, new CouponRequestListener());
    }

    /**
     * Requests store price information for the guide's single product; the result arrives in
     * onInAppInformationRetrieved.
     */
    private void fetchGuidePrice() {
        ArrayList<String> guideSkus = new ArrayList<>();
        guideSkus.add(mGuide.getInAppProductId());
        updateInAppPurchaseInformation(guideSkus);
    }


	/**
	 * Used as slide tag - holds the different overall colors for each slide, as well as button backgrounds.
	 */
	public enum SlideColorSet {
		BLUE(R.color.upgrade_card_blue_dark, R.color.upgrade_card_blue_light, R.drawable.bg_highlight_garsavex_saphire_blue),
		ORANGE(R.color.upgrade_card_orange_dark, R.color.upgrade_card_orange_light, R.drawable.bg_highlight_garsavex_brick_red),
		PURPLE(R.color.upgrade_card_purple_dark, R.color.upgrade_card_purple_light, R.drawable.bg_highlight_garsavex_royal_purple),
		GREEN(R.color.upgrade_card_green_dark, R.color.upgrade_card_green_light, R.drawable.bg_highlight_garsavex_sunflower_yellow);

		/**
		 * Used both as the slide background and as the positive button's text colour.
		 */
		private int mBackgroundResId;
		/**
		 * Colour of the inner circle.
		 */
		private int mForegroundResId;
		/**
		 * Drawable set as the positive button's background.
		 */
		private int mButtonBackgroundResId;

		private SlideColorSet(int backgroundResId, int foregroundResId, int buttonBackgroundResId) {
			mBackgroundResId = backgroundResId;
			mForegroundResId = foregroundResId;
			mButtonBackgroundResId = buttonBackgroundResId;
		}

		public int getBackgroundResId() {
			return mBackgroundResId;
		}

		public int getForegroundResId() {
			return mForegroundResId;
		}

		public int getButtonBackgroundResId() {
			return mButtonBackgroundResId;
		}

	}

	/**
	 * onClick handles only PURCHASE and CLOSE; ENTER_COUPON and NONE reach its default branch and
	 * do nothing.
	 */
	private enum Action {
		CLOSE, ENTER_COUPON, PURCHASE, NONE
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// do nothing
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// do nothing
	}

	@Override
	public void onPageSelected(int position) {
		// Reads the colour set from the selected slide's tag, so every slide added to the adapter
		// must carry a SlideColorSet.
		SlideColorSet colorSet = (SlideColorSet) mSlidePagerAdapter.getSlide(position).getTag();
		setPositiveButtonTextColor(colorSet.getBackgroundResId());
		// The swipe prompt stays only on the first slide and only when more pages follow.
		showSwipePrompt(position == 0 && mSlidePagerAdapter.getCount() > 1);
		setButtonBackgrounds(colorSet.getButtonBackgroundResId());
	}

	/**
	 * Drives the intro slide's clock and switches it to the expired purchase state when time runs
	 * out.
	 */
	private class RestrictionCountdownTimer extends CountDownTimer {

		public RestrictionCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Writes the formatted remaining time into slide 0, which is the intro slide.
			PreviewRestrictionInfoFragment.setEmphasis(mSlidePagerAdapter.getSlide(0), StringUtils.getTimeString(millisUntilFinished));
		}

		@Override
		public void onFinish() {
			// Mirrors the restricted branch of showSlides, so the upgrade offer appears without a
			// rebuild.
			setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_preview_expired));
			setEmphasis(mIntroSlide, "00:00:00");
			setButtonAction(mPositive, Action.PURCHASE);
			setPositiveButtonText(getString(R.string.coverflow_upgrade));
			setPositiveButtonTextColor(SlideColorSet.BLUE.getBackgroundResId());
			setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_travel_the_world));
			if (mInAppPurchasesEnabled) {
				checkHasValid();
			}
			showPositiveButtonProgress(mInAppPurchasesEnabled);
			// Appends the standard slides only while the intro slide is the sole page, so they are
			// never added twice.
			if (mSlidePagerAdapter.getCount() == 1) {
				for (View standardSlide : mStandardSlides) {
					mSlidePagerAdapter.addSlide(standardSlide);
				}
			}
			mSlidePagerAdapter.notifyDataSetChanged();
			showPageIndicator(true);
		}

	}
    /**
     * Each callback posts its work to the UI thread before touching views.
     */
    private class CouponRequestListener implements ConnectionListener<CouponResponse> {

        @Override
        public void onStart(Request<CouponResponse> pRequest) {

        }

        @Override
        public void onCancel(Request<CouponResponse> pRequest) {
            // A cancelled coupon check falls back to fetching the store price.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    fetchGuidePrice();
                }
            });
        }

        @Override
        public void onError(Request<CouponResponse> pRequest, final Exception pException) {
            // A failed coupon check also falls back to the store price.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    fetchGuidePrice();
                }
            });
        }

        @Override
        public void onFinish(Request<CouponResponse> pRequest, final CouponResponse pResponse) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A missing or non-OK response fetches the price only while the fragment is
                    // still attached.
                    if (pResponse == null || !pResponse.isApiStatusOK()) {
                        if (isAdded()) {
                            fetchGuidePrice();    
                        }
                    } else {
                        // An OK response is taken to mean a valid coupon, so the button shows the
                        // upgrade as free and the spinner is hidden.
                        setPositiveButtonText(getString(R.string.coverflow_upgrade) + " ("
                                + getString(R.string.data_mgmt_upgrade_button_free_price) + ")");
                        showPositiveButtonProgress(false);
                    }
                }
            });
        }
    }
}
