/*
 * Fills placeholder tokens such as [vdo_ak] in URL templates with device, app and request values
 * to build the app resolver, ad fetch and tracker URLs. Each entry point builds a map from escaped
 * placeholder pattern to value and passes the template through replaceVars. The resolver and
 * tracker URLs are then signed with signUrl. The resolver template is a constant, while the ad
 * fetch and tracker templates come from LVDOAppResolverData under "adURL" and "basetracker".
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the app resolver, ad fetch and tracker URLs by filling in their
 * placeholder variables.
 */
final class LVDOUrlBuilder {

	private static String LOG_TAG = LVDOAdActivity.class.getSimpleName();

	static final String PLAYLIST_VER = "lw1.5";

	static final String API_VERSION = "lw1.5";

	static final String CALLER = "vdosdk";

	/**
	 * ad formats
	 */
	static final String AD_FORMAT_INTERSTITIAL = "preappvideo";
	static final String AD_FORMAT_BANNER = "banner";

	static final String AD_CONTAINER = "androidWebNot";

	/**
	 * Keys for replace vars
	 */
	static final String REPLACE_STR_KEY_VER = "\\[vdo_ver\\]";
	static final String REPLACE_STR_KEY_AK = "\\[vdo_ak\\]";

	static final String REPLACE_STR_KEY_CID = "\\[vdo_ci\\]";
	static final String REPLACE_STR_KEY_ADID = "\\[vdo_ai\\]";
	static final String REPLACE_STR_KEY_CHID = "\\[vdo_chi\\]";
	static final String REPLACE_STR_KEY_ADTYPE = "\\[vdo_at\\]";

	static final String REPLACE_STR_KEY_DEVID = "\\[vdo_di\\]";
	static final String REPLACE_STR_KEY_DEVTYPE = "\\[vdo_dt\\]";
	static final String REPLACE_STR_KEY_MEAS = "\\[vdo_measure\\]";
	static final String REPLACE_STR_KEY_TS = "\\[vdo_ts\\]";
	static final String REPLACE_STR_KEY_DUR = "\\[vdo_du\\]";
	static final String REPLACE_STR_KEY_SIGN = "\\[vdo_sign\\]";

	static final String REPLACE_STR_KEY_NT = "\\[vdo_nt\\]";
	static final String REPLACE_STR_KEY_ST = "\\[vdo_st\\]";
	static final String REPLACE_STR_KEY_OS = "\\[vdo_os\\]";

	// Replace vars for Ads URL
	static final String REPLACE_STR_KEY_CALLER = "\\[vdo_caller\\]";
	static final String REPLACE_STR_KEY_AD_FORMAT = "\\[vdo_adFormat\\]";
	static final String REPLACE_STR_KEY_FULLSCREEN = "\\[vdo_fullscreen\\]";
	static final String REPLACE_STR_KEY_CONTAINER = "\\[vdo_container\\]";
	static final String REPLACE_STR_KEY_TARGET_PARAMS = "\\[vdo_target_params\\]";
	static final String REPLACE_STR_KEY_VERSION = "\\[vdo_version\\]";
	static final String REPLACE_STR_KEY_SHOW_CLOSE = "\\[vdo_showClose\\]";
	static final String REPLACE_STR_KEY_SLEEP_AFTER = "\\[vdo_sleepAfter\\]";
	static final String REPLACE_STR_KEY_DIUS = "\\[vdo_dius\\]";
	static final String REPLACE_STR_KEY_DIMS = "\\[vdo_dims\\]";
	static final String REPLACE_STR_KEY_DIIS = "\\[vdo_diis\\]";
	static final String REPLACE_STR_KEY_DIMM = "\\[vdo_dimm\\]";
	static final String REPLACE_STR_KEY_DIUM = "\\[vdo_dium\\]";
	static final String REPLACE_STR_KEY_DIIM = "\\[vdo_diim\\]";

	// Replace Ads Size
	static final String REPLACE_STR_KEY_AD_SIZE = "\\[vdo_adSize\\]";
	static final String REPLACE_STR_KEY_AD_TYPE = "\\[vdo_adtype\\]";
	static final String REPLACE_STR_KEY_EXPANDABLE = "\\[vdo_expandable\\]";

