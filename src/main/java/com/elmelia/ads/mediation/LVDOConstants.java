/*
 * Holds SDK-wide constants (timeouts, log tags, intent-extra keys and endpoint URLs built from one
 * HTTPS prefix and domain) plus enums for error codes, tracking events, partner names and partner
 * descriptions. Its mutable static state is the shared-preferences handle, the current config URL
 * and two device fields. setConfigUrl writes a URL into private preferences and getConfigUrl reads
 * it back, and each call fetches the preferences again from the application context. The enums
 * override toString, so logging or concatenating a constant yields its text rather than its name.
 */
package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * This class stores all the constants, enums and other fields required by adapters and libs.
 */
public class LVDOConstants {

    private static final String TAG = "LVDOConstants";
    static final String VPAID_PLAYER_URL = "https://player.adserver.example/vpaid_player.html";
    static final boolean IS_DEV_SERVER = false;
    public static final String SDK_VERSION = "2.8.5";
    public static final String URL_EXTRA = "extra_url";
    static final int MEDIATION_OP_CODE = 777;
    static final int MEDIATION_TIMEOUT_MILLIS = 6000;
    static final long SPAM_CONTROL = 10000;
    static final int MEDIATION_PREFETCH_TIMEOUT_MILLIS = 35000;
    public static final int HTTP_CONNECT_TIMEOUT_MILLIS = 10000;
    static final int VAST_WRAPPER_MAX_LEVEL = 5;
    static final String HTTPS = "https://";
    private static final String SDK_PREF = "CHOCOLATE";
    private static final String CONFIG_URL = "configUrl";
    private static final String ENDPOINTS_DOMAIN = "ssp.adserver.example";

    static final String ELMELIA_TAG = "testlogs";
    static final String MEDIATION_TAG = "medlogs";
    static final String TRACKING_TAG = "trklogs";
    static final String PREFETCH_TAG = "prefetch_preroll";

    static final String EXTRA_AD_REWARD = "extra_ad_reward";
    static final String EXTRA_VAST_DATA = "extra_vast_data";
    static final String EXTRA_IS_VPAID = "extra_is_vpaid";
    static final String ELMELIA_BROADCAST_NAME = "ELMELIA_BROADCAST_NAME";
    static final String DEVICE_TYPE = "devicetype";


    private static SharedPreferences sSharedPreferences;

    /**
     * Starts as the fixed prefix plus domain; getConfigUrl overwrites it with a non-empty stored
     * value, and setConfigUrl stores it when given an empty URL.
     */
    private static String sConfigUrl = HTTPS + ENDPOINTS_DOMAIN;

    /**
     * toString returns the description, so a log of NO_FILL prints "No-Fill". The banner ad
     * reports TOO_MANY_MEDIATION_REQUESTS when three requests are already running, and its
     * forwarder does not lower the request count for that code.
     */
    public enum LVDOErrorCode {
        INVALID_REQUEST("Invalid Ad request. Check your API Key is valid or not."),
        NO_FILL("No-Fill"),
        NETWORK_ERROR("A network error occurred."),
        INTERNAL_ERROR("There was an internal error."),
        SECURITY_ERROR("Non Secure url request."),
        TOO_MANY_MEDIATION_REQUESTS("Too many ad requests.  Please wait 10 seconds." ),
        VIDEO_PLAYBACK_ERROR("Error while playing video"),
        AD_ALREADY_SHOWN("Ad already shown"),
        SDK_NOT_INITIALIZED("Chocolate.init() must be called before requesting ads."),
        AD_SKIPPED("Skipped Ad before complete"),
        AD_EXPIRED("Ad expired");


        private String description;

