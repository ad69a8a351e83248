/*
 * Turns the server's configuration XML into typed settings for the app. The SAX content handler
 * from newContentHandler fills the fields as each element starts. The config element's attributes
 * carry most flags, lists and maps, and user_data carries the upsell intent details. Test and
 * client elements count only while the handler is inside ab_tests or google_sign_in, which two
 * flags track and endElement clears. Private helpers split comma-separated attribute values, and
 * the getters return the results once parsing is done.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.notification.CrmNotificationAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServerConfigResponse extends XMLResponse implements Serializable {

    private static final long serialVersionUID = -4402528781777359553L;
    /**
     * Starts at -1 and changes only through setErrorCode; the XML handler never writes it.
     */
    private int mErrorCode = -1;
    /**
     * Stays null when the config element has no ad_networks_free attribute, because
     * parseAdNetworks returns null for a missing value.
     */
    private List<AdNetwork> mAdNetworkFree;
    private List<AdNetwork> mAdNetworkPaid;
    /**
     * Stays 0 unless a user_data element carries a location id.
     */
    private int mUpsellIntentLocationId;
    private String mUpSellIntentUserEmail;
    private String mUpSellIntentUserIdentityProviderName;
    private String mUpSellIntentSupportedLanguagesMessage;
    private SetUpsellIntentRequest.UpsellIntentType mUpsellIntentType;
    /**
     * Raw attribute text, stored without parsing; null when the attribute is absent.
     */
    private String mExchangeRatesFromEURcsv;
    public static final String ELEMENT_CONFIG = "config";
    public static final String ATTR_ID = "id";
    public static final String ATTR_PACKAGE = "package";
    public static final String ATTR_EXCHANGE_RATES_EU = "exchange_rates_EUR";
    public static final String ATTR_AD_NETWORK_FREE = "ad_networks_free";
    public static final String ATTR_AD_NETWORK_PAID = "ad_networks_paid";
    public static final String ATTR_GUIDE_VERSION = "guide_version";
    public static final String ATTR_SKOBBLER_AVAILABLE_VERSIONS = "skobbler_available_versions";
    public static final String ELEMENT_USER_DATA = "user_data";
    public static final String ELEMENT_AB_TESTS = "ab_tests";
    public static final String ELEMENT_TEST = "test";
    public static final String ELEMENT_CLIENT = "client";
    public static final String ELEMENT_PUBLISHER = "publisher";
    public static final String ELEMENT_GOOGLE_SIGN_IN = "google_sign_in";

    public static final String ATTR_VARIANT = "variant";
    public static final String ATTR_NAME = "name";

    public static final String ATTR_UPSELL_INTENT_LOCATION_ID = "upsell_intent_location_id";
    public static final String ATTR_UPSELL_INTENT_TYPE = "upsell_intent_type";
    public static final String ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE = "upsell_intent_supported_languages_message";
    public static final String ATTR_UPSELL_INTENT_USER_EMAIL = "upsell_intent_email";
    public static final String ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER = "upsell_intent_provider";
    public static final String ATTR_GET_MOBILE_SALES_HOLDOFF_TIME = "get_mobile_sales_holdoff_time";
    public static final String ATTR_SESSION_CHECK_HOLDOFF_TIME = "session_check_holdoff_time";
    public static final String ATTR_ENHANCED_RATING_ENABLED = "enhanced_rating_enabled";
    public static final String ATTR_BLOG_URL = "blog_url";
    public static final String ATTR_FLIGHT_BOOKING_ENABLED = "flight_booking_enabled";
    public static final String ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST = "flight_booking_location_blacklist";
    public static final String ATTR_CHAPTER_ID_BLACKLIST = "chapter_id_blacklist";
    /**
     * Holds the same value as ATTR_ID; this one is read on publisher elements, ATTR_ID on client
     * elements.
     */
    public static final String ATTR_PUBLISHER_ID = "id";
    public static final String ATTR_AUTHOR_IDS = "author_ids";
    public static final String ATTR_STRING_TRANSLITERATIONS = "string_transliterations";
    public static final String ATTR_OPEN_HELP_AS_EMAIL = "open_help_as_email";


    /**
     * Empty until the config element supplies the attribute. After that it is the fixed-size list
     * from Arrays.asList, so add or remove on the returned list throws
     * UnsupportedOperationException.
     */
    private List<String> mSkobblerAvailableVersions = new ArrayList<String>();
    private int mGuideVersion;
    /**
     * Null until a config element is parsed; the getters return an empty map in that case.
     */
    private Map<String,Integer> mCrmNotificationInts;
    private Map<String,String> mCrmNotificationStrings;
    /**
     * True only between the start and end of ab_tests, so test elements elsewhere are ignored.
     */
    private boolean mIsInAbTests;
    private Map<String,String> mAbTestEntries = new HashMap<>();
    private boolean mEnhancedRatingEnabled;
    private long mSessionCheckHoldoffSeconds;
    private long mGetMobileSalesHoldoffSeconds;
    private String mBlogUrl;
    private boolean mFlightBookingEnabled;
    /**
     * Null until a config element is parsed; getFlightBookingLocationBlacklist returns an empty
     * set instead.
     */
    private Set<Integer> mFlightBookingLocationBlacklist;
    /**
     * Replaced when config is parsed by a set from parseIntegerSetFromCsv, which is never null.
     */
    private Set<Integer> mChapterIdBlacklist = new HashSet<>();
    private boolean mOpenHelpAsEmail;
    private boolean mIsInGoogleSignIn;
    /**
     * One entry per accepted publisher element; a repeated publisher id replaces the earlier
     * author set.
     */
    private Map<Integer, Set<Integer>> publisherIdToAuthorIds = new HashMap<>();
    private Map<String, String> stringTransliterations;
    /**
     * Maps each client id to its set of package names, taken from client elements inside
     * google_sign_in.
     */
    private Map<String, Set<String>> googleSignInClientIds = new HashMap<>();

    /**
     * Constructor
     *
     * @param origRequest The original request.
     * @param rawResponse Raw HTTP response or {@code null}
     *                    if there was a network error.
     * @param error       Exceptions which occurred.
     */
    protected ServerConfigResponse(APIRequest origRequest,
                                    HttpResponse rawResponse, Exception error) {
        super(origRequest, rawResponse, error);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName,
                                          String qName, Attributes atts) throws SAXException {
                // Dispatches on localName, so a namespace prefix in qName does not change the
                // match; elements not listed here are ignored.
                switch(localName) {
                    case ELEMENT_CONFIG:

                        String guideVersion = atts.getValue(ATTR_GUIDE_VERSION);
                        String availableVersionsString = atts.getValue(ATTR_SKOBBLER_AVAILABLE_VERSIONS);
                        if (availableVersionsString != null) {

                            // String.split takes a regex and drops trailing empty pieces, so
                            // "a;b;" gives [a, b].
                            mSkobblerAvailableVersions = Arrays.asList(availableVersionsString.split(";"));
                        }

                        if (guideVersion != null) {
                            // Runs only when the attribute is present; otherwise mGuideVersion
                            // keeps its previous value, 0 at first.
                            mGuideVersion = parseInt(guideVersion, 0);
                        }

                        String adNetworksFreeCSV = atts.getValue(ATTR_AD_NETWORK_FREE);
                        mAdNetworkFree = parseAdNetworks(adNetworksFreeCSV);

                        String adNetworksPaidCSV = atts.getValue(ATTR_AD_NETWORK_PAID);
                        mAdNetworkPaid = parseAdNetworks(adNetworksPaidCSV);

                        mExchangeRatesFromEURcsv = atts.getValue(ATTR_EXCHANGE_RATES_EU);
                        mCrmNotificationInts = loadCrmNotificationIntegers(atts);
                        mCrmNotificationStrings = loadCrmNotificationStrings(atts);

                        // Only the exact text "1" enables the flag; "true", an empty value or a
                        // missing attribute all give false.
                        mEnhancedRatingEnabled = "1".equals(atts.getValue(ATTR_ENHANCED_RATING_ENABLED));

                        // The 0 passed here is the default for both holdoff times.
                        mSessionCheckHoldoffSeconds = parseLong(atts.getValue(ATTR_SESSION_CHECK_HOLDOFF_TIME), 0);
                        mGetMobileSalesHoldoffSeconds = parseLong(atts.getValue(ATTR_GET_MOBILE_SALES_HOLDOFF_TIME), 0);
                        mBlogUrl = atts.getValue(ATTR_BLOG_URL);

                        mFlightBookingEnabled = "1".equals(atts.getValue(ATTR_FLIGHT_BOOKING_ENABLED));
                        mFlightBookingLocationBlacklist = parseIntegerSetFromCsv(atts.getValue(ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST));
                        mChapterIdBlacklist = parseIntegerSetFromCsv(atts.getValue(ATTR_CHAPTER_ID_BLACKLIST));
                        mOpenHelpAsEmail = "1".equals(atts.getValue(ATTR_OPEN_HELP_AS_EMAIL));
                        // A value such as "a:b,c:d" becomes {a=b, c=d}.
                        stringTransliterations = parseStringMapFromCsv(parseString(ATTR_STRING_TRANSLITERATIONS, atts));

                        break;
                    case ELEMENT_USER_DATA:
                        String supportedLanguagesMessage = atts.getValue(ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE);

                        // Only a non-empty value overwrites the field, so a later user_data
                        // element without this attribute keeps the earlier message.
                        if(supportedLanguagesMessage != null && !supportedLanguagesMessage.isEmpty()) {
                            mUpSellIntentSupportedLanguagesMessage = supportedLanguagesMessage;
                        }
                        String upsellIntentLocationId = atts.getValue(ATTR_UPSELL_INTENT_LOCATION_ID);
                        // Set on every user_data element. The int overload of valueOf maps an
                        // unknown id to NONE, and the default 0 is NONE too.
                        mUpsellIntentType = SetUpsellIntentRequest.UpsellIntentType.valueOf(parseInt(atts.getValue(ATTR_UPSELL_INTENT_TYPE), 0));

                        if (upsellIntentLocationId != null) {
                            mUpsellIntentLocationId = parseInt(upsellIntentLocationId, 0);
                        }
                        String upsellIntentUserEmail = atts.getValue(ATTR_UPSELL_INTENT_USER_EMAIL);

                        if(upsellIntentUserEmail != null && !upsellIntentUserEmail.isEmpty()) {
                            mUpSellIntentUserEmail = upsellIntentUserEmail;
                        }
                        String providerName = atts.getValue(ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER);

                        if(providerName!= null && !providerName.isEmpty()) {
                            mUpSellIntentUserIdentityProviderName = providerName;
                        }
                        break;

                    case ELEMENT_AB_TESTS:
                        mIsInAbTests = true;
                        break;

                    case ELEMENT_TEST:
                        // A test element outside ab_tests is skipped.
                        if(!mIsInAbTests) {
                            break;
                        }

                        String name = atts.getValue(ATTR_NAME);

                        String variant = atts.getValue(ATTR_VARIANT);

                        // Both name and variant must be non-empty; a later test with the same name
                        // overwrites the stored variant.
                        if(name!= null && !name.isEmpty() && variant!= null && !variant.isEmpty()) {
                            mAbTestEntries.put(name, variant);
                        }
                        break;

                    case ELEMENT_PUBLISHER:
                        // -1 is the fallback, so a publisher whose id really is -1 is skipped
                        // along with unparseable ones.
                        Integer publisherId = parseInt(atts.getValue(ATTR_PUBLISHER_ID), -1);
                        if (publisherId == -1) {
                            TwLog.w(getClass(), "Skipping publisher with invalid publisher ID: " + atts.getValue(ATTR_PUBLISHER_ID));
                            // Return has the same effect as break here, because nothing follows
                            // the switch.
                            return;
                        }

                        String authorIdsString = atts.getValue(ATTR_AUTHOR_IDS);
                        if (authorIdsString == null || authorIdsString.isEmpty()) {
                            TwLog.w(getClass(), "Skipping publisher with empty authorIds, ID = " + publisherId);
                            return;
                        }

                        // Bad entries are logged and dropped, e.g. "7,x,9" gives {7, 9} plus one
                        // warning for x.
                        String[] splitAuthorIds = StringUtils.split(authorIdsString, ',');
                        Set<Integer> authorIds = new HashSet<>();
                        for (String splitAuthorId : splitAuthorIds) {
                            Integer authorId;
                            try {
                                authorId = Integer.parseInt(splitAuthorId);
                            } catch (NumberFormatException e) {
                                TwLog.w(getClass(), "Invalid authorId!", e);
                                continue;
                            }
                            authorIds.add(authorId);
                        }

                        // If every author id failed to parse, the publisher is skipped rather than
                        // stored with an empty set.
                        if (authorIds.isEmpty()) {
                            TwLog.w(getClass(), "Skipping publisher with empty authorIds, ID = " + publisherId);
                            return;
                        }

                        publisherIdToAuthorIds.put(publisherId, authorIds);
                        break;


                    case ELEMENT_GOOGLE_SIGN_IN:
                        mIsInGoogleSignIn = true;
                        break;

                    case ELEMENT_CLIENT:
                        // A client element counts only inside google_sign_in.
                        if(!mIsInGoogleSignIn) {
                            break;
                        }
                        String id = parseString(ATTR_ID, atts);
                        String packageString = parseString(ATTR_PACKAGE, atts);

                        // Packages split on commas go into a set, so duplicates collapse; a
                        // repeated client id replaces the earlier set.
                        googleSignInClientIds.put(id, new HashSet<>(Arrays.asList(StringUtils.split(packageString, ','))));
                        break;

                }
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                // Clearing the flags at the closing tag makes test or client elements that come
                // later be ignored.
                switch(localName) {
                    case ELEMENT_AB_TESTS:
                        mIsInAbTests = false;
                        break;
                    case ELEMENT_GOOGLE_SIGN_IN:
                        mIsInGoogleSignIn = false;
                        break;
                }
            }
        };
    }

    /**
     * Always returns a non-null set; a null or empty input gives an empty set.
     */
    private Set<Integer> parseIntegerSetFromCsv(String csvString) {
        Set<Integer> integerSet = new HashSet<Integer>();
        if (csvString != null && !csvString.isEmpty()) {
            String[] integers = StringUtils.split(csvString, ',');
            for (String intString : integers) {
                int parsedInt = StringUtils.parseInt(intString, -1);
                // -1 is the fallback given to StringUtils.parseInt, so any entry that yields -1 is
                // left out, including a literal -1; e.g. "3,-1,5" gives {3, 5}.
                if (parsedInt != -1) {
                    integerSet.add(parsedInt);
                }
            }
        }

        return integerSet;
    }

    /**
     * Splits on commas, then each piece on colons. Pieces with fewer than two parts are skipped,
     * and parts after the second are ignored.
     */
    private Map<String, String> parseStringMapFromCsv(String commaSeperatedString) {
        Map<String, String> stringMap = new HashMap<>();

        if(commaSeperatedString!=null && !commaSeperatedString.isEmpty()) {
            String[] seperatedStrings = StringUtils.split(commaSeperatedString, ',');
            for(String string: seperatedStrings) {
                String[] keyValuePair = StringUtils.split(string, ':');
                if (keyValuePair.length < 2) {
                    continue;
                }
                // For a duplicate key, the last pair wins because HashMap.put overwrites.
                stringMap.put(keyValuePair[0], keyValuePair[1]);
            }
        }
        return stringMap;
    }

    /**
     * Reads each name in CrmNotificationAttributes.CRM_NOTIFICATION_INTEGER_ATTRIBUTES. The map
     * keeps only present, numeric, non-zero values, so callers can treat a missing key as "not
     * set".
     */
    private HashMap<String, Integer> loadCrmNotificationIntegers(Attributes atts) {

        HashMap<String, Integer> crmNotificationInts = new HashMap<String, Integer>();

        for(String attribute : CrmNotificationAttributes.CRM_NOTIFICATION_INTEGER_ATTRIBUTES) {
            String valueAsString = atts.getValue(attribute);

            if ( TextUtils.isEmpty(valueAsString)) {
                TwLog.i(getClass(), "No value received for CRM notification attribute: " + attribute);
                continue; // Skip to next
            }
            Integer valueAsNumber;
            // Make sure the response's value is a valid number.
            try {
                 valueAsNumber = Integer.valueOf(valueAsString);
            } catch (NumberFormatException e) {
                TwLog.e(getClass(), "Non-number value received for CRM notification attribute " + attribute + ": " + valueAsString);
                continue; // Skip to next
            }

            // Zero is treated like an absent value, e.g. "0" is logged and not stored.
            if ( valueAsNumber == 0 ) {
                TwLog.i(getClass(), "Zero value received for CRM notification attribute: " + attribute);
                continue; // Skip to next
            }

            // If we've come here, it means everything is okay
            crmNotificationInts.put(attribute, valueAsNumber);
        }

        return crmNotificationInts;
    }

    /**
     * Same loop as loadCrmNotificationIntegers over the string attribute list, minus the number
     * checks; TextUtils.isEmpty covers both null and "".
     */
    private HashMap<String,String> loadCrmNotificationStrings(Attributes atts) {

        HashMap<String, String> crmNotificationStrings = new HashMap<String, String>();

        for(String attribute : CrmNotificationAttributes.CRM_NOTIFICATION_STRING_ATTRIBUTES) {
            String valueAsString = atts.getValue(attribute);

            if ( TextUtils.isEmpty(valueAsString)) {
                TwLog.i(getClass(), "No value received for CRM notification attribute: " + attribute);
                continue; // Skip to next
            }

            // If we've come here, it means everything is okay
            crmNotificationStrings.put(attribute, valueAsString);
        }
        return crmNotificationStrings;
    }


    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
    public int getGuideVersion() {
        return mGuideVersion;
    }

    public int getUpSellIntentLocationId() {
        return mUpsellIntentLocationId;
    }

    public String getUpSellIntentUserEmail() {
        return mUpSellIntentUserEmail;
    }

    public String getUpSellIntentUserIdentityProviderName() {
        return mUpSellIntentUserIdentityProviderName;
    }

    public String getUpSellIntentSupportedLanguagesMessage(){
        return mUpSellIntentSupportedLanguagesMessage;
    }

    public List<String> getSkobblerAvailableVersions() {
        return mSkobblerAvailableVersions;
    }

    public List<AdNetwork> getAdNetworkFree() {
        return mAdNetworkFree;
    }

    public List<AdNetwork> getAdNetworkPaid() {
        return mAdNetworkPaid;
    }


    public Map<String, Integer> getCrmNotificationInts() {
        // Returns an empty map before any config element has been parsed, so callers need no null
        // check.
        return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer>emptyMap();
    }

    public Map<String, String> getCrmNotificationStrings() {
        return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String>emptyMap();
    }


    public boolean isEnhancedRatingEnabled() {
        return mEnhancedRatingEnabled;
    }

    public String getExchangeRatesFromEURcsv() {
        return mExchangeRatesFromEURcsv;
    }

    public long getSessionCheckHoldoffSeconds() {
        return mSessionCheckHoldoffSeconds;
    }

    public long getGetMobileSalesHoldoffSeconds() {
        return mGetMobileSalesHoldoffSeconds;
    }

    /**
     * Returns null for a missing attribute and a list otherwise, so callers can tell "not sent"
     * from "sent but no valid names".
     */
    private static List<AdNetwork> parseAdNetworks(String adNetworkCSV) {
        List<AdNetwork> adNetworks;
        if (adNetworkCSV == null) {
            adNetworks = null;
        } else {
            adNetworks = new ArrayList<AdNetwork>();
            for (String adNetworkString : adNetworkCSV.split(",")) {
                try {
                // Trimming lets "a, b" match the same names as "a,b"; a name that fromName rejects
                // is logged and skipped.
                AdNetwork adNetwork = AdNetwork.fromName(adNetworkString.trim());
                adNetworks.add(adNetwork);
                } catch ( IllegalArgumentException e ) {
                    TwLog.e(ServerConfigResponse.class, "illegal adNetwork parameter sent from server config!");
                    e.printStackTrace();
                }
            }
        }
        return adNetworks;
    }

    public SetUpsellIntentRequest.UpsellIntentType getUpsellIntentType() {
        return mUpsellIntentType;
    }

    public String getBlogUrl() {
        return mBlogUrl;
    }

    public boolean isFlightBookingEnabled() {
        return mFlightBookingEnabled;
    }

    public Set<Integer> getFlightBookingLocationBlacklist() {
        return mFlightBookingLocationBlacklist != null ? mFlightBookingLocationBlacklist : Collections.<Integer>emptySet();
    }

    public boolean shouldOpenHelpAsEmail() {
        return mOpenHelpAsEmail;
    }

    public Map<String, String> getAbTestEntries() {
        // Returns the live map the parser writes to, not a copy.
        return this.mAbTestEntries;
    }

    public Set<Integer> getChapterIdBlacklist() {
        return mChapterIdBlacklist;
    }

    public Map<Integer, Set<Integer>> getPublisherIdToAuthorIds() {
        return publisherIdToAuthorIds;
    }

    public Map<String, String> getStringTransliterations() {
        return stringTransliterations;
    }

    public Map<String, Set<String>> getGoogleSignInClientIds() {
        return googleSignInClientIds;
    }
}
