/*
 * Presents a list of developer toggles and actions and applies each one when its row is tapped.
 * Some flip a preference in place, some open a dialog built around a view created once in
 * createDialogViews, and some send a developer-options request to the API server. Dialog results
 * come back through per-option click listeners chosen by getOnClickListener; these change settings
 * and often set mRequiresRestart. onBackPressed, also reached from the home button, reads that
 * flag and relaunches Main as a fresh task instead of leaving the screen. Image-cache clearing and
 * server-info refreshes arrive as EventBus events, and store-purchase resets report through the
 * billing callbacks.
 */
package com.garsavex.activities.developer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.ClearImageCacheTask;
import com.garsavex.image.ImageCacheClearedEvent;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.TextRequest;
import com.garsavex.network.TextResponse;
import com.garsavex.network.api.DeveloperOptionsRequest;
import com.garsavex.network.api.DeveloperOptionsResponse;
import com.garsavex.notification.PushNotificationHandler;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Serves as the list's item-click listener, the host spinner's selection listener and the billing
 * provider's listener. View fields are only usable between onCreateView and onDestroyView.
 */
public class DeveloperOptionsFragment extends AbstractFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, BillingListener
{
	private ListView									mDeveloperOptionsListView;
	private TextView								mDeveloperOptionsDisabledMessage;
	private DeveloperOptionListAdapter mAdapter;
	private Spinner									mPushNotificationTypeSpinner;
	private Spinner									mApiRequestServerProtocolSpinner, mApiRequestServerHostSpinner;
	/**
	 * Spinner positions are indexes into these lists, so indexOf on them converts between a value
	 * and a spinner position.
	 */
	private List<String>						mApiRequestServerProtocols, mApiRequestServerHosts;
	private EditText								mPreferredCurrencyEditText, mApiPartnerIdEditText, mAppStartCountEditText;
	/**
	 * Holds the single in-flight developer-options request. Null, or a finished future, means a
	 * new request may start.
	 */
	private Future<?>								mDeveloperOptionsRequestFuture;
	private BillingProvider					mBillingProvider;
	/**
	 * Set by any action whose effect needs a fresh app start. onBackPressed consumes it and
	 * restartApp clears it.
	 */
	private boolean									mRequiresRestart;

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.developer_options_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mBillingProvider = BillingFactory.getInstance();
		mAdapter = new DeveloperOptionListAdapter(getActivity());
		// Rows are every DeveloperOption value in declaration order, so a list position maps
		// straight to an enum constant through getItem.
		mAdapter.setDataSource(Arrays.asList(DeveloperOption.values()));
		// The order matters: position 0 is http and position 1 is https, which onItemSelected
		// relies on through indexOf.
		mApiRequestServerProtocols = Arrays.asList("http", "https");
		mApiRequestServerHosts = Arrays.asList(getResources().getStringArray(R.array.api_request_server_hosts));

		// Registered for the fragment's whole lifetime and unregistered in onDestroy, not in
		// onDestroyView.
		EventBus.getDefault().register(this);  // register for events

		setHasOptionsMenu(true);  // we have menu items
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// The billing provider is re-initialised with this fragment as listener on every view
		// creation, so onPurchasesConsumeResult reaches the current instance.
		mBillingProvider.init(getActivity(), this);
		mDeveloperOptionsListView = (ListView) findViewById(R.id.DeveloperOptionsFragment_ListView);
		mDeveloperOptionsDisabledMessage = (TextView) findViewById(R.id.DeveloperOptionsFragment_DisabledMessage);

		// TODO Maybe put all of this into a translatable strings.xml resource file.
		mDeveloperOptionsDisabledMessage.setText("Developer options are currently disabled.\nIf you are a roamfox developer, you will know how to enabled them :)");
		mDeveloperOptionsDisabledMessage.setOnTouchListener(ViewHelper.newBlockingTouchListener());

		// Developer Options enabled/disabled switch.
		View developerOptionsGeneralSwitch = findViewById(R.id.DeveloperOptionsFragment_GeneralSwitch);
		// Tapping the header reaches onClick, which can only turn developer options off; that is
		// why the switch is always drawn checked and labelled On here.
		developerOptionsGeneralSwitch.setOnClickListener(this);
		((CompoundButton) developerOptionsGeneralSwitch.findViewById(R.id.SettingSwitchHeader_Toggle)).setChecked(true);
		((TextView) developerOptionsGeneralSwitch.findViewById(R.id.SettingSwitchHeader_Text)).setText("On");

		mDeveloperOptionsListView.setAdapter(mAdapter);                // don't forget to set the ListView's adapter...
		mDeveloperOptionsListView.setOnItemClickListener(this);
		// The disabled message is shown over the list whenever the stored setting says developer
		// options are off.
		mDeveloperOptionsDisabledMessage.setVisibility(DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled() ? View.GONE : View.VISIBLE);

		// These views are built once per view creation and reused every time a dialog opens, so
		// each build method resets their contents before showing them.
		createDialogViews();  // create and cache views for use in various dialogs

		if (savedInstanceState == null)  // only refresh on initial fragment creation, no on recreation!
		{
			// Skipped on recreation so a rotation does not refetch. The result arrives later as
			// ApiServerInfoRefreshedEvent.
			ApiServerInfo.refresh();
		}

