/*
 * Shows an upsell screen that sends the user to a separate container app to get a guide, rather
 * than selling it here. onCreateView binds the views and the publisher branding, then starts
 * PrepareGuideData. That task decides whether the guide is the one bundled with this single-guide
 * app and resolves a TransientGuide, then calls updateViews on the UI thread to fill in the
 * titles, subtitle and button label. A download click reports an upsell intent and builds an
 * intent to the container app, its Play Store page or an external link. It starts that intent
 * after a short delay, behind a waiting dialog. The coupon, discount, in-app purchase and restore
 * hooks of PurchaseFragment return null or do nothing.
 */
package com.garsavex.activities.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Publisher;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

public class SingleGuideAppContainerUpSellFragment
		extends PurchaseFragment
{
	/**
	 * Each string is formatted with the transient guide's title as its argument, and
	 * decorateDescription makes one bullet per entry, so adding an ID here adds a bullet.
	 */
	private static final int[] MINI_APP_DESCRIPTION_BULLET_RES_IDS = new int[] {
			R.string.data_mgmt_download_container_app_description_1,
			R.string.data_mgmt_download_container_app_description_2
	};

	private TextView mDownloadTitle;
	private TextView mDownloadSubtitle;
	private Button mDownloadButton;
	private View mPublisherBrandingBar;
	/**
	 * Kept so that onDestroyView can cancel the task.
	 */
	private PrepareGuideData mCheckIfIsMiniAppGuideTask;
	/**
	 * Written on the background thread through a synchronized setter and read on the UI thread in
	 * updateViews and onClick; volatile makes the write visible there.
	 */
	private volatile boolean mIsMiniAppGuide;
	/**
	 * Stays null until PrepareGuideData has run; updateViews, decorateDescription and onClick all
	 * dereference it.
	 */
	private volatile TransientGuide mTransientGuide;

	public SingleGuideAppContainerUpSellFragment()
	{
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.mini_app_guide_purchase_fragment;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Button to download full/premium guide from the container app,
		mDownloadButton = (Button) findViewById(R.id.MiniAppGuidePurchaseFragment_Button_Download);

		mDownloadTitle = (TextView) findViewById(R.id.MiniAppGuidePurchaseFragment_DownloadTitle);

		mDownloadSubtitle = (TextView) findViewById(R.id.MiniAppGuidePurchaseFragment_DownloadSubtitle);

		// The fragment handles the click itself, and onClick dispatches on the view ID.
		mDownloadButton.setOnClickListener(this);

		mPublisherBrandingBar = findViewById(R.id.GuidePurchaseFragment_PublisherBrandingBar);

		// Set publisher logo;
		((ImageView) mPublisherBrandingBar.findViewById(R.id.PublisherBrandLogo)).setImageResource(
				DecorationHelper.getPublisherDefaultLogoResId(getGuide().getMainPublisher()));

		// Set publisher content attribution message.
		((TextView) mPublisherBrandingBar.findViewById(R.id.publisher_content_attribution_label)).setText(
				getGuide().getProductType() == GuideProductType.PREMIUM ?
				R.string.publisher_premium_content_attribution :
				R.string.publisher_content_attribution);

		// Load the guide data in the background; the views are updated once it is done.
		mCheckIfIsMiniAppGuideTask = new PrepareGuideData();
		// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
		// AsyncTasks on the default serial executor.
		mCheckIfIsMiniAppGuideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Until onPostExecute calls updateViews, only the static publisher branding is filled in.
		return mContentView;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onDestroyView()
	{
		// Important: cancel the async task, so that, it doesn't "survive" for longer than the view,
		// because in this case, we will keep useless, yet important references (to the views)
		mCheckIfIsMiniAppGuideTask.cancel(true);

		// The task was cancelled just above, before these fields are cleared. A cancelled
		// AsyncTask does not deliver onPostExecute, and onPostExecute also checks isCancelled, so
		// updateViews never runs against the nulled views.
		mDownloadButton = null;
		mDownloadTitle = null;
		mDownloadSubtitle = null;
		mPublisherBrandingBar = null;
		super.onDestroyView();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected ScreenView getScreenView()
	{
		return StaticScreenView.GUIDE_PURCHASE;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void updateViews()
	{
		decorateDescription();

		// The branding bar is hidden when the guide has Publisher.NONE as its main publisher.
		mPublisherBrandingBar.setVisibility(getGuide().getMainPublisher() != Publisher.NONE ? View.VISIBLE : View.GONE);

		// For the bundled guide the screen offers an upgrade. Otherwise the title names the guide
		// type; for a PREMIUM guide that is not bundled, billing_choice_title is formatted with
		// the guide_type_premium string.
		if (mIsMiniAppGuide)
		{
			// The choice uses the transient guide's product type, while the attribution label in
			// onCreateView uses the purchasable guide's type.
			setTitle(mTransientGuide.getProductType() == GuideProductType.PREMIUM ?
				R.string.data_mgmt_download_btn_upgrade_from_preview :
				R.string.data_mgmt_download_btn_upgrade_from_basic_free);

			mDownloadTitle.setText(R.string.data_mgmt_download_btn_upgrade);
		}
		else
		{
			mDownloadTitle.setText(
					getString(
							R.string.billing_choice_title,
							getString(mTransientGuide.getProductType() == GuideProductType.PREMIUM ?
										R.string.guide_type_premium : R.string.guide_type_mini)));
		}

		// Only a PREMIUM guide gets its number of locations as a format argument; any other type
		// gets the fixed basic-free upgrade text.
		mDownloadSubtitle.setText(
				mTransientGuide.getProductType() == GuideProductType.PREMIUM ?
				getString(R.string.purchase_guide_buy_subtitle, mTransientGuide.getNumberOfLocations()) :
				getString(R.string.billing_upgrade_text_basic_free));

		// The button reads "upgrade" for the bundled guide and "download" for any other guide.
		mDownloadButton.setText(
				mIsMiniAppGuide ? R.string.coverflow_upgrade : R.string.coverflow_download);
	}

	//----------------------------------------------------------------------------------------------------
	private void decorateDescription()
	{
		String[] bulletPoints = new String[MINI_APP_DESCRIPTION_BULLET_RES_IDS.length];

		for (int i = 0, j = MINI_APP_DESCRIPTION_BULLET_RES_IDS.length; i < j; ++i)
		{
			bulletPoints[i] = getString(MINI_APP_DESCRIPTION_BULLET_RES_IDS[i], mTransientGuide.getTitle());
		}

		ViewHelper.populateBulletList((ViewGroup) findViewById(R.id.MiniAppGuidePurchaseFragment_Description_BulletContainer),
				getActivity(),
				true,
				bulletPoints);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.MiniAppGuidePurchaseFragment_Button_Download:
			{
				// With no signed-in user, the upsell intent is reported with a null identity
				// provider.
				final User user = UserAccountManager.getInstance().getSignedInUser();

				// Report the upsell intent
				ApiManager.getInstance()
						.setUpsellIntentAsync(getApplicationContext(),
								getLanguage(),
								mTransientGuide.getLocationId(),
								user != null ? user.getIdentityProvider() : null,
								SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL);

				final Intent intent;

				// First, we check if the garsavex-container-app is installed, and, if it is, we just launch it right away.
				final String containerAppId = getString(R.string.application_id_container_app);

				// When the container app is installed, it is launched through an explicit
				// component: the container's package plus this app's Main class name.
				if (ActivityHelper.isAppInstalled(getApplicationContext(), containerAppId))
				{
					intent = new Intent();
					intent.setComponent(new ComponentName(containerAppId, Main.class.getName()));
				}
				else
				{
					// The garsavex-container-app was not found, so we redirect either to
					// the app's play store page or to an external upsell link.

					// Mini apps open the external upsell link instead of the Play Store page.
					if (!getResources().getBoolean(R.bool.is_garsavex_miniapp))
					{
						// The is_garsavex_miniapp flag picks the fallback. When it is false the
						// Play Store page opens. When it is true an external link opens: the
						// guide-upgrade link for the bundled guide, or the all-guides link
						// otherwise.
						intent = ActivityHelper.createPlayStoreIntent(getActivity(), containerAppId);
					}
					else
					{
						intent = ActivityHelper.createExternalUrlIntent(
								getString(mIsMiniAppGuide ?
													R.string.adeven_container_app_upsell_link_guide_upgrade :
													R.string.adeven_container_app_upsell_link_all_guides));
					}
				}

				// NEW_TASK is OR'd into whatever flags the helper set, so none of them are lost.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

				final Intent finalIntent = intent;

				// The orientation stays locked while the waiting dialog shows, and is set back to
				// UNSPECIFIED inside the runnable just before the launch.
				ActivityHelper.lockOrientation(getActivity());

				showWaitingDialog();

				// The launch happens 500 ms later. If the view has been destroyed by then, the
				// runnable does nothing.
				mContentView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isViewDestroyed())
						{
							dismissWaitingDialog();

							// Start the target activity
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							startActivity(finalIntent);
						}
					}
				}, 500);

			}
			break;

			default:
			{
				/*empty*/
			}
			break;
		}
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected CouponRequest onCreateHasValidRequest()
	{
		// NO OP
		//
		// We don't handle coupons for the MiniApp Upsell,
		// unlike the full purchase flow.
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public CouponRequest getCouponRedemptionRequest(String code)
	{
		// NO OP
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected InAppPurchaseInformation getInAppPurchaseInfo()
	{
		// NO OP
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected String getFreePurchaseConfirmationButtonText()
	{
		// NO OP
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public String onGetCoverImageUrl(Context context)
	{
		// The cover image path comes from the guide ID alone.
		return PhotoManager.getGuideCoverImagePath(context, getGuide().getGuideId());
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected Button getPurchaseButton()
	{
		// This hands the download button to the base class as its purchase button.
		return mDownloadButton;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected TextView getDiscountTextView()
	{
		// NO OP
		//
		// No discounts are shown for the MiniApp-Upsell.
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void retrieveProductForFree(String couponCode, int couponId, String productId)
	{
		// NO OP
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem original, String discountProductId)
	{
		// NO OP
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void handlePurchasedItemType(PurchasableItem purchasedItem, boolean alreadyOwned)
	{
		// NO OP
		//
		// Purchases are not handled here; the user is redirected to the container app instead.
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected PendingRestore checkForPendingRestore()
	{
		// Matches the comment on {@link handlePurchasedItemType}
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void handlePendingRestore(PendingRestore pendingRestore)
	{
		// Matches the comment on {@link handlePurchasedItemType}
	}

	//----------------------------------------------------------------------------------------------------
	private synchronized void setIsMiniAppGuide(boolean isMiniAppGuide)
	{
		// Called from PrepareGuideData's background thread.
		mIsMiniAppGuide = isMiniAppGuide;
	}

	//----------------------------------------------------------------------------------------------------
	private synchronized void setTransientGuide(TransientGuide guide)
	{
		mTransientGuide = guide;
	}

	//----------------------------------------------------------------------------------------------------
	private Guide getGuide()
	{
		// The base class's purchasable item must be a Guide, or this cast throws
		// ClassCastException.
		return (Guide) getPurchasableItem();
	}

	//----------------------------------------------------------------------------------------------------
	private class PrepareGuideData
			extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// The guide counts as the bundled guide when its ID equals the single-guide ID read
			// from the activity. This runs off the UI thread.
			final Guide guide = getGuide();
			// Check whether this guide is the one bundled with this single-guide app.
			setIsMiniAppGuide(SingleGuideAppUtils.getSingleGuideId(getActivity()) == guide.getGuideId());

			// A TransientGuide is used as is. Any other guide is replaced by the cached
			// server-listed guide looked up by the same ID and language.
			if (guide instanceof TransientGuide)
			{
				setTransientGuide((TransientGuide) guide);
			}
			else
			{
				setTransientGuide(GuideManager.getInstance()
						.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage()));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// If the task was cancelled after doInBackground, the views are left alone, since they
			// may already be cleared.
			if (!isCancelled())
			{
				updateViews();
			}
		}
	}
}