        LVDOErrorCode(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    // tracking event labels and their codes
    enum TrackingEvent {
        RECYCLED("recycled", "1005"),
        WON("ssp_win", "1001"),
        LOST("ssp_lost", "1002"),
        AD_AVAILABLE("si", "1012"),
        RESPONSE_EMPTY("ui", "3004"),
        MALFORMED_RESPONSE("resp_err", "3006"),
        TIMEOUT("timeout", "3011"),
        CONCURRENT_REJECT("concurrent_reject", "3015"),

        BLKED_AD_CONTROL("blked_ad_control", "3040"),
        BLKED_CAP("blked_cap", "3041"),
        BLKED_PACING("blked_pacing", "3042"),

        AD_AVAILABLE_AFTER_AUCTION("si_to", "1013"),
        AD_NOT_AVAILABLE_AFTER_AUCTION("ui_to", "3005"),
        NON_SECURE("non_secure_response", "3024"),

        /**
         * These last three entries all carry the code "0", so a code alone does not tell them
         * apart; use the label or the constant.
         */
        AD_EXPIRE_EVENT("attempt_to_start_expired_ad", "0"),
        VIEW_IMPRESSION("vi", "0"),
        CLICK_IMPRESSION("cl", "0");


        private String label;
        private String code;

        TrackingEvent(String label, String code) {
            this.label = label;
            this.code = code;
        }

        String getLabel() {
            return label;
        }

        String getCode() {
            return code;
        }
    }

    /**
     * toString gives the lowercase partner text, except ALL, which stays upper case.
     */
    public enum PARTNER {
        ALL("ALL"),
        CHOCOLATE("chocolate"),
        AMAZON("amazon"),
        INMOBI("inmobi"),
        CRITEO("criteo"),
        MOPUB("mopub"),
        VUNGLE("vungle"),
        ADCOLONY("adcolony"),
        FACEBOOK("facebook"),
        GOOGLEADMOB("googleadmob"),
        YAHOO("yahoo"),
        UNITY("unity"),
        TAPJOY("tapjoy"),
        APPLOVIN("applovin"),
        GOOGLE("google");

        private final String partnerName;
        PARTNER(String partnerName) {this.partnerName = partnerName;}
        @Override
        public String toString() {return partnerName; }
    }

    /**
     * Has the same constant names in the same order as PARTNER, so valueOf(partner.name()) finds
     * the matching description.
     */
    public enum PARTNERS_DESCRIPTION {
        ALL("All Adapters Plus Yield Optimization"),
        CHOCOLATE("Chocolate Platform Adapter Only"),
        AMAZON("Amazon Ads Adapter Only"),
        INMOBI("InMobi Adapter Only"),
        CRITEO("Criteo Adapter Only"),
        MOPUB("MoPub Adapter Only"),
        VUNGLE("Vungle Adapter Only"),
        ADCOLONY("AdColony Adapter Only"),
        FACEBOOK("Facebook Adapter Only"),
        GOOGLEADMOB("Google Admob Adapter Only"),
        YAHOO("Yahoo Adapter Only"),
        UNITY("Unity Adapter Only"),
        TAPJOY("Tapjoy Adapter Only"),
        APPLOVIN("AppLovin Adapter Only"),
        GOOGLE("Google Adapter Only");

        private final String partnerDesc;
        PARTNERS_DESCRIPTION(String partnerDesc) {this.partnerDesc = partnerDesc;}
        @Override
        public String toString() {return partnerDesc; }
    }

    /**
     * Null until some other code assigns it; not final, so any class in the package can change it.
     */
    static String ADIDENTIFIER;
    static boolean IS_DEVICE_DO_NOT_TRACK = false;

    static final String GET_CONFIG_URI = "/adserver/ssp/getconfig";
    static final String GET_INIT_CONFIG_URI = "/adserver/ssp/getinitconfig/";

    /**
     * Both URLs are fixed when the class loads from the constant domain, so a URL saved by
     * setConfigUrl does not change them.
     */
    static final String INIT_CONFIG_URL = HTTPS + ENDPOINTS_DOMAIN + GET_INIT_CONFIG_URI;

    static final String POST_GET_CONFIG_URL = HTTPS + ENDPOINTS_DOMAIN + GET_CONFIG_URI;

    /**
     * Set Chocolate endPoint URL
     * @param configUrl
     */
    public static void setConfigUrl(Activity activity, String configUrl) {
        ElmeliaLogger.d(TAG, "Set Config URL : " + configUrl);
        // Replaces the shared static handle on every call, and the application context keeps it
        // from holding the activity.
        sSharedPreferences = activity.getApplicationContext().getSharedPreferences(SDK_PREF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        // TextUtils.isEmpty is true for null as well as "", so either one stores the current
        // sConfigUrl instead.
        editor.putString(CONFIG_URL, TextUtils.isEmpty(configUrl) ? sConfigUrl : configUrl);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getConfigUrl sees the new value straight away.
        editor.apply();
    }
    /**
     * Get Chocolate endPoint URL
     * @return
     */
    public static String getConfigUrl(Context appContext) {
        // Returns null for a null context. Otherwise it returns the stored URL or the current
        // default, and a non-empty stored value also replaces sConfigUrl.
        String configUrl;
        if (appContext == null)
            return null;
        sSharedPreferences = appContext.getApplicationContext().getSharedPreferences(SDK_PREF, Activity.MODE_PRIVATE);
        // With nothing stored, the current sConfigUrl is the default.
        configUrl = sSharedPreferences.getString(CONFIG_URL,sConfigUrl);
        if (!TextUtils.isEmpty(configUrl))
            sConfigUrl = configUrl;
        ElmeliaLogger.d(TAG, "Get Config URL : " + configUrl);
        // Returns sConfigUrl, not configUrl: if an empty string were stored, configUrl would be
        // "", sConfigUrl would stay unchanged, and the caller gets that URL while the log above
        // shows the empty value.
        return sConfigUrl;
    }
}
