/*
 * Singleton that collects device facts for the app: a persisted client hash and install UUID,
 * telephony operator and country data, form factor, IP address and a feedback HTML block.
 * initialize must run once with a Context before any instance method that reaches
 * mApplicationContext or mTelephonyManager, or those calls throw NullPointerException. getUaHash
 * combines stored preferences, a digest of ANDROID_ID and a set of invalid client ids. That set is
 * read from a cached file or a bundled raw resource, and refreshInvalidClientIdsAsync replaces
 * both the in-memory set and the cached file from a remote text list. The static flags are
 * computed once at class load.
 */
package com.garsavex.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.TextRequest;
import com.garsavex.network.TextResponse;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 6591474027373601234L;

    public static final String MANUFACTURER_NAME_SONY = "Sony";
    /**
     * True only when brand and manufacturer both equal exactly the lowercase string chromium; the
     * comparison is case-sensitive.
     */
    public static final boolean IS_CHROME_OS = Build.BRAND.equals("chromium") && Build.MANUFACTURER.equals("chromium");
    private static final int MEMORY_THRESHOLD_PHONE_MB = 64;
    private static final int MEMORY_THRESHOLD_TABLET_MB = 96;
    public static final boolean IS_MEMORY_CONSTRAINED;
    public static final boolean IS_64_BIT;

    static {
        // TextUtils.isEmpty also covers a null property, so contains is never called on null; any
        // architecture string containing 64 sets the flag.
        if (!TextUtils.isEmpty(System.getProperty("os.arch")) && System.getProperty("os.arch").contains("64")) {
            //noinspection ConstantConditions
            IS_64_BIT = true;
        } else {
            //noinspection ConstantConditions
            IS_64_BIT = false;
        }

        // The heap ceiling depends on form factor, so getFormFactor already runs during class
        // loading. Example: a tablet whose maxMemory is 80 MB is compared against 96 * 1024 * 1024
        // = 100,663,296 bytes and is marked constrained. A phone with the same heap is not,
        // because its limit is 64 MB.
        final int memoryThresholdMb = (DeviceInfo.getFormFactor() == FormFactor.TABLET
                ? MEMORY_THRESHOLD_TABLET_MB
                : MEMORY_THRESHOLD_PHONE_MB);
        IS_MEMORY_CONSTRAINED = Runtime.getRuntime().maxMemory() < memoryThresholdMb * 1024 * 1024;
    }

    private static final String DIGEST_ALGORITHM = "MD5";
    private static final String CACHED_INVALID_CLIENT_IDS_FILE_NAME = "invalid_user_client_ids.txt";
    /**
     * Turns empty lines into null so that a blank line, such as the one after a trailing newline,
     * does not become an empty client id.
     */
    private static final Mapper<String, String> NON_EMPTY_STRING_MAPPER = new Mapper<String, String>() {
        @Override
        public String apply(String object) {
            if (object.isEmpty()) {
                return null;
            } else {
                return object;
            }
        }
    };

    private Context mApplicationContext;
    /**
     * Volatile so that reads outside the synchronized setter see the set most recently written
     * through it, including writes from the refresh callback.
     */
    private volatile Set<String> mCachedInvalidClientIds;
    private TelephonyManager mTelephonyManager;

    private DeviceInfo() {

    }

    public static DeviceInfo getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Keeps only the first context it is given; later calls, even with another context, are
     * ignored, so the telephony service is looked up once.
     */
    public void initialize(Context context) {
        if (mApplicationContext == null) {
            mApplicationContext = context;
            mTelephonyManager = (TelephonyManager)mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    /**
     * Returns the stored hash, or on first use the MD5 of ANDROID_ID. During the first startup
     * only, a hash found in the invalid-id set is replaced by the MD5 of the install UUID, and the
     * replaced value is still sent in an asynchronous device registration. The result is written
     * back to preferences on every call, so a fallback hash persists and later calls return it
     * unchanged.
     */
    public String getUaHash() {
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        String uaHash = userSharedPreferences.getUaHash();
        if (uaHash == null) {
            uaHash = generateUaHash();
        }

        String foundInvalidUaHash = null;
        if (userSharedPreferences.isFirstStartup() && getCachedInvalidClientIds().contains(uaHash)) {
            foundInvalidUaHash = uaHash;

            // getInstallId also persists the UUID, so the fallback hash always derives from the
            // same value. If the digest fails, uaHash keeps the invalid value.
            final UUID installId = getInstallId();
            try {
                uaHash = StringUtils.digest(installId.toString(), DIGEST_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                TwLog.e(getClass(), "Could not MD5 digest install ID for ua_hash fallback!", e);
            }
        }

        userSharedPreferences.setUaHash(uaHash);

        if (foundInvalidUaHash != null) {
            // register the device with the replaced, invalid UA hash
            ApiManager.getInstance().registerDeviceAsync(foundInvalidUaHash,
                    mApplicationContext, LanguageManager.getInstance().getAppLanguage());
        }

        return uaHash;
    }

    /**
     * Reads the install UUID from preferences, creates a random one when none is stored, and
     * writes the string back on each call. A stored string that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public UUID getInstallId() {
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        final String uuidString = userSharedPreferences.getInstallId();
        final UUID uuid;
        final String newUuidString;
        if (uuidString == null) {
            uuid = UUID.randomUUID();
            newUuidString = uuid.toString();
        } else {
            uuid = UUID.fromString(uuidString);
            newUuidString = uuidString;
        }
        userSharedPreferences.setInstallId(newUuidString);

        return uuid;
    }

    @SuppressLint("HardwareIds")
    private String generateUaHash() {
        String uaHash = null;
        String androidId = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            uaHash = StringUtils.digest(androidId, DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            TwLog.e(getClass(), "no such algorithm:" + DIGEST_ALGORITHM);
        }
        return uaHash;
    }

    /**
     * Fills the set lazily. It first tries the serialized file written by
     * refreshInvalidClientIdsAsync. Only if that load gives null does it fall back to the bundled
     * raw resource, split on newlines. An empty set loaded from the file is kept and skips the raw
     * resource, but it causes another file load on the next call.
     */
    private Set<String> getCachedInvalidClientIds() {
        if (mCachedInvalidClientIds == null || mCachedInvalidClientIds.isEmpty()) {
            final File cachedInvalidClientIdsFile = new File(StorageManager.getInstance().getInternalFilesDir(),
                    CACHED_INVALID_CLIENT_IDS_FILE_NAME);
            setCachedInvalidClientIds((Set) FileHelper.loadObject(cachedInvalidClientIdsFile));
        }

        if (mCachedInvalidClientIds == null) {
            final String invalidClientIdsRaw = StorageHelper.inputStreamToString(mApplicationContext.getResources().openRawResource(
                    R.raw.invalid_user_client_ids));
            setCachedInvalidClientIds(CollectionUtils.mapUniqueNotNull(Arrays.asList(StringUtils.split(invalidClientIdsRaw, '\n')),
                    NON_EMPTY_STRING_MAPPER));
        }

        return mCachedInvalidClientIds;
    }

    private synchronized void setCachedInvalidClientIds(Set<String> cachedInvalidClientIds) {
        mCachedInvalidClientIds = cachedInvalidClientIds;
    }

    /**
     * Fetches the invalid-id list only during the first startup, which is also the only time
     * getUaHash checks it. On an OK status the lines are parsed the same way as the raw resource,
     * then stored in memory and serialized to the cache file. Other statuses and errors are only
     * logged, and the current set stays in place.
     */
    public void refreshInvalidClientIdsAsync() {
        if (!DataController.getInstance().getUserSharedPreferences().isFirstStartup()) {
            return;
        }

        TextRequest invalidClientIdsRequest;
        try {
            invalidClientIdsRequest = new TextRequest(mApplicationContext.getString(R.string.invalid_client_ids_file_url));
        } catch (MalformedURLException e) {
            TwLog.e(getClass(), "Could not create request for invalid client IDs!");
            return;
        }

        final ConnectionListener<TextResponse> invalidClientIdsListener = new ConnectionListener<TextResponse>() {
            @Override
            public void onStart(Request<TextResponse> request) {

            }

            @Override
            public void onFinish(Request<TextResponse> request, TextResponse response) {
                if (response.isHttpStatusOk()) {
                    // update the cached list
                    setCachedInvalidClientIds(CollectionUtils.mapUniqueNotNull(Arrays.asList(StringUtils.split(response.getText(), '\n')),
                            NON_EMPTY_STRING_MAPPER));
                    // Writes the field that was just set, so a later getCachedInvalidClientIds
                    // that starts with an empty cache loads this list instead of the bundled one.
                    FileHelper.writeObject(mCachedInvalidClientIds, new File(StorageManager.getInstance().getInternalFilesDir(),
                            CACHED_INVALID_CLIENT_IDS_FILE_NAME));
                } else {
                    TwLog.e(DeviceInfo.this.getClass(), "Could not refresh invalid client IDs file, got status: " + response.getHttpStatusCode());
                }
            }

            @Override
            public void onCancel(Request<TextResponse> request) {

            }

            @Override
            public void onError(Request<TextResponse> request, Exception exception) {
                TwLog.e(DeviceInfo.this.getClass(), "Could not refresh invalid client IDs file!", exception);
            }
        };

        NetworkManager.getInstance().executeAsync(invalidClientIdsRequest, invalidClientIdsListener);
    }

    /**
     * Numeric ID (MCC+MNC) of the current network operator.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getNetworkOperatorId() {
        // mTelephonyManager comes from initialize; as in the getters below, an empty string from
        // the telephony service is turned into null.
        String networkOperatorId = mTelephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperatorId)) {
            networkOperatorId = null;
        }

        return networkOperatorId;
    }

    /**
     * Name of the current network operator.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getNetworkOperatorName() {
        String networkOperatorName = mTelephonyManager.getNetworkOperatorName();
        if (TextUtils.isEmpty(networkOperatorName)) {
            networkOperatorName = null;
        }

        return networkOperatorName;
    }

    /**
     * ISO3166 alpha2 country code for current network.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getNetworkCountryIso() {
        String networkCountryIso = mTelephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(networkCountryIso)) {
            networkCountryIso = null;
        }

        return networkCountryIso;
    }

    /**
     * Numeric ID (MCC+MNC) of the SIM provider.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getSimOperatorId() {
        String simOperatorId = mTelephonyManager.getSimOperator();
        if (TextUtils.isEmpty(simOperatorId)) {
            simOperatorId = null;
        }

        return simOperatorId;
    }

    /**
     * Name of the SIM provider.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getSimOperatorName() {
        String simOperatorName = mTelephonyManager.getSimOperatorName();
        if (TextUtils.isEmpty(simOperatorName)) {
            simOperatorName = null;
        }

        return simOperatorName;
    }

    /**
     * ISO3166 alpha2 country code of the SIM provider.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getSimCountryIso() {
        String simCountryIso = mTelephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(simCountryIso)) {
            simCountryIso = null;
        }

        return simCountryIso;
    }

    /**
     * Country code of the system locale.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getLocaleCountryIso() {
        String localeCountryIso = Resources.getSystem().getConfiguration().locale.getCountry();
        if (TextUtils.isEmpty(localeCountryIso)) {
            localeCountryIso = null;
        }

        return localeCountryIso;
    }

    /**
     * Picks the operator by completeness. A SIM id with a SIM name comes first, then a network id
     * with a network name, then a lone id (SIM before network), then a lone name (SIM before
     * network). Example: if the SIM id is known but the SIM name is empty, and the network id and
     * name are both known, the network pair wins over the lone SIM id.
     */
    public Pair<String, String> newMostCompleteOperatorIdAndNamePair() {
        final String simOperatorId = getSimOperatorId();
        final String simOperatorName = getSimOperatorName();
        final String networkOperatorId = getNetworkOperatorId();
        final String networkOperatorName = getNetworkOperatorName();

        final String bestOperatorId;
        final String bestOperatorName;
        if (simOperatorId != null && simOperatorName != null) {
            bestOperatorId = simOperatorId;
            bestOperatorName = simOperatorName;
        } else if (networkOperatorId != null && networkOperatorName != null) {
            bestOperatorId = networkOperatorId;
            bestOperatorName = networkOperatorName;
        } else if (simOperatorId != null) {
            bestOperatorId = simOperatorId;
            bestOperatorName = null;
        } else if (networkOperatorId != null) {
            bestOperatorId = networkOperatorId;
            bestOperatorName = null;
        } else if (simOperatorName != null) {
            bestOperatorId = null;
            bestOperatorName = simOperatorName;
        } else if (networkOperatorName != null) {
            bestOperatorId = null;
            bestOperatorName = networkOperatorName;
        } else {
            bestOperatorId = null;
            bestOperatorName = null;
        }

        return Pair.of(bestOperatorId, bestOperatorName);
    }

    /**
     * ISO3166 alpha2 country code.
     *
     * @return Returns {@code null} if unknown/invalid.
     */
    public String getCountryIso() {
        // Falls back from SIM country to network country to the system locale's country and takes
        // the first non-empty one; the result is null only when all three are empty.
        String countryIso = mTelephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = mTelephonyManager.getNetworkCountryIso();
        }

        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Resources.getSystem().getConfiguration().locale.getCountry();
        }

        if (TextUtils.isEmpty(countryIso)) {
            countryIso = null;
        }

        return countryIso;
    }


    /**
     * Builds a feedback footer from two index-aligned lists; the key at position i is printed with
     * the value at position i, so any addition must go into both lists at the same position.
     */
    public String getDeviceInfoHtml(Context context) {
        List<String> keys = new ArrayList<>();
        keys.add(context.getString(R.string.feedback_param_platform));
        keys.add(context.getString(R.string.feedback_param_form_factor));
        keys.add(context.getString(R.string.feedback_param_user_client_id));
        keys.add(context.getString(R.string.feedback_param_os_version));
        keys.add(context.getString(R.string.feedback_param_app_version));
        keys.add(context.getString(R.string.feedback_param_app_identifier));
        keys.add(context.getString(R.string.feedback_param_device_model));
        keys.add(context.getString(R.string.feedback_param_market_id));

        List<String> values = new ArrayList<>();
        values.add(context.getString(R.string.feedback_param_platform_android));
        values.add(DeviceInfo.getFormFactor().toLowerCase());
        // getUaHash may write preferences and, on first startup, start a device registration.
        values.add(getUaHash());
        values.add(Build.VERSION.RELEASE);
        // A space and the build type are appended only when the build type text does not contain
        // release.
        StringBuilder versionOut = new StringBuilder( "6.3.2 (70)" );
        if( !"release".toLowerCase().contains( "release" ) ) {
            versionOut.append( " " )
                      .append( "release" );
        }
        values.add(versionOut.toString());
        values.add("com.garsavex.miniapp_298511_free");
        values.add(Build.MODEL);
        values.add(String.valueOf(context.getResources().getInteger(R.integer.market_id)));

        StringBuilder sb = new StringBuilder();
        sb.append("<br><br>");
        // Each pair becomes a line break, an italic label and its value; a key such as os_version
        // is shown as OS VERSION. The output starts with two breaks before the first pair.
        for (int i = 0, count = keys.size(); i < count; i++) {
            sb.append("<br><i>");
            sb.append(keys.get(i).replace("_"," ").toUpperCase(Locale.US));
            sb.append("</i>");
            sb.append(": ");
            sb.append(values.get(i));
        }

        return sb.toString();
    }

    /**
     * Maps the system UI mode type straight to TV, watch or car. Every other mode type counts as a
     * tablet when the screen size bucket is large or larger, and as a phone otherwise.
     */
    public static FormFactor getFormFactor() {
        final Configuration systemConfiguration = Resources.getSystem().getConfiguration();
        final FormFactor formFactor;

        final int uiMode = Configuration.UI_MODE_TYPE_MASK & systemConfiguration.uiMode;
        switch (uiMode) {
            case Configuration.UI_MODE_TYPE_TELEVISION:
                formFactor = FormFactor.TV;
                break;
            case Configuration.UI_MODE_TYPE_WATCH:
                formFactor = FormFactor.WATCH;
                break;
            case Configuration.UI_MODE_TYPE_CAR:
                formFactor = FormFactor.CAR;
                break;
            default:
                // The size buckets are ordered constants, so >= LARGE also admits XLARGE screens.
                if ((Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                        Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    formFactor = FormFactor.TABLET;
                } else {
                    formFactor = FormFactor.PHONE;
                }
                break;
        }

        return formFactor;
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, whether it is IPv4 or
     * IPv6; IPv4 is not preferred across interfaces. Returns an empty string when enumeration
     * fails or when no such address exists.
     */
    public static String getIpAddress() {
        List<NetworkInterface> interfaces;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception exception) {
            TwLog.w(DeviceInfo.class, "Error while trying to retrieve IP address from device!", exception);
            return "";
        }

        String ip = "";
        for (NetworkInterface networkInterface : interfaces) {
            List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
            for (InetAddress address : addresses) {
                if (!address.isLoopbackAddress()) {
                    ip = address.getHostAddress();
                    // Only IPv6 text forms contain a colon, so its absence marks an IPv4 address.
                    boolean isIPv4 = ip.indexOf(':') < 0;
                    if (isIPv4) {
                        TwLog.i(DeviceInfo.class, "Found IPv4 address: " + ip);
                        return ip;
                    } else {
                        // strip the scope ID suffix
                        int delimitorIndex = ip.indexOf('%');
                        // Text after % is the IPv6 scope; for example fe80::1%wlan0 becomes
                        // fe80::1.
                        if (delimitorIndex >= 0) {
                            ip = ip.substring(0, delimitorIndex);
                        }
                        TwLog.i(DeviceInfo.class, "Found IPv6 address: " + ip);
                        return ip;
                    }
                }
            }
        }

        TwLog.i(DeviceInfo.class, "No IP address found for device!");
        // ip is still empty here, because every assignment above returns at once.
        return ip;
    }

    public boolean supportsTelephony() {
        // True for any phone type other than NONE, so GSM, CDMA and SIP all count.
        return mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * INSTANCE is created when LazyHolder is first initialized, which happens on the first
     * getInstance call; JVM class-initialization locking makes sure it is created only once.
     */
    private static final class LazyHolder {
        private static DeviceInfo INSTANCE = new DeviceInfo();
    }

}