	static String getAppResolverUrl(String apiKey, Context context) {
		Map<String, String> replaceMap = createInitReplaceMap(apiKey, context);
		String resolverUrl = replaceVars(LVDOConstants.URL_APP_RESOLVER, replaceMap);
		// Signing runs after substitution so the digest covers the query text as it will be sent;
		// no replace map holds the sign token, so it survives until here.
		return signUrl(resolverUrl);
	}

	/**
	 * Get Ad URL Ads has to be fetched from a particular URL having defined
	 * parameters
	 */
	static String getAdFetchURL(String apiKey, Context context,
			LVDOAdSize adSize, String targetParams) {
		// This depends on the resolver configuration already holding an "adURL" entry.
		String url = LVDOAppResolverData.getConfiguration("adURL");
		Map<String, String> replaceMap = createAdFetchReplaceMap(apiKey,
				context, adSize, targetParams);

		String adFetchUrl = replaceVars(url, replaceMap);
		// The dimension is appended after substitution and this URL is not signed; only
		// leaderboard and medium rectangle get one, e.g. IAB_MRECT adds "&dimension=300x250".
		if (adSize == LVDOAdSize.IAB_LEADERBOARD) {
			adFetchUrl += "&dimension=728x90";
		}

		if (adSize == LVDOAdSize.IAB_MRECT) {
			adFetchUrl += "&dimension=300x250";
		}

		return adFetchUrl;
	}

	static String getTrackerURL(String adType,
			LVDOConstants.TrackerType trackerType, Context context) {
		LVDOAdUtil.log(LOG_TAG, "Sending tracker for adtype :" + adType);
		String url = LVDOAppResolverData.getConfiguration("basetracker");
		// With no "basetracker" entry the method returns null, so callers must handle a missing
		// tracker URL.
		if (url != null) {
			Map<String, String> replaceMap = createTrackerReplaceMap(adType,
					trackerType, context);
			String urlRep = replaceVars(url, replaceMap);
			return signUrl(urlRep);
		}

		return null;
	}

	private static Map<String, String> createTrackerReplaceMap(String adType,
			LVDOConstants.TrackerType trackerType, Context context) {
		HashMap<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(REPLACE_STR_KEY_ADTYPE, adType);
		// Duration, content and ad ids are sent as the literal "na"; the timestamp below is whole
		// seconds, e.g. 5123 ms becomes "5".
		replaceMap.put(REPLACE_STR_KEY_DUR, "na");
		replaceMap.put(REPLACE_STR_KEY_CID, "na");
		replaceMap.put(REPLACE_STR_KEY_ADID, "na");
		replaceMap.put(REPLACE_STR_KEY_MEAS, trackerType.toString());
		replaceMap.put(REPLACE_STR_KEY_DEVID,
				LVDOAdUtil.getDeviceId(context));
		replaceMap.put(REPLACE_STR_KEY_TS, Long.valueOf(System
				.currentTimeMillis() / 1000).toString());

		return replaceMap;
	}

