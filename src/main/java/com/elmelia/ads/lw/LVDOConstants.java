/*
 * Holds SDK-wide constants and settings: enums whose toString gives the short value sent for each
 * case, server URL templates with bracketed placeholders, preference and extra keys, and non-final
 * static fields that any code can reassign at run time.
 */
package com.elmelia.ads.lw;

import android.graphics.Color;

/**
 * This class contains SDK level constants
 *
 */

public class LVDOConstants {

    /**
     * Each constant overrides toString, so printing it gives "direct" or "mediation" rather than
     * the constant name.
     */
    public enum LVDOInvocationType {
        LVDOInvocationDirect {
            public String toString() {
                return "direct";
            }
        }, LVDOInvocationDFPMediation {
            public String toString() {
                return "mediation";
            }
        }
    }

    /**
     * LVDOAdUtil.updateTracker passes this toString value to getTrackerURL, and picks INTERSTITIAL
     * only for an LVDOInterstitialAd.
     */
    public enum AdType {
        BANNER {
            public String toString() {
                return "banner";
            }
        }, INTERSTITIAL {
            public String toString() {
                return "interstitial";
            }
        }
    }

    static final String EXTRA_AD_CONFIG = "extra_ad_config";

    /**
     * The three-letter toString codes are what updateTracker hands to the tracker URL builder.
     */
    enum TrackerType {
        INVENTORY_UNAVAILABLE {
            public String toString() {
                return "cui";
            }
        }, AD_FETCH_TIMEOUT {
            public String toString() {
                return "ato";
            }
        }, ANOTHER_AD_ALREADY_PLAYING {
            public String toString() {
                return "apl";
            }
        }
    }

    public static final String URL_EXTRA = "extra_url";
    public static final String SDK_VERSION = "lw1.5";

    /**
     * The [vdo_*] tokens must be replaced with values before use, while al, lo, lt and rf are
     * fixed in the template.
     */
    public static String URL_APP_RESOLVER = "https://adserver.example/adserver/appResolver.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]&platform=android";

    /**
     * These fields are mutable statics, so a new value applies wherever they are read afterwards.
     */
    public static int bgColor = Color.DKGRAY; // background color of embeded browser tittle
    public static int txtColor = Color.WHITE;  //font color of title
    public static String titleTxt = "Ads by AdNetwork"; //title string for the embeded browser

    /**
     * LVDOAdUtil.initializeSDK stores the API key in default shared preferences under this key.
     */
    public static final String PREF_KEY_API_KEY = "vdo_api_key";

    public static final int CLOSE_BUTTON_SIZE_DP = 30;

    public static boolean isTestAdFetchURL = false;
    public static boolean isAlwaysMraid = false;
    public static String URL_AD_FETCHER = "http://devserver.example/adplatform/adserver/html5/inwapads/?slide=1;sleepAfter=0;adFormat=iabmrec;ak=YOUR_API_KEY;version=1.0;vdo=1;cb=[timestamp];output=html";

}
