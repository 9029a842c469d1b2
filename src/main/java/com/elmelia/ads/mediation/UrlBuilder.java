/*
 * Builds ad request URLs by macro substitution. buildUrl appends a fixed list of [vdo_*]
 * placeholders to the base URL, gathers values from SDK constants, the device and the
 * LVDOAdRequest, substitutes them, and appends fixed trailing parameters. resolveMacros does the
 * same for tracker URLs with time and device values, then fills [vdo_sign] with an MD5 hex digest
 * of the query. Map keys are regular expressions with escaped brackets because replaceMacros
 * applies them with String.replaceAll.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class UrlBuilder {
	
	static String buildUrl(String baseUrl, String appKey, Context context, String uidLocal, String targetingParam,
			LVDOAdRequest adRequest, LVDOAdSize adSize) {

		String postURLParamsInit = baseUrl;
		postURLParamsInit += "&requester=[vdo_requester]";
		postURLParamsInit += "&dif=[vdo_dif]";
		postURLParamsInit += "&ua=[vdo_ua]";
		postURLParamsInit += "&cb=[vdo_cb]";
		postURLParamsInit += "&type=[vdo_type]";	
		postURLParamsInit += "&appDomain=[vdo_appDomain]";
		postURLParamsInit += "&appBundle=[vdo_appBundle]";
		postURLParamsInit += "&appName=[vdo_appName]";
		postURLParamsInit += "&appStoreUrl=[vdo_appStoreUrl]";
		postURLParamsInit += "&category=[vdo_Category]";
		postURLParamsInit += "&dnt=[vdo_dnt]";
		postURLParamsInit += "&pos=[vdo_pos]";
		postURLParamsInit += "&linearity=[vdo_linearity]";
		postURLParamsInit += "&publisherdomain=[vdo_publisherdomain]";
		postURLParamsInit += "&devicetype=[vdo_devicetype]";
		postURLParamsInit += "&devicemodel=[vdo_devicemodel]";
		postURLParamsInit += "&deviceos=[vdo_deviceos]";
		postURLParamsInit += "&deviceosv=[vdo_deviceosv]";
		
		
		// buildParams fills the fixed and size values, then addRequestParams adds request and
		// device values to the same map; a placeholder with no entry stays in the URL as written.
		Map<String, String> params = buildParams(appKey, context, uidLocal, targetingParam, adSize);
		params = addRequestParams(context, params, adRequest, uidLocal);
		
		StringBuilder url = new StringBuilder();
		// The trailing parameters are appended after substitution, so they are never
		// macro-expanded.
		return url.append(replaceMacros(postURLParamsInit, params))
				.append("&apiFramework=2")
				.append("&channelType=app")
				.append("&displaymanager=chocolate")
				.append("&displaymanagerver=")
				.append(LVDOConstants.SDK_VERSION)
				.toString();
	}

	private static Map<String, String> buildParams(String appKey, Context context, String uidLocal, String targetingParam,
			LVDOAdSize adSize) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("\\[vdo_ak\\]", appKey);
		params.put("\\[vdo_output\\]", "vast");
		params.put("\\[vdo_sleepAfter\\]", "0");
		params.put("\\[vdo_adFormat\\]", "preappvideo");
		params.put("\\[vdo_version\\]", LVDOConstants.SDK_VERSION);
		params.put("\\[vdo_container\\]", "androidWebNot");
		
		// Fullscreen sizes get a device-dependent size instead of the requested one: a tablet
		// reports 768x1024 and any other device 320x480, whichever fullscreen size was asked for.
		if (isFullscreenSize(adSize)) {
			params.put("\\[vdo_fullscreen\\]", "1");
			boolean tabletDevice = LVDOAdUtil.isDeviceTabletDeprecated(context);
			ElmeliaLogger.d("MVDOUrlBuilder","Tablet Loading : "+ tabletDevice );
			if( tabletDevice)
				params.put("\\[vdo_adSize\\]", "768x1024");
			else
				params.put("\\[vdo_adSize\\]", "320x480");
		} else {
			params.put("\\[vdo_fullscreen\\]", "0");
			params.put("\\[vdo_adSize\\]", adSize.toString());
		}
		params.put("\\[vdo_showClose\\]", "1");

		try {
			// A targeting string of exactly "{}" counts as no targeting and becomes an empty
			// value.
			if (!"{}".equals(targetingParam))
				params.put("\\[vdo_target_params\\]",
						URLEncoder.encode(targetingParam, "UTF-8"));
			else
				params.put("\\[vdo_target_params\\]",
						URLEncoder.encode("", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			ElmeliaLogger.e("MVDOUrlBuilder",
					"UnsupportedEncodingException:" + e);
		}

		return addDeviceParams(context, params);
	}
	
	static String resolveMacros(String url, Context context) {
		// Null input gives null. Otherwise time and device macros are replaced first, so the
		// signature covers the substituted query.
		if (url != null)
			return appendSignature(replaceMacros(url, buildTimeParams(context)));
		
		return null;
	}
	
	private static boolean isFullscreenSize(LVDOAdSize size) {

        // Only the exact strings 320x480 and 768x1024 from the size's toString count as
        // fullscreen.
        String adSize = size.toString();

        switch (adSize) {
		case "320x480": return true;
		case "768x1024": return true;
		}

		return false;
	}

	private static Map<String, String> buildTimeParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("\\[vdo_du\\]", "na");
		params.put("\\[vdo_ci\\]", "na");
		params.put("\\[vdo_ai\\]", "na");
		// Current Unix time in whole seconds; for example, 1,234,567 ms gives "1234".
		params.put("\\[vdo_ts\\]", Long.toString(System.currentTimeMillis() / 1000));

		return addDeviceParams(context, params);		
	}

	private static Map<String, String> addRequestParams(Context context, Map<String, String> params,
			LVDOAdRequest adRequest, String uidLocal) {
		try {
			// Request fields are set only when a request is given, and encodeUrl turns any null
			// field into "na".
			if (adRequest != null) {
				params.put("\\[vdo_requester\\]", encodeUrl(adRequest.getRequester()));
				params.put("\\[vdo_appDomain\\]", encodeUrl(adRequest.getAppDomain()));
				params.put("\\[vdo_appBundle\\]", encodeUrl(adRequest.getAppBundle()));
				params.put("\\[vdo_appName\\]", encodeUrl(adRequest.getAppName()));
				params.put("\\[vdo_appStoreURL\\]", encodeUrl(adRequest.getAppStoreUrl()));
				params.put("\\[vdo_appStoreUrl\\]", encodeUrl(adRequest.getAppStoreUrl()));
				params.put("\\[vdo_Category\\]", encodeUrl(adRequest.getCategory()));
				params.put("\\[vdo_publisherdomain\\]", encodeUrl(adRequest.getPublisherDomain()));
				params.put("\\[vdo_pos\\]", "0");
			}
			
			params.put("\\[vdo_dif\\]", "dpid");
			params.put("\\[vdo_cb\\]", Long.toString(System.currentTimeMillis() / 1000));
			params.put("\\[vdo_linearity\\]", "1");
			params.put("\\[vdo_deviceos\\]", "android");			
		} catch (Exception e) {
			ElmeliaLogger.e("MVDOUrlBuilder", "Exception : " + e);
		}

		// Encoded in its own try block, so a failure here, such as a null user agent, leaves only
		// vdo_ua unset.
		if (adRequest != null) {
			try {
				params.put("\\[vdo_ua\\]",
						URLEncoder.encode(adRequest.getUserAgent(),
								"UTF-8"));
			} catch (Exception e) {
				ElmeliaLogger.e("MVDOUrlBuilder",
						"UnsupportedEncodingException:" + e);
			}
		}
		
		try {
			params.put("\\[vdo_devicemodel\\]",URLEncoder.encode(android.os.Build.MODEL ,"UTF-8"));
			params.put("\\[vdo_deviceosv\\]",URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8"));
			params.put("\\[vdo_devicetype\\]", LVDOAdUtil.getDeviceType(context));
		}catch (Exception e) {
			ElmeliaLogger.e("MVDOUrlBuilder",
					"UnsupportedEncodingException:" + e);
		}

		return params;
	}
	
	private static String replaceMacros(String url, Map<String, String> params) {
		String replaceStr = url;

		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next().getKey();

			LVDOAdUtil.log("MVDOUrlBuilder", "Replacing Variables " + key	+ " to " + params.get(key));
			// Each key is a regex and each value a replacement string. They are applied in the
			// map's iteration order, which a HashMap does not fix.
			replaceStr = replaceStr.replaceAll(key, params.get(key));
		}
		LVDOAdUtil.log("Elmelia Replacing", url + " converted to " + replaceStr);

		return replaceStr;
	}

	private static Map<String, String> addDeviceParams(Context context, Map<String, String> params) {
		if (LVDOConstants.IS_DEVICE_DO_NOT_TRACK)
			params.put("\\[vdo_dnt\\]", "1");
		else
			params.put("\\[vdo_dnt\\]", "0");

		// The device id from LVDOAdUtil is used only when ADIDENTIFIER is null or empty.
		if (TextUtils.isEmpty(LVDOConstants.ADIDENTIFIER))
			params.put("\\[vdo_di\\]", LVDOAdUtil.getDeviceId(context));
		else
			params.put("\\[vdo_di\\]", LVDOConstants.ADIDENTIFIER);

		return params;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int b : bytes) {
			// Masking maps a signed byte to 0..255, and values below 16 get a leading zero so each
			// byte gives two digits: byte -1 becomes "ff" and byte 10 becomes "0a".
			int i = b & 0xFF;
			if (i < 16)
				hex.append("0");
			hex.append(Integer.toHexString(i));
		}
		return hex.toString();
	}
	
	private static String appendSignature(String str) {
		String md5 = "";

		// j is the index just after the first '?', or 0 when there is none; k is where "&t="
		// starts. For "x?a=1&t=5&s=[vdo_sign]", j=2 and k=5, so the hashed text is "a=1" plus a
		// fixed suffix.
		int j = str.indexOf('?') + 1;
		int k = str.indexOf("&t=");
		if ((j >= 0) && (j < str.length()) && (k > j) && (k < str.length())) {
			String substr = str.substring(j, k) +
					"test string to check logging";
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] md5hash = md.digest(substr.getBytes());

				md5 = toHex(md5hash);
				LVDOAdUtil.log("MVDOUrlBuilder", "substr:" + substr
						+ ". md5:" + md5 + ". str:" + str);
			} catch (Exception e) {
				ElmeliaLogger.e("MVDOUrlBuilder",
						"Exception while creating digest : " + e);
			}
		}

		LVDOAdUtil.log("MVDOUrlBuilder", str + " converted to "
				+ str.replaceFirst("\\[vdo_sign\\]", md5));
		// When no span was found or hashing failed, md5 is empty and the first [vdo_sign] is
		// simply removed; any later occurrences stay.
		return str.replaceFirst("\\[vdo_sign\\]", md5);
	}

	private static String encodeUrl(String str) {
		if (str != null) {
			try {
				return URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				ElmeliaLogger.e("MVDOUrlBuilder",
						"UnsupportedEncodingException:" + e);
			}
		}
		// Null input and encoding failures both yield "na".
		return "na";
	}
	
}