	private static Map<String, String> createAdFetchReplaceMap(
			String apiKey, Context context, LVDOAdSize adSize,
			String targetParams) {
		String adFormat = getAdFormat(adSize);
		HashMap<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(REPLACE_STR_KEY_CALLER, CALLER);
		replaceMap.put(REPLACE_STR_KEY_AD_FORMAT, adFormat);
		replaceMap.put(REPLACE_STR_KEY_AK, apiKey);
		replaceMap.put(REPLACE_STR_KEY_CONTAINER, AD_CONTAINER);
		replaceMap.put(REPLACE_STR_KEY_DEVID,
				LVDOAdUtil.getDeviceId(context));

		if (adSize.isFullWidth()) {
			replaceMap.put(REPLACE_STR_KEY_FULLSCREEN, "0");
			replaceMap.put(REPLACE_STR_KEY_SHOW_CLOSE, "1");
		} else {
			replaceMap.put(REPLACE_STR_KEY_FULLSCREEN, "0");
			replaceMap.put(REPLACE_STR_KEY_SHOW_CLOSE, "1");
		}

		replaceMap.put(REPLACE_STR_KEY_VERSION, API_VERSION);
		replaceMap.put(REPLACE_STR_KEY_SLEEP_AFTER, "0");

		try {
			// targetParams must be non-null; the literal "{}" means no targeting and becomes an
			// empty value, anything else is URL-encoded so braces, quotes and ampersands cannot
			// break the query, e.g. {"a":"b"} becomes %7B%22a%22%3A%22b%22%7D.
			if (!targetParams.equals("{}")) {
				replaceMap.put(REPLACE_STR_KEY_TARGET_PARAMS
						, URLEncoder.encode(targetParams, "UTF-8"));

			} else {
				replaceMap.put(REPLACE_STR_KEY_TARGET_PARAMS
						, URLEncoder.encode("", "UTF-8"));
			}

		} catch (UnsupportedEncodingException e) {
		}

		// Full-width sizes are requested as "insert" and all others as "banner"; the expandable
		// flag follows getAdFormat, so only EXPANDABLE_BANNER yields "1".
		if (adSize.isFullWidth()) {
			replaceMap.put(REPLACE_STR_KEY_AD_TYPE, "insert");
		} else {
			replaceMap.put(REPLACE_STR_KEY_AD_TYPE, AD_FORMAT_BANNER);
		}

		if (adFormat.equals("expandablebanner")) {
			replaceMap.put(REPLACE_STR_KEY_EXPANDABLE, "1");
		} else {
			replaceMap.put(REPLACE_STR_KEY_EXPANDABLE, "0");
		}

		replaceMap.put(REPLACE_STR_KEY_AD_SIZE, adSize.toString());

		try {

			// The six hashes are put in a fixed order inside one try; if a lookup or hash throws,
			// the later entries are never added and their placeholders stay unreplaced.
			replaceMap.put(REPLACE_STR_KEY_DIUS,
					LVDOAdUtil.sha1(LVDOAdUtil.getDeviceId(context)));
			replaceMap.put(REPLACE_STR_KEY_DIUM,
					LVDOAdUtil.md5(LVDOAdUtil.getDeviceId(context)));
			replaceMap.put(REPLACE_STR_KEY_DIMS,
					LVDOAdUtil.sha1(LVDOAdUtil.getMacId(context)));
			replaceMap.put(REPLACE_STR_KEY_DIMM,
					LVDOAdUtil.md5(LVDOAdUtil.getMacId(context)));
			replaceMap.put(REPLACE_STR_KEY_DIIS,
					LVDOAdUtil.sha1(LVDOAdUtil.getIMEICode(context)));
			replaceMap.put(REPLACE_STR_KEY_DIIM,
					LVDOAdUtil.md5(LVDOAdUtil.getIMEICode(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return replaceMap;
	}

	private static String replaceVars(String in, Map<String, String> replacementMap) {
		String out = in;
		for (String from : replacementMap.keySet()) {
			LVDOAdUtil.log(LOG_TAG, "Replacing Variables " + from + " to "
					+ replacementMap.get(from));
			// Values act as replaceAll replacement strings, so a dollar sign or backslash in a
			// value is read as a group reference or escape rather than copied, and a null value
			// makes the call throw; tokens absent from the map are left as they are.
			out = out.replaceAll(from, replacementMap.get(from));
		}
		LVDOAdUtil.log("Elmelia Replacing", in + " converted to " + out);
		return out;
	}

	private static String convertDigest(byte[] digest) {
		StringBuffer hexDigest = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255, and values below 16 get a leading
			// zero so each byte yields two hex characters: byte -1 gives "ff", byte 10 gives "0a",
			// and a 16-byte MD5 digest gives 32 characters.
			if ((0x000000FF & digest[i]) < 0x10) {
				hexDigest.append("0"); // pad to two hex digits
			}
			hexDigest.append(Integer.toHexString((0x000000FF & digest[i])));
		}
		return hexDigest.toString();
	}

	private static String signUrl(String urlStr) {
		String sign = "";
		// The signed text runs from just after the first '?' to the first "&t=", e.g.
		// "/r?a=1&b=2&t=[vdo_sign]" signs "a=1&b=2" plus the fixed suffix; with no '?' the start
		// becomes 0, and with no "&t=" at or after the start the check fails and sign stays empty.
		int startIdx = urlStr.indexOf('?') + 1;
		int endIdx = urlStr.indexOf("&t=");
		if (startIdx >= 0 && startIdx < urlStr.length() && endIdx > startIdx
				&& endIdx < urlStr.length()) {
			String signedText = urlStr.substring(startIdx, endIdx);
			signedText += "SIGNING_SALT_PLACEHOLDER";
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				sign = convertDigest(md.digest(signedText.getBytes()));

				LVDOAdUtil.log(LOG_TAG, "md5:" + sign
						+ ". str:" + urlStr);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception while creating digest");
			}
		}
		LVDOAdUtil.log(LOG_TAG,
				urlStr + " converted to " + urlStr.replaceFirst(REPLACE_STR_KEY_SIGN ,
						sign));
		// Only the first sign token is replaced, and it becomes the empty string when no digest
		// was computed.
		return urlStr.replaceFirst(REPLACE_STR_KEY_SIGN, sign);
	}

	private static Map<String, String> createInitReplaceMap(String apiKey,
			Context context) {
		HashMap<String, String> replaceMap = new HashMap<String, String>();

		LVDOAdUtil.log(LOG_TAG, android.os.Build.VERSION.RELEASE);
		LVDOAdUtil.log(
				LOG_TAG,
				"network type = "
						+ LVDONetworkManager.getNetworkType(context));
		LVDOAdUtil.log(LOG_TAG, "StartTime = "
				+ LVDOAdUtil.getStartTimeSec(context));
		LVDOAdUtil.log(
				LOG_TAG,
				"Duration "
						+ ((System.currentTimeMillis() / 1000) - LVDOAdUtil
								.getStartTimeSec(context)));

		replaceMap.put(REPLACE_STR_KEY_VER, PLAYLIST_VER);

		try {
			// Device type is "A_" plus the model, URL-encoded, so "Model X" becomes "A_Model+X";
			// if encoding throws, the key is absent and its token stays in the URL.
			replaceMap.put(REPLACE_STR_KEY_DEVTYPE, URLEncoder.encode("A_"
					+ android.os.Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
		}
		replaceMap.put(REPLACE_STR_KEY_DEVID,
				LVDOAdUtil.getDeviceId(context));
		replaceMap.put(REPLACE_STR_KEY_NT,
				LVDONetworkManager.getNetworkType(context));

		replaceMap.put(REPLACE_STR_KEY_ST, ""
				+ LVDOAdUtil.getStartTimeSec(context));
		// Duration is the current time in seconds minus the stored start time, e.g. start 1000 and
		// now 1090 give "90".
		replaceMap.put(REPLACE_STR_KEY_DUR, ""
				+ ((System.currentTimeMillis() / 1000) - LVDOAdUtil
						.getStartTimeSec(context)));
		replaceMap.put(REPLACE_STR_KEY_OS, android.os.Build.VERSION.RELEASE);
		replaceMap.put(REPLACE_STR_KEY_AK, apiKey);

		return replaceMap;
	}

	private static String getAdFormat(LVDOAdSize adSize) {
		// A null or unlisted size yields the empty string, which is still substituted and never
		// matches "expandablebanner".
		String adFormat = "";
		if (adSize != null) {
			if (adSize == LVDOAdSize.BANNER) {
				adFormat = "iabbanner";
			} else if (adSize == LVDOAdSize.IAB_MRECT) {
				adFormat = "iabmrec";
			} else if (adSize == LVDOAdSize.IAB_LEADERBOARD) {
				adFormat = "iableader";
			} else if (adSize == LVDOAdSize.EXPANDABLE_BANNER) {
				adFormat = "expandablebanner";
			} else if (adSize == LVDOAdSize.SMART_BANNER) {
				adFormat = "inster";
			}
		}
		return adFormat;
	}
}