		return mContentView;
	}

	@SuppressLint("InflateParams")
	private void createDialogViews()
	{
		// Create views for the API request server dialog.
		View apiRequestServerDialogView = getLayoutInflater().inflate(R.layout.dialog_double_spinner_horizontal, null, false);
		mApiRequestServerProtocolSpinner = (Spinner) apiRequestServerDialogView.findViewById(R.id.Dialog_Spinner1);
		mApiRequestServerHostSpinner = (Spinner) apiRequestServerDialogView.findViewById(R.id.Dialog_Spinner2);
		ArrayAdapter<String> protocolAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item_light, mApiRequestServerProtocols);
		mApiRequestServerProtocolSpinner.setAdapter(protocolAdapter);
		ArrayAdapter<String> hostAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item_light, mApiRequestServerHosts);
		mApiRequestServerHostSpinner.setAdapter(hostAdapter);

		// Create views for the "send push notification" dialog.
		View pushNotificationDialogView = getLayoutInflater().inflate(R.layout.dialog_single_spinner, null, false);
		mPushNotificationTypeSpinner = (Spinner) pushNotificationDialogView.findViewById(R.id.Dialog_Spinner1);
		// The templates known at creation time. updatePushNotificationTemplates swaps in a new
		// adapter once server info has been refreshed.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item_light, getPushNotificationTemplates());
		mPushNotificationTypeSpinner.setAdapter(adapter);

		// Create views for the preferred currency dialog.
		View preferredCurrencyDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false);
		mPreferredCurrencyEditText = (EditText) preferredCurrencyDialogView.findViewById(R.id.Dialog_EditText);

		// Create views for the API partner ID dialog.
		View apiPartnerIdDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false);
		mApiPartnerIdEditText = (EditText) apiPartnerIdDialogView.findViewById(R.id.Dialog_EditText);
		// Numeric keyboard only. ApiPartnerIdOnClickListener still validates the text as an
		// integer on Apply.
		mApiPartnerIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Create views for the app start count dialog.
		View appStartCountDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false);
		mAppStartCountEditText = (EditText) appStartCountDialogView.findViewById(R.id.Dialog_EditText);
		mAppStartCountEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * Prefers the template names from the last server-info refresh and falls back to the local
	 * PushNotificationType values while that list is empty. A server name such as welcome_back
	 * becomes "welcome back" before title-casing. On send, the spinner text is lowercased and
	 * spaces become underscores, which gives welcome_back back.
	 */
	private List<String> getPushNotificationTemplates()
	{
		List<String> readableTemplates = new ArrayList<>();  // transform the enum names to look better in UI
		List<String> pushNotificationTemplates = ApiServerInfo.getInstance().getPushNotificationTemplates();

		if (!pushNotificationTemplates.isEmpty())  // try refreshed server info first
		{
			for (String template : pushNotificationTemplates)
			{
				readableTemplates.add(StringUtils.toTitleCase(template.replace("_", " ")));
			}
		}
		else
		{
			PushNotificationHandler.PushNotificationType[] types = PushNotificationHandler.PushNotificationType.values();

			for (PushNotificationHandler.PushNotificationType type : types)
			{
				readableTemplates.add(type.toString());
			}
		}

		return readableTemplates;
	}

	@Override
	public void onDestroy()
	{
		// Unregistering before super.onDestroy stops event delivery to a fragment that is being
		// torn down.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		if (mDeveloperOptionsRequestFuture != null)  // still connecting?
		{
			// cancel(true) may interrupt the running request. Its listener's onCancel does
			// nothing, so no result toast follows.
			mDeveloperOptionsRequestFuture.cancel(true);  // cancel connection
		}

		// Clearing the future lets the next view instance start a request. The view references are
		// dropped so the old view hierarchy is not retained.
		mDeveloperOptionsRequestFuture = null;
		mDeveloperOptionsListView = null;
		mDeveloperOptionsDisabledMessage = null;
		mPushNotificationTypeSpinner = null;
		mApiRequestServerProtocolSpinner = mApiRequestServerHostSpinner = null;
		mApiPartnerIdEditText = null;
		mPreferredCurrencyEditText = null;
		mAppStartCountEditText = null;

		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rows show live setting values, which may have changed while another screen, such as A/B
		// test selection or sign-in, was on top.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// onBackPressed returns true only after it has triggered a restart. In that case
				// finishing here would be redundant.
				if (!onBackPressed())  // if we don't restart the app due to a changed developer option setting...
				{
					finish();  // ...then finish the fragment
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	public void onClick(@NonNull View v)
	{
		switch (v.getId())
		{
			case R.id.DeveloperOptionsFragment_GeneralSwitch:
				// The preference is written before the state-changed task starts and before the
				// restart, so both see options as disabled. restartApp also clears any pending
				// restart flag.
				DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(false);
				new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				mDeveloperOptionsDisabledMessage.setVisibility(View.VISIBLE);
				restartApp();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Dispatches the tapped row's enum constant to the per-option handling.
		onOptionClick(mAdapter.getItem(position));
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Only the host spinner is given this listener, in buildApiRequestServerDialog. Picking a
		// host whose server ApiManager reports as HTTPS-capable moves the protocol spinner to
		// index 1 (https); otherwise it moves to index 0 (http).
		if (adapterView == mApiRequestServerHostSpinner)
		{
			mApiRequestServerProtocolSpinner.setSelection(mApiRequestServerProtocols.indexOf(ApiManager.getInstance().supportsHttps(mApiRequestServerHosts.get(position)) ? "https" : "http"));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView)
	{
		// We care only for item selections.
	}

	private void onOptionClick(DeveloperOption option)
	{
		// Stays null for options that act immediately. Only a non-null dialog is shown, with
		// listeners, after the switch.
		AlertDialogFragment dialog = null;
		UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

		switch (option)
		{
			case LOGGING:
				TwLog.setLoggingEnabled(!TwLog.isLoggingEnabled());
				break;

			case API_REQUEST_SERVER:
				dialog = buildApiRequestServerDialog();
				break;

			case SERVER_INFO:
				ApiServerInfo info = ApiServerInfo.getInstance();
				// Combines the live request URL with whatever ApiServerInfo holds from its last
				// refresh.
				dialog = getDialogManager().buildInfo("Server info", "URL: " + ApiManager.getInstance().getApiRequestServerUrl() + "\n\nStartup time: " + info.getStartupTime() + "\n\nBranch: " + info.getBranchName() + "\n\nLatest commits:\n\n" + StringUtils.join(info.getLastCommits(), "\n\n"));
				break;

			case SERVER_CONFIG:
				// The config is fetched off the UI thread; the consumer then shows it as
				// prettified XML. The URL is the server URL, a slash, the current language, a
				// slash and the config path from resources.
				Asyncer.doAsync(
					new Callable<TextResponse>()
					{
						@Override
						public TextResponse call() throws Exception
						{
							return getNetworkManager().execute(new TextRequest(ApiManager.getInstance().getApiRequestServerUrl() + "/" + getLanguage() + "/" + getString(R.string.network_api_get_server_config)));
						}
					},
					new Consumer<TextResponse>()
					{
						@Override
						public void consume(TextResponse textResponse)
						{
							getDialogManager().showInfo(StringUtils.prettifyXml(textResponse.getText()));
						}
					});
				break;

			case SHOW_NETWORK_SETTINGS_OVERLAY:
				// The overlay is refreshed at once. The cast requires the host activity to be an
				// AbstractFragmentActivity.
				preferences.setNetworkSettingsOverlay(!preferences.showNetworkSettingsOverlay());
				((AbstractFragmentActivity)getActivity()).updateNetworkSettingsOverlay();
				break;

			case AB_TESTING:
				startActivity(new Intent(getActivity(), AbTestVariantSelectionActivity.class));
				// Returning here skips the notifyDataSetChanged at the end, since no row value
				// changed.
				return;  // return so that no data set change notification is broadcast (nothing has changed here)

			case API_PARTNER_ID:
			case API_UP_SELL_PARTNER_ID:
				dialog = buildApiPartnerIdDialog(option);
				break;

			case SEND_PUSH_NOTIFICATION:
				dialog = buildSendPushNotificationDialog();
				break;

			case SEND_UA_HASH_VIA_EMAIL:
				// Recipient is the signed-in user's email, or null when nobody is signed in. The
				// subject uses the model of the device the account marks as current; otherwise it
				// uses the Build manufacturer and model. If several devices are marked current,
				// the last one wins.
				User user = UserAccountManager.getInstance().getSignedInUser();
				String recipient = user != null ? user.getEmail() : null;
				String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
				List<UserDevice> devices = user != null ? user.getImmutableDeviceList() : Collections.<UserDevice>emptyList();

				for (UserDevice device : devices)
				{
					if (device.isCurrent())
					{
						deviceModel = device.getModel();
					}
				}

				Activity activity = getActivity();
				// The mail body is the device's ua hash.
				activity.startActivity(ActivityHelper.createEmailIntent(activity, recipient, "ua_hash of " + deviceModel + " Android " + Build.VERSION.RELEASE, DeviceInfo.getInstance().getUaHash()));
				break;

			case RESET_DEVICE:
				// The local trip and guide data are cleared only after the server confirms the
				// reset, because onFinish runs the runnable on success only.
				executeDeveloperOptionsRequest(createDeveloperOptionsRequest(DeveloperOptionsRequest.Action.RESET_DEVICE), new Runnable()
				{
					@Override
					public void run()
					{
						TripPlannerDataHelper.clearAllTripPlannerData();
						GuideManager.getInstance().clearData(0L, getLanguage());
						mRequiresRestart = true;
					}
				});
				break;

			case RESET_STORE_IAPS:
				// Asks for confirmation first. Only the positive button shows the waiting dialog
				// and starts consuming purchases; the result arrives in onPurchasesConsumeResult,
				// which dismisses the waiting dialog.
				getDialogManager().showPromptUser("Are you sure?", "WARNING: This should only be used together with a testing Google account which has only ever bought test purchases, never really billed, in the roamfox app. Otherwise you might lose all your real store purchases in roamfox.", null, "Yes", "Cancel", null).setOnClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						if (i == DialogInterface.BUTTON_POSITIVE)
						{
							showWaitingDialog();
							mBillingProvider.consumePurchases(null);
						}
					}
				});

				break;

			case UNLINK_MOBILE_SALES:
				// A signed-in user ID of 0 is treated as nobody signed in, so no request is sent.
				if (UserAccountManager.getInstance().getSignedInUserId() == 0)
				{
					Toast.makeText(getActivity(), "No user currently signed in!", Toast.LENGTH_SHORT).show();
					return;
				}

				executeDeveloperOptionsRequest(createDeveloperOptionsRequest(DeveloperOptionsRequest.Action.UNLINK_MOBILE_SALES), new Runnable()
				{
					@Override
					public void run()
					{
						// After a confirmed unlink, local account data is cleared and a restart is
						// requested.
						UserAccountManager.getInstance().clearData();
						mRequiresRestart = true;
					}
				});
				break;

			case APP_START_COUNT:
			case CURRENT_VERSION_START_COUNT:
				// Both counters share one dialog. getOnClickListener tells them apart by passing a
				// flag to AppStartCountOnClickListener.
				dialog = buildAppStartCountDialog();
				break;

			case TEST_ADS:
				preferences.setShowTestAds(!preferences.shouldShowTestAds());
				break;

			case AD_REQUEST_TOAST:
				preferences.setShowAdRequestToast(!preferences.shouldShowAdRequestToast());
				break;

			case CLEAR_IMAGE_CACHES:
				// A progress dialog is built while the cache task runs.
				// onEventMainThread(ImageCacheClearedEvent) dismisses it and requests a restart.
				dialog = buildClearImageCachesDialog();
				new ClearImageCacheTask(getApplicationContext(), true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;

			case RESET_TUTORIALS:
				// Resets the display counts kept by the default tracker, so every tutorial overlay
				// counts as never shown.
				TutorialOverlayProviderFactory.newDefaultDisplayCountTracker().resetAllDisplayCounts();
				Toast.makeText(getActivity(), "All tutorials reset.", Toast.LENGTH_SHORT).show();
				break;

			case PREFERRED_CURRENCY:
				dialog = buildPreferredCurrencyDialog();
				break;

			case API_NETWORK_DEBUGGING:
				ApiManager apiManager = ApiManager.getInstance();
				apiManager.setApiNetworkDebuggingEnabled(!apiManager.isApiNetworkDebuggingEnabled());
				break;

			case GUIDE_NAVIGATION_SYNC:
				// The preference is toggled first. A sign-in prompt follows only when sync has
				// just been turned on and nobody is signed in.
				boolean turningOn = !preferences.shouldSyncGuideNavigation();
				preferences.setSyncGuideNavigation(turningOn);

				if (turningOn && UserAccountManager.getInstance().getSignedInUser() == null)
				{
					dialog = buildGuideNavigationSyncDialog();
				}
				break;

			case SHOW_SSC_ID_ON_TAP:
				preferences.setShowChapterIdOnTap(!preferences.shouldShowChapterIdOnTap());
				break;

			case SHOW_MAP_DEBUG_OVERLAY:
				preferences.setMapDebugOverlay(!preferences.showMapDebugOverlay());
				break;
		}

		if (dialog != null)
		{
			// Each dialog gets the listeners chosen for its option; any of them may be null. With
			// setRetainInstance(false) the dialog is not kept across configuration changes.
			getDialogManager().show(dialog).setOnClickListener(getOnClickListener(option)).setOnCancelListener(getOnCancelListener(option)).setOnDismissListener(getOnDismissListener(option)).setRetainInstance(false);
		}

		// Redraws the rows so toggled values show right away.
		mAdapter.notifyDataSetChanged();
	}

	private AlertDialogFragment buildClearImageCachesDialog()
	{
		return getDialogManager().buildProgress("Please wait", "Clearing image caches...", -1, null);
	}

	private AlertDialogFragment buildApiRequestServerDialog()
	{
		URL currentApiRequestServer = ApiManager.getInstance().getApiRequestServerUrl();
		// Protocol is preselected from the current server URL before the host, so the dialog opens
		// on the server that is actually in use.
		mApiRequestServerProtocolSpinner.setSelection(mApiRequestServerProtocols.indexOf(currentApiRequestServer.getProtocol()), false);// must not cause onItemSelected() to be called, as that would call setSelection() recursively on the other spinner

		// Register the host listener only after the initial selection below, so that later host changes also adjust the protocol.
		mApiRequestServerHostSpinner.post(new Runnable()
		{
			@Override
			public void run()
			{
				mApiRequestServerHostSpinner.setOnItemSelectedListener(DeveloperOptionsFragment.this);
			}
		});

		mApiRequestServerHostSpinner.setSelection(mApiRequestServerHosts.indexOf(currentApiRequestServer.getHost()), false);  // set the spinner to the currently set API request server
		// The dialog content is the spinners' parent, the layout root inflated in
		// createDialogViews, so both spinners show side by side.
		return getDialogManager().buildPromptUser(DeveloperOption.API_REQUEST_SERVER.toString(), null, (View) mApiRequestServerProtocolSpinner.getParent(), "Apply", "Cancel", null);
	}

	private AlertDialogFragment buildSendPushNotificationDialog()
	{
		// Always opens on the first template rather than the previous choice.
		mPushNotificationTypeSpinner.setSelection(0, false);  // set the spinner to the first option as the default
		return getDialogManager().buildPromptUser(DeveloperOption.SEND_PUSH_NOTIFICATION.toString(), null, (View) mPushNotificationTypeSpinner.getParent(), "Send", "Cancel", null);
	}

	private AlertDialogFragment buildPreferredCurrencyDialog()
	{
		String text = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
		mPreferredCurrencyEditText.setText(text);
		// Selecting all the text makes typing replace the current code.
		mPreferredCurrencyEditText.setSelection(0, text.length());
		// Apply is the positive button, the cancel string is the negative one and "Use store
		// currency" is the neutral one. PreferredCurrencyOnClickListener handles all three.
		AlertDialogFragment fragment = getDialogManager().buildPromptUser(DeveloperOption.PREFERRED_CURRENCY.toString(), "Enter the ISO 4217 code of the currency you wish the app to use when performing internal price conversions:", (View) mPreferredCurrencyEditText.getParent(), "Apply", getString(R.string.CANCEL), "Use store currency");
		fragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return fragment;
	}

	private AlertDialogFragment buildApiPartnerIdDialog(DeveloperOption option)
	{
		// Only the two partner-ID options have a dialog here; any other constant throws.
		if (option != DeveloperOption.API_PARTNER_ID && option != DeveloperOption.API_UP_SELL_PARTNER_ID)
		{
			throw new IllegalArgumentException("Must be " + DeveloperOption.API_PARTNER_ID + " or " + DeveloperOption.API_UP_SELL_PARTNER_ID);
		}

		String message = option == DeveloperOption.API_PARTNER_ID ? "CAUTION: The partner ID is a required parameter for most API requests, and changing it can drastically change the content/behavior of the app!" : "The up-sell partner ID is an optional parameter which can be set to add up-sell" + "functionality towards guides with that partner ID.";
		// The field is prefilled with the ID currently in use for the chosen option and fully
		// selected for replacement.
		String apiPartnerId = option == DeveloperOption.API_PARTNER_ID ? ApiManager.getInstance().getApiPartnerId() : ApiManager.getInstance().getApiUpSellPartnerId();

		mApiPartnerIdEditText.setText(apiPartnerId);
		mApiPartnerIdEditText.setSelection(0, apiPartnerId.length());
		// "Use default" is the neutral button, which ApiPartnerIdOnClickListener maps to the
		// manager's default ID.
		AlertDialogFragment fragment = getDialogManager().buildPromptUser(option.toString(), message, (View) mApiPartnerIdEditText.getParent(), "Apply", "Cancel", "Use default");
		fragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return fragment;
	}

	private AlertDialogFragment buildAppStartCountDialog()
	{
		// Prefills the overall start count, whichever of the two counter options was tapped.
		String text = String.valueOf(DataController.getInstance().getUserSharedPreferences().getAppStartCount());
		mAppStartCountEditText.setText(text);
		mAppStartCountEditText.setSelection(0, text.length());
		AlertDialogFragment fragment = getDialogManager().buildPromptUser(DeveloperOption.APP_START_COUNT.toString(), "The app behaves differently depending on how many times it was started. " + "For instance, we only show the app introduction slides on the first app startup, and " + "startup notifications may differ too.", (View) mAppStartCountEditText.getParent(), "Apply", "Cancel", null);
		fragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return fragment;
	}

	private AlertDialogFragment buildGuideNavigationSyncDialog()
	{
		// Without a content view; Yes opens sign-in through GuideNavigationSyncOnClickListener.
		return getDialogManager().buildPromptUser(DeveloperOption.GUIDE_NAVIGATION_SYNC.toString(), "For the guide navigation sync to work correctly, you should be logged in. " + "Would you like to log in now?", null, "Yes", "No", null);
	}

	private DeveloperOptionsRequest createDeveloperOptionsRequest(DeveloperOptionsRequest.Action action)
	{
		// Each request carries the activity and the current language. The action selects what the
		// server does.
		return new DeveloperOptionsRequest(getActivity(), getLanguage(), action);
	}

	/**
	 * Delivered on the main thread by EventBus, so the toast and dialog dismissal are safe to do
	 * here. Cleared caches call for a fresh start.
	 */
	public void onEventMainThread(ImageCacheClearedEvent event)
	{
		Toast.makeText(getActivity(), "Image caches cleared!", Toast.LENGTH_SHORT).show();
		getDialogManager().dismissDialog();
		mRequiresRestart = true;
	}

	public void onEventMainThread(ApiServerInfo.ApiServerInfoRefreshedEvent event)
	{
		// While the push dialog is visible its spinner is not replaced. The dismiss listener from
		// getOnDismissListener applies the new list after it closes.
		if (!mPushNotificationTypeSpinner.isShown())  // update the types lazily after the dialog has been closed
		{
			updatePushNotificationTemplates();
		}
	}

	private void updatePushNotificationTemplates()
	{
		// The selection is kept by its text, not its position, because the refreshed list may be
		// ordered or sized differently. If the old text is gone, the new adapter's default
		// selection stands.
		String selected = (String) mPushNotificationTypeSpinner.getSelectedItem();
		List<String> templates = getPushNotificationTemplates();
		mPushNotificationTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item_light, templates));
		int indexOfSelected = templates.indexOf(selected);

		if (indexOfSelected != -1)  // did the previously selected template still exist after the update?
		{
			mPushNotificationTypeSpinner.setSelection(indexOfSelected, false);
		}
	}

	/**
	 * Variant without a success action, used for sending a push notification.
	 */
	private void executeDeveloperOptionsRequest(DeveloperOptionsRequest request)
	{
		executeDeveloperOptionsRequest(request, null);
	}

	private void executeDeveloperOptionsRequest(DeveloperOptionsRequest request, final Runnable successRunnable)
	{
		// Only one request runs at a time. isDone is also true for a cancelled or failed future,
		// so those do not block the next request.
		if (mDeveloperOptionsRequestFuture == null || mDeveloperOptionsRequestFuture.isDone())
		{
			mDeveloperOptionsRequestFuture = getAsyncWithFuture(request, new ConnectionListener<DeveloperOptionsResponse>()
			{
				@Override
				public void onStart(Request<DeveloperOptionsResponse> request)
				{

				}

				@Override
				public void onCancel(Request<DeveloperOptionsResponse> request)
				{

				}

				@Override
				public void onError(Request<DeveloperOptionsResponse> request, Exception exception)
				{
					TwLog.e(getClass(), "Developer options request failed with an exception!", exception);
					showRequestResultMessage(false);
				}

				@Override
				public void onFinish(Request<DeveloperOptionsResponse> request, DeveloperOptionsResponse response)
				{
					// A null response and a response whose API status is not OK both count as
					// failure.
					boolean isSuccess = response != null && response.isApiStatusOK();

					if (!isSuccess)
					{
						TwLog.e(getClass(), "Developer options request failed" + (response != null ? " with error: " + response.getMessage() : ", no response received!"));
					}
					else if (successRunnable != null)
					{
						// The success action runs before the result message, so the rows redrawn
						// by that message already reflect its changes.
						successRunnable.run();
					}

					showRequestResultMessage(isSuccess);
				}

				private void showRequestResultMessage(final boolean isSuccess)
				{
					// Posted to the UI thread so the adapter update and toast work whichever
					// thread delivers the callback.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mAdapter.notifyDataSetChanged();
							Toast.makeText(getActivity(), "Developer Options Request " + (isSuccess ? "succeeded" : "failed") + "!", Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		}
		else
		{
			Toast.makeText(getActivity(), "Another request is already in progress, please wait!", Toast.LENGTH_SHORT).show();
		}
	}

	private void restartApp()
	{
		// The flag is cleared first so a later back press does not relaunch again. Server config
		// and info are refreshed so the new start picks up current values.
		mRequiresRestart = false;
		ServerConfig.refresh();
		ApiServerInfo.refresh();
		Intent restartIntent = new Intent(getActivity(), Main.class);
		// NEW_TASK together with CLEAR_TASK removes the existing task and starts Main as the new
		// root without an animation.
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().startActivity(restartIntent);
	}

	/**
	 * Static so other screens can call it without this fragment. Checks run in order: context, SSC
	 * ID, signed-in user, user ID, connectivity. The first failing check logs a warning and
	 * nothing is sent. Otherwise a SET_LAST_VISITED_SSC_ID request is sent asynchronously with no
	 * listener, using the application context.
	 */
	public static void syncGuideNavigation(Context context, int sscId)
	{
		if (context == null)
		{
			TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - null context!");
		}
		else if (sscId <= 0)
		{
			TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - invalid SSC ID: " + sscId);
		}
		else
		{
			User user = UserAccountManager.getInstance().getSignedInUser();

			if (user == null)
			{
				TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - user not logged in!");
			}
			else
			{
				long userId = user.getId();

				if (userId <= 0L)
				{
					TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - invalid user ID: " + userId);
				}
				else
				{
					NetworkManager manager = NetworkManager.getInstance();

					if (!manager.isActiveNetworkConnected())
					{
						TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - no active Internet connection available!");
					}
					else
					{
						DeveloperOptionsRequest request = new DeveloperOptionsRequest(context.getApplicationContext(), LanguageManager.getInstance().getAppLanguage(), DeveloperOptionsRequest.Action.SET_LAST_VISITED_SSC_ID);
						request.setSscId(sscId);
						request.setUserId(userId);
						manager.executeAsync(request, null);
					}
				}
			}
		}
	}

	/**
	 * Options whose dialog has no result handling get null, which leaves the dialog with no click
	 * listener.
	 */
	private DialogInterface.OnClickListener getOnClickListener(DeveloperOption option)
	{
		switch (option)
		{
			case API_REQUEST_SERVER:
				return new ApiRequestServerDialogOnClickListener();

			case API_PARTNER_ID:
			case API_UP_SELL_PARTNER_ID:
				return new ApiPartnerIdOnClickListener(option);

			case SEND_PUSH_NOTIFICATION:
				return new SendPushNotificationDialogOnClickListener();

			case APP_START_COUNT:
			case CURRENT_VERSION_START_COUNT:
				return new AppStartCountOnClickListener(option == DeveloperOption.CURRENT_VERSION_START_COUNT);

			case PREFERRED_CURRENCY:
				return new PreferredCurrencyOnClickListener();

			case GUIDE_NAVIGATION_SYNC:
				return new GuideNavigationSyncOnClickListener();

			default:
				return null;
		}
	}

	/**
	 * Every option currently falls to the default, so no cancel listener is attached.
	 */
	private DialogInterface.OnCancelListener getOnCancelListener(DeveloperOption option)
	{
		switch (option)
		{
			default:
				return null;
		}
	}

	/**
	 * Only the push dialog refreshes its templates on dismiss, picking up a refresh that arrived
	 * while it was open.
	 */
	private DialogInterface.OnDismissListener getOnDismissListener(DeveloperOption option)
	{
		switch (option)
		{
			case SEND_PUSH_NOTIFICATION:
				return new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						updatePushNotificationTemplates();
					}
				};

			default:
				return null;
		}
	}

	// Billing callbacks
	@Override public void onBillingNotSupported() {}

	@Override public void onItemAlreadyPurchased() {}

	@Override public void onPurchaseError() {}

	@Override public void onSuccessfulPurchase(String sku, String orderId, String token) {}
	@Override public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformation) {}

	@Override
	public void onPurchasesConsumeResult(List<String> skus, boolean success)
	{
		// Billing results can arrive after the fragment is detached, so the UI is touched only
		// while it is added. The message is chosen in order: failure, a non-empty list of reset
		// SKUs, then nothing found.
		if (isAdded())
		{
			mRequiresRestart = true;
			dismissWaitingDialog();
			getDialogManager().showInfo(
				!success ? "Error while attempting to reset store purchases!" :
				!skus.isEmpty() ? "Successfully reset these store purchases:\n\n" + StringUtils.join(skus, '\n') :
				"No purchases found to reset!");
		}
	}

	@Override public void onInvalidInAppPurchaseId() {}
	@Override public void onSuccessfulPurchase(String sku) {}
	@Override public void onPurchaseCancelled() {}
	@Override public void onPurchaseError(String message) {}

	@Override
	public boolean onBackPressed()
	{
		// Returns true when a pending restart was triggered. Otherwise back navigation proceeds
		// normally.
		boolean handled = true;

		if (mRequiresRestart)
		{
			restartApp();
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * Applies the chosen protocol and host on Apply, but only when either differs from the current
	 * server.
	 */
	private class ApiRequestServerDialogOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				URL currentApiRequestServerUrl = ApiManager.getInstance().getApiRequestServerUrl();
				String protocol = (String) mApiRequestServerProtocolSpinner.getSelectedItem();
				String host = (String) mApiRequestServerHostSpinner.getSelectedItem();

				if (!currentApiRequestServerUrl.getProtocol().equals(protocol) || !currentApiRequestServerUrl.getHost().equals(host))
				{
					// Clean up trip data, guide data and user data before switching servers.
					if (TripPlannerDataHelper.markAllTripPlannerRowsAsUnsynced(getActivity()) && TripPlannerDataHelper.unlinkAllTrips() && GuideManager.getInstance().clearData(0, getLanguage()) && !UserAccountManager.getInstance().clearData())
					{
						TripPlannerDataHelper.resetAllTripsLastSyncedSeconds();

						try
						{
							ApiManager.getInstance().setApiRequestServerUrl(new URL(protocol, host, ""));
							ApiServerInfo.refresh();
							mRequiresRestart = true;
							mAdapter.notifyDataSetChanged();
							((AbstractFragmentActivity) getActivity()).updateNetworkSettingsOverlay();
						}
						catch (MalformedURLException e)
						{
							// Both offered protocols are known to java.net.URL, so a failure here
							// is treated as a programming error rather than user input.
							throw new IllegalStateException("Invalid protocol/host combination! Protocol = " + protocol + ", host = " + host + ". Could not create valid URL!");
						}
					}
					else
					{
						// Don't switch servers if the cleanup wasn't successful.
						TwLog.e(DeveloperOptionsFragment.this.getClass(), "Could not perform cleanup before server switch.");
						showGenericErrorToast();
					}
				}
			}
		}
	}

	private class SendPushNotificationDialogOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				DeveloperOptionsRequest request = createDeveloperOptionsRequest(DeveloperOptionsRequest.Action.SEND_PUSH_NOTIFICATION);
				// Reverses the display formatting from getPushNotificationTemplates: lowercased in
				// the US locale, spaces back to underscores.
				request.setPushNotificationTemplate(((String) mPushNotificationTypeSpinner.getSelectedItem()).toLowerCase(Locale.US).replace(" ", "_"));
				executeDeveloperOptionsRequest(request);
			}
		}
	}

	private class PreferredCurrencyOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cancel does nothing. Apply and "Use store currency" both end by storing a code and
			// showing a toast.
			if (which != DialogInterface.BUTTON_NEGATIVE)
			{
				UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
				// The store billing currency is the starting value. It is kept for the neutral
				// button and for an invalid entry.
				String newPreferredCurrencyCode = preferences.getUserBillingCurrencyCode();  // case which == BUTTON_NEUTRAL -> get default currency from store
				StringBuilder toastText = new StringBuilder();

				if (which != DialogInterface.BUTTON_NEUTRAL)  // Apply button?
				{
					// Uppercasing first means "eur" becomes "EUR". Currency.getInstance throws
					// IllegalArgumentException for anything that is not an ISO 4217 code, and the
					// code in hand stays in that case.
					String currencyCode = mPreferredCurrencyEditText.getText().toString().toUpperCase(Locale.US);

					try  // use entered currency code, try to get Currency instance through code
					{
						Currency newCurrency = Currency.getInstance(currencyCode);
						newPreferredCurrencyCode = newCurrency.getCurrencyCode();  // set the new currency code to the validated code retrieved from the Currency instance
					}
					catch (IllegalArgumentException | NullPointerException e)  // invalid (no ISO 4217 code) or null currency code
					{
						toastText.append("Invalid currency code: ").append(currencyCode).append("! Reverting to default.\n");  // leave default currency code as new one
					}
				}
				else  // which == BUTTON_NEUTRAL -> reset to store currency
				{
					preferences.setPreferredCurrencyCode(null);
				}

				// One write covers every path: the validated code, or the store currency.
				preferences.setPreferredCurrencyCode(newPreferredCurrencyCode);
				toastText.append("Preferred currency set to ").append(newPreferredCurrencyCode).append('.');
				Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class ApiPartnerIdOnClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * Selects which of the two partner IDs this listener reads and writes.
		 */
		DeveloperOption mOption;

		ApiPartnerIdOnClickListener(DeveloperOption option)
		{
			mOption = option;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which)
		{
			if (which != DialogInterface.BUTTON_NEGATIVE)
			{
				ApiManager manager = ApiManager.getInstance();
				// The current ID is kept to skip writing and restarting when nothing changed.
				String oldId = mOption == DeveloperOption.API_PARTNER_ID ? manager.getApiPartnerId() : manager.getApiUpSellPartnerId(), newId = null;

				if (which == DialogInterface.BUTTON_NEUTRAL)
				{
					// The neutral button restores the manager's default for the selected ID.
					newId = mOption == DeveloperOption.API_PARTNER_ID ? manager.getDefaultApiPartnerId() : manager.getDefaultApiUpSellPartnerId();
				}
				else
				{
					newId = mApiPartnerIdEditText.getText().toString().trim();

					if (!newId.isEmpty())  // empty up-sell partner ID disables the up-sell partner ID, so allow it
					{
						try
						{
							// Used only as a validity check. Text such as "12a", or a number
							// outside int range, is rejected with a toast and the dialog's values
							// are not applied.
							Integer.valueOf(newId);
						}
						catch (NumberFormatException e)
						{
							Toast.makeText(getActivity(), mOption.toString() + " must be an integer!", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}

				if (!oldId.equals(newId))
				{
					if (mOption == DeveloperOption.API_PARTNER_ID)
					{
						// An empty value is allowed only for the up-sell ID. The main partner ID
						// must keep a value.
						if (newId.isEmpty())  // make sure partner ID doesn't get unset
						{
							Toast.makeText(getActivity(), mOption.toString() + " must not be empty!", Toast.LENGTH_SHORT).show();
							return;
						}

						manager.setApiPartnerId(newId);
					}
					else
					{
						manager.setApiUpSellPartnerId(newId);
					}

					// Partner IDs change request content, so a restart is queued and the rows and
					// network overlay refresh.
					mRequiresRestart = true;
					mAdapter.notifyDataSetChanged();
					((AbstractFragmentActivity) getActivity()).updateNetworkSettingsOverlay();
				}
			}
		}
	}

	private class AppStartCountOnClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * True when the per-version counter is edited rather than the overall start count.
		 */
		final boolean currentVersion;

		private AppStartCountOnClickListener(boolean currentVersion)
		{
			this.currentVersion = currentVersion;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				String newCountString = mAppStartCountEditText.getText().toString();
				// Non-numeric text leaves 0 here, so it fails the positive-count check along with
				// zero and negative entries.
				int newCount = 0;

				try
				{
					newCount = Integer.valueOf(newCountString);
				}
				catch (NumberFormatException e)
				{
					// Keep 0, which is rejected below.
				}

				if (newCount <= 0)
				{
					TwLog.w(getClass(), "Invalid app start count entered: " + newCountString);
					Toast.makeText(getActivity(), "The new app start count must be a an integer greater than 0!", Toast.LENGTH_LONG).show();
					return;
				}

				UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
				// Entering 5 stores 4, so the count reads 5 after the next start increments it.
				if (currentVersion) preferences.setAppStartCountCurrentVersion(newCount - 1);  // store one less, so the next start reaches the entered count
				else preferences.setAppStartCount(newCount - 1);  // store one less, so the next start reaches the entered count

				// Entering 1 for the overall count also marks the introduction as not shown, so it
				// appears again on that next start.
				if (newCount == 1 && !currentVersion)  // make app intro re-appear on next startup? (only on first app run)
				{
					preferences.setAppIntroductionShown(false);
				}

				// The new count only matters at the next start, hence the restart request.
				mRequiresRestart = true;
			}
		}
	}

	private class GuideNavigationSyncOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialogInterface, int which)
		{
			// Only Yes leads on to sign-in; the dialog has no neutral button.
			if (which != DialogInterface.BUTTON_NEGATIVE)
			{
				startActivity(SignInActivity.newIntent(getActivity()));
			}
		}
	}
}
