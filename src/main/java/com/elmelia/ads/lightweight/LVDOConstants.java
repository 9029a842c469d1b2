/*
 * Holds SDK-wide constants and enums, plus a config URL kept in the app's "CHOCOLATE"
 * SharedPreferences. setConfigUrl writes that URL and getConfigUrl reads it back; both share the
 * static prefs and currentConfigUrl fields, so a read updates the fallback a later write uses. The
 * enums map partner keys to lowercase labels and descriptions, result codes to event name and code
 * pairs, and error codes to messages returned to the developer.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Application Constants
 */
public class LVDOConstants {
	/**
	 * Reassigned on every get or set of the config URL, so it holds whichever application
	 * preferences were opened last.
	 */
	private static SharedPreferences prefs;
	/**
	 * Fallback when nothing is stored; getConfigUrl replaces it with any non-empty stored value.
	 */
	private static String currentConfigUrl = "https://serve.ads.example";
	public static final String SDK_VERSION = "2.5.5.1";

	// ----------------------
	// --- DEFAULTS

	public static final boolean ALWAYS_MRAID_AD = false;
	// Connection Constants
	public static final int HTTP_CONNECT_TIMEOUT_MILLIS = 10 * 1000;

	// ----------------------
	// --- HTTP URLS

	public static final String URL_EXTRA = "extra_url";
	static String advertisingId = null;

	public static void setConfigUrl(Activity activity, String url) {
		ElmeliaLogger.d("LVDOConstants", "Set Config URL : " + url);
		prefs = activity.getApplicationContext().getSharedPreferences("CHOCOLATE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A null or empty url stores the current fallback instead, so setConfigUrl(activity, "")
		// keeps the URL getConfigUrl last returned.
		editor.putString("configUrl", TextUtils.isEmpty(url) ? currentConfigUrl : url);
		editor.apply();
	}

	public static String getConfigUrl(Context context) {
		if (context == null) {
			// A null context gives null rather than the default URL.
			return null;
		} else {
			prefs = context.getApplicationContext().getSharedPreferences("CHOCOLATE", Context.MODE_PRIVATE);
			String configUrl = prefs.getString("configUrl", currentConfigUrl);
			// A stored empty string is skipped, so the previous currentConfigUrl is returned while
			// the log shows the empty value.
			if (!TextUtils.isEmpty(configUrl)) {
				currentConfigUrl = configUrl;
			}
			ElmeliaLogger.d("LVDOConstants", "Get Config URL : " + configUrl);
			return currentConfigUrl;
		}
	}

	/**
	 * toString gives the label, e.g. FACEBOOK prints "facebook"; ALL keeps its uppercase label.
	 */
	public enum PARTNER {
		ALL("ALL"),
		CHOCOLATE("chocolate"),
		OGURY("ogury"),
		INMOBI("inmobi"),
		IRONSRC("ironsource"),
		BAIDU("baidu"),
		LOOPME("loopme"),
		MOPUB("mopub"),
		VUNGLE("vungle"),
		ADCOLONY("adcolony"),
		FACEBOOK("facebook"),
		GOOGLEADMOB("googleadmob"),
		YAHOO("yahoo"),
		UNITY("unity"),
		TAPJOY("tapjoy"),
		CHARTBOOST("chartboost"),
		APPLOVIN("applovin"),
		GOOGLE("google"),
		YOUAPPI("youappi");

		private final String label;

		PARTNER(String name) {
			this.label = name;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Constants share names with PARTNER, so PARTNER.X.name() finds the matching description
	 * through valueOf.
	 */
	public enum PARTNERS_DESCRIPTION {
		ALL("All Adapters Plus Yield Optimization"),
		CHOCOLATE("Chocolate Platform Adapter Only"),
		OGURY("Ogury Adapter Only"),
		INMOBI("InMobi Adapter Only"),
		IRONSRC("IronSource Adapter Only"),
		BAIDU("Baidu Adapter Only"),
		LOOPME("LoopMe Adapter Only"),
		MOPUB("MoPub Adapter Only"),
		VUNGLE("Vungle Adapter Only"),
		ADCOLONY("AdColony Adapter Only"),
		FACEBOOK("Facebook Adapter Only"),
		GOOGLEADMOB("Google Admob Adapter Only"),
		YAHOO("Yahoo Adapter Only"),
		UNITY("Unity Adapter Only"),
		TAPJOY("Tapjoy Adapter Only"),
		CHARTBOOST("Chartboost Adapter Only"),
		APPLOVIN("AppLovin Adapter Only"),
		GOOGLE("Google Adapter Only"),
		YOUAPPI("Youappi Adapter Only");

		private final String description;

		PARTNERS_DESCRIPTION(String desc) {
			this.description = desc;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Result codes, each with an event name and an event code.
	 */
	enum ResultCode {

		/**
		 * Each constant pairs a string event name with a numeric event code kept as a string.
		 */
		WON("ssp_win", "1001"),
		LOST("ssp_lost", "1002"),
		AD_AVAILABLE("si", "1012"),
		RESPONSE_EMPTY("ui", "3004"),
		MALFORMED_RESPONSE("resp_err", "3006"),
		TIMEOUT("timeout", "3011"),
		NON_SECURE("non_secure_response", "3024");

		private String eventName;
		private String eventCode;

		private ResultCode(String eventName, String eventCode) {
			this.eventName = eventName;
			this.eventCode = eventCode;
		}

		String getEventName() {
			return eventName;
		}

		String getEventCode() {
			return eventCode;
		}
	}

	/**
	 * Error codes that are returned to the developer.
	 */
	public enum LVDOErrorCode {

		/**
		 * toString returns the message text, not the constant name.
		 */
		INVALID_REQUEST("Invalid Ad request. Check your API Key is valid or not."),
		NO_FILL("Ad request successful, but no ad returned due to lack of ad inventory."),
		NETWORK_ERROR("A network error occurred."),
		INTERNAL_ERROR("There was an internal error."),
		SECURITY_ERROR("Non Secure url request.");

		private String description;

		LVDOErrorCode(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}
}
