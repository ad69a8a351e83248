/*
 * Lists the entries of the developer options screen, each paired with the human-readable title
 * that toString returns.
 */
package com.garsavex.activities.developer;

enum DeveloperOption {
    LOGGING("Logging"),
    API_REQUEST_SERVER("API request server"),
    SERVER_INFO("API request server info"),
    SERVER_CONFIG("API request server config"),
    SHOW_NETWORK_SETTINGS_OVERLAY("Show network settings overlay"),
    AB_TESTING("A/B testing"),
    API_PARTNER_ID("API partner ID"),
    API_UP_SELL_PARTNER_ID("API up-sell partner ID"),
    SEND_PUSH_NOTIFICATION("Send push notification"),
    SEND_UA_HASH_VIA_EMAIL("Send ua_hash via email"),
    RESET_DEVICE("Reset device"),
        APP_START_COUNT("App start count"),
    CURRENT_VERSION_START_COUNT("Current version start count"),
    UNLINK_MOBILE_SALES("Unlink mobile sales"),
    RESET_STORE_IAPS("Reset store IAPs"),
    TEST_ADS("Test ads"),
    AD_REQUEST_TOAST("Ad request toast"),
    CLEAR_IMAGE_CACHES("Clear image cache"),
    RESET_TUTORIALS("Reset tutorials"),
    PREFERRED_CURRENCY("Preferred currency"),
    API_NETWORK_DEBUGGING("API network debugging"),
    GUIDE_NAVIGATION_SYNC("Guide navigation sync"),
    SHOW_MAP_DEBUG_OVERLAY("Show map debug overlay"),
    SHOW_SSC_ID_ON_TAP("Show SSC ID on tap"),
    EXPOSE_CORE_DB("Expose core database");

    /**
     * Set once by the constructor and returned by toString, so a list adapter displays it as the
     * row title.
     */
    private String mTitle;

    private DeveloperOption(String title) {
        mTitle = title;
    }

    /**
     * Returns the display title rather than the constant's name; code needing the identifier, such
     * as the exception in isChecked, uses name().
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
