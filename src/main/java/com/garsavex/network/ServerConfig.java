/*
 * Holds the settings the app receives from the server config API and hands them out with defaults
 * for missing values. refresh() sends a ServerConfigRequest asynchronously. Its
 * ServerConfigListener turns the response into a new ServerConfig, installs it in AppState, stores
 * the guide version, parses exchange rates, schedules notifications and finally posts a sticky
 * ServerConfigRefreshedEvent. On error only the event is posted, carrying the config AppState
 * already holds. Instances can be written to and read from a file through Java serialization.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.ExchangeRatesManager;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Publisher;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.notification.TwNotificationManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ServerConfig implements Serializable {

	public static final String SERVER_CONFIG_FILE_NAME = "server.cfg";

	/**
	 * Fixed so that files written earlier still deserialize; changing it, or changing fields
	 * incompatibly, makes previously saved configs unreadable by Java serialization.
	 */
	private static final long serialVersionUID = -6262028705523010875L;

	/**
	 * Built from a null response, so the status is false, the guide version is 0 and every getter
	 * returns its fallback: empty collections or strings, default holdoffs and Publisher.NONE.
	 */
	public static final ServerConfig EMPTY = new ServerConfig(null);

	private boolean mIsStatusOk;
	private int mGuideVersion;
	private List<String> mSkobblerAvailableVersions;
	private List<AdNetwork> mAdNetworkPrioritiesFree;
	private List<AdNetwork> mAdNetworkPrioritiesPaid;
	private String mExchangeRatesFromEURcsv;
	private String mBlogUrl;
	private Map<String, Integer> mCrmNotificationInts;
	private Map<String, String> mCrmNotificationStrings;
	private boolean mEnhancedRatingEnabled;
	private long mSessionCheckHoldoffSeconds;

	private boolean mFlightBookingEnabled;
	private Set<Integer> mFlightBookingLocationBlacklist;
	private long mGetMobileSalesHoldoffSeconds;
	private boolean mOpenHelpAsEmail;
	private Map<String, String> mAbTestEntries;
	private Set<Integer> mChapterIdBlackList;

	private Map<Integer, Set<Integer>> publisherIdToAuthorIds;

	private Map<String, String> stringTransliterations;

    private Map<String, Set<String>> googleSignInClientIds;


	/**
	 * Copies each value from the response as it is. With a null response only the guide version is
	 * set; the other fields keep Java defaults, which the getters below replace.
	 */
	public ServerConfig(ServerConfigResponse serverCfgResponse) {
		this.mGuideVersion = 0;
		
		if (serverCfgResponse != null) {
			// Both the HTTP status and the API status must be ok. A response with an API FAIL
			// status still yields a config, just with isStatusOK() false.
			mIsStatusOk = serverCfgResponse.isHttpStatusOk() && serverCfgResponse.isApiStatusOK();
			
			this.mGuideVersion = serverCfgResponse.getGuideVersion();

			mSkobblerAvailableVersions = serverCfgResponse.getSkobblerAvailableVersions();
			mAdNetworkPrioritiesFree = serverCfgResponse.getAdNetworkFree();
			mAdNetworkPrioritiesPaid = serverCfgResponse.getAdNetworkPaid();
			mExchangeRatesFromEURcsv = serverCfgResponse.getExchangeRatesFromEURcsv();
			mBlogUrl = serverCfgResponse.getBlogUrl();
			mCrmNotificationInts = serverCfgResponse.getCrmNotificationInts();
			mCrmNotificationStrings = serverCfgResponse.getCrmNotificationStrings();
			mEnhancedRatingEnabled = serverCfgResponse.isEnhancedRatingEnabled();
			mSessionCheckHoldoffSeconds = serverCfgResponse.getSessionCheckHoldoffSeconds();
			mGetMobileSalesHoldoffSeconds = serverCfgResponse.getGetMobileSalesHoldoffSeconds();
			mFlightBookingEnabled = serverCfgResponse.isFlightBookingEnabled();
			mFlightBookingLocationBlacklist = serverCfgResponse.getFlightBookingLocationBlacklist();
			mOpenHelpAsEmail = serverCfgResponse.shouldOpenHelpAsEmail();
			mAbTestEntries = serverCfgResponse.getAbTestEntries();
			mChapterIdBlackList = serverCfgResponse.getChapterIdBlacklist();
			publisherIdToAuthorIds = serverCfgResponse.getPublisherIdToAuthorIds();
			stringTransliterations = serverCfgResponse.getStringTransliterations();
			googleSignInClientIds = serverCfgResponse.getGoogleSignInClientIds();
		}
	}

	public int getGuideVersion() {
		return mGuideVersion;
	}
	
	public List<String> getSkobblerAvailableVersions() {
		// A null field gives an immutable empty list, so callers can iterate without a null check
		// but must not add to the result; a present list is returned itself.
		return mSkobblerAvailableVersions != null ? mSkobblerAvailableVersions : Collections.<String>emptyList();
	}
	
	public List<AdNetwork> getAdNetworkPrioritiesFree() {
		return mAdNetworkPrioritiesFree != null ? mAdNetworkPrioritiesFree : Collections.<AdNetwork>emptyList();
	}

	public List<AdNetwork> getAdNetworkPrioritiesPaid() {
		return mAdNetworkPrioritiesPaid != null ? mAdNetworkPrioritiesPaid : Collections.<AdNetwork>emptyList();
	}
	
	public Map<String, Integer> getCrmNotificationInts() {
		return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer>emptyMap();
	}

	public Map<String, String> getCrmNotificationStrings() {
		return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String>emptyMap();
	}

	public boolean isEnhancedRatingEnabled() {
		return mEnhancedRatingEnabled;
	}
	
	public String getExchangeRatesFromEURcsv() {
		return mExchangeRatesFromEURcsv != null ? mExchangeRatesFromEURcsv : "";
	}
	
	public String getBlogUrl() {
		return (mBlogUrl != null) ? mBlogUrl : "";
	}
	
	public long getSessionCheckHoldoffSeconds() {
		// Zero means unset: with no value from the server this yields 10 minutes converted to
		// seconds, 600, while a server value of 30 is returned as 30.
		return (mSessionCheckHoldoffSeconds != 0) ? mSessionCheckHoldoffSeconds : TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES);
	}
	
	public long getGetMobileSalesHoldoffSeconds() {
		// Same zero fallback as the session holdoff, here 15 minutes, which is 900 seconds.
		return (mGetMobileSalesHoldoffSeconds != 0) ? mGetMobileSalesHoldoffSeconds : TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES);
	}

	/**
	 * Reads server.cfg from the StorageManager's internal files directory and casts whatever
	 * FileHelper.loadObject returns; a file holding another type fails the cast with
	 * ClassCastException.
	 */
	public static ServerConfig getSerialized() {
		return (ServerConfig) FileHelper.loadObject(new File(StorageManager.getInstance().getInternalFilesDir(), "server.cfg"));
	}

	public void serialize(Context context) {
		// Uses the given context's files directory and SERVER_CONFIG_FILE_NAME; every field,
		// collections included, goes through Java serialization.
		final File objectFile = new File(context.getFilesDir(), SERVER_CONFIG_FILE_NAME);
		FileHelper.writeObject(this, objectFile);
	}

	public boolean isStatusOK() {
		return mIsStatusOk;
	}
	
	public boolean isFlightBookingEnabled() {
		return mFlightBookingEnabled;
	}
	
	/**
	 * With no blacklist from the server every location counts as blacklisted, so flight booking
	 * stays blocked until a config with a list arrives; otherwise only listed ids return true.
	 */
	public boolean isFlightBookingBlacklisted(int locationId) {
		if (mFlightBookingLocationBlacklist == null) {
			return true;
		}
		else {
			return mFlightBookingLocationBlacklist.contains(locationId);
		}
	}
	
	public boolean shouldOpenHelpAsEmail() {
		return mOpenHelpAsEmail;
	}

	public Map<String, String> getAbTestEntries() {
		// Unlike the other getters, a missing map yields a new mutable HashMap on each call, so
		// entries put into it are lost and never reach later callers.
		return mAbTestEntries == null ? new HashMap<String, String>() : mAbTestEntries;
	}

	public Set<Integer> getChapterIdBlackList() {
		return mChapterIdBlackList != null ? mChapterIdBlackList : Collections.<Integer>emptySet();
	}

	public boolean isChapterBlacklisted(int chapterId) {
		// Goes through the getter, so with no blacklist the empty set answers false for every
		// chapter.
		return getChapterIdBlackList().contains(chapterId);
	}

	/**
	 * Scans each publisher's author set and returns the first publisher containing the id; if an
	 * id is listed under several publishers, the map's iteration order decides. Unknown ids or a
	 * missing map give Publisher.NONE.
	 */
	public Publisher getPublisherForAuthorId(int authorId) {
		if (publisherIdToAuthorIds != null) {
			for (Map.Entry<Integer, Set<Integer>> publisherIdToAuthorIdsEntry : publisherIdToAuthorIds.entrySet()) {
				if (publisherIdToAuthorIdsEntry.getValue().contains(authorId)) {
					return Publisher.fromPublisherId(publisherIdToAuthorIdsEntry.getKey());
				}
			}
		}
		return Publisher.NONE;
	}

	public Map<String, String> getStringTransliterations() {
		return stringTransliterations != null ? stringTransliterations : Collections.<String, String>emptyMap();
	}

	/**
	 * Keys are client ids and values the application ids they serve, so this is a reverse lookup:
	 * the first key whose set holds applicationId is returned, or an empty string when none
	 * matches or no map was sent.
	 */
	public String getGoogleSignInClientId(String applicationId) {
		if (googleSignInClientIds != null) {
			for (Map.Entry<String, Set<String>> webClientIdToSupportedAppIdsMapEntry : googleSignInClientIds.entrySet()) {
				if (webClientIdToSupportedAppIdsMapEntry.getValue().contains(applicationId)) {
					return webClientIdToSupportedAppIdsMapEntry.getKey();
				}
			}
		}
		return "";
	}

	/**
	 * Posted sticky after each refresh attempt. On failure the response is null and the config is
	 * whatever AppState held before the attempt.
	 */
	public static final class ServerConfigRefreshedEvent {

		private final ServerConfig mServerConfig;
		private final ServerConfigResponse mServerConfigResponse;
		private final boolean mIsSuccess;

		public ServerConfigRefreshedEvent(final ServerConfig serverConfig,
										  final ServerConfigResponse serverConfigResponse,
										  final boolean isSuccess) {
			mServerConfig = serverConfig;
			mServerConfigResponse = serverConfigResponse;
			mIsSuccess = isSuccess;
		}

		public ServerConfig getServerConfig() {
			return mServerConfig;
		}

		public ServerConfigResponse getServerConfigResponse() {
			return mServerConfigResponse;
		}

		public boolean isSuccess() {
			return mIsSuccess;
		}
	}

	/**
	 * Uses the application context and the current app language. The call returns at once, and
	 * results arrive only through ServerConfigListener.
	 */
	public static void refresh() {
		final ServerConfigRequest request =
				new ServerConfigRequest(AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage());
		NetworkManager.getInstance().executeAsync(request, new ServerConfigListener());
	}

	private static final class ServerConfigListener implements ConnectionListener<ServerConfigResponse> {

		public ServerConfigListener() {
		}

		@Override
		public void onStart(Request<ServerConfigResponse> request) {
		}

		@Override
		public void onCancel(Request<ServerConfigResponse> request) {
		}

		@Override
		public void onError(Request<ServerConfigResponse> request, Exception exception) {
			// Leaves AppState untouched and only reports failure, so subscribers can go on with
			// the previous settings.
			EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(AppState.getInstance().getServerConfig(), null, false));
		}

		@Override
		public void onFinish(Request<ServerConfigResponse> request, ServerConfigResponse serverCfgResponse) {
			// The config is built and reported as success even when the response's own status is
			// not ok; subscribers that care must check isStatusOK().
			final ServerConfig serverConfig = new ServerConfig(serverCfgResponse);
			final AppState appState = AppState.getInstance();
			// Installed first so that the calls below, and any subscriber reacting to the event,
			// read the new config from AppState.
			appState.setServerConfig(serverConfig);

			// Store the guide version in the user preferences
			UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
			userSharedPreferences.setGuideVersion(serverConfig.getGuideVersion());

			if (serverConfig.getExchangeRatesFromEURcsv() != null) {
				try {
					ExchangeRatesManager.getInstance().parseAndStoreEuroExchangeRates(serverConfig.getExchangeRatesFromEURcsv());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

            TwNotificationManager.scheduleNoGuideReminders(appState.getApplicationContext());
            TwNotificationManager.scheduleEventBasedDiscount(appState.getApplicationContext());

			TwLog.i(getClass(), "Server configuration processed.");

			// Posted last, after every side effect, and sticky, so subscribers that register later
			// still receive the latest outcome.
			EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(serverConfig, serverCfgResponse, true));
		}
	}
}
