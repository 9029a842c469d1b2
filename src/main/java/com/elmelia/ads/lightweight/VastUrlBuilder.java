/*
 * Builds the VAST ad request URL by appending a template of bracketed placeholders to a base URL
 * and replacing each one by regex from a map. buildParams fills the map from SDK constants, the ad
 * size, the target parameters and device IDs, and addRequestParams then adds the LVDOAdRequest
 * fields and device details. Each helper mutates the same map and returns it. appendDeviceParams
 * is a separate path: it fills the timestamp and device-ID placeholders of an existing URL and
 * then writes an MD5 digest of the query into [vdo_sign].
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class VastUrlBuilder {
	
	private final static String TAG="MVDOUrlBuilder";

    /**
     * The template begins with '&', so it extends whatever query baseUrl already carries. The map
     * is built before the request fields are added, and all replacement happens once, at the end.
     */
    static String buildUrl (String baseUrl, String ak, Context context,
            String requestParametersTargetParams, LVDOAdRequest request, LVDOAdSize adSize) {
        String vars =
            "&requester=[vdo_requester]&dif=[vdo_dif]&ua=[vdo_ua]&cb=[vdo_cb]&type=[vdo_type]" +
            "&appDomain=[vdo_appDomain]&appBundle=[vdo_appBundle]&appName=[vdo_appName]" +
            "&appStoreUrl=[vdo_appStoreUrl]" +
            "&category=[vdo_Category]" +
            "&dnt=[vdo_dnt]" +
            "&pos=[vdo_pos]" +
            "&linearity=[vdo_linearity]" +
            "&publisherdomain=[vdo_publisherdomain]" +
            "&devicemodel=[vdo_devicemodel]" +
            "&deviceos=[vdo_deviceos]" +
            "&deviceosv=[vdo_deviceosv]";

        Map<String, String> params = buildParams(ak, context, requestParametersTargetParams, adSize);

        params = addRequestParams(params,request);

        // A placeholder with no map entry stays literal in the result; for example, with a null
        // request the [vdo_requester] text is left in the URL.
        return replaceVariables(baseUrl + vars, params);
    }

    private static Map<String, String> buildParams (String ak, Context context,
            String requestParametersTargetParams, LVDOAdSize adSize) {
        String adFormat="preroll";
        Map<String,String> params = new HashMap<String,String>();
        
        
        // The ak, caller, output, sleepAfter, adFormat, version and container placeholders are not
        // in the template, so they only change the URL where baseUrl itself contains them.
        params.put("\\[vdo_ak\\]", ak);
        params.put("\\[vdo_caller\\]", "mpsdk");
        params.put("\\[vdo_output\\]", "sdkvast");
        params.put("\\[vdo_sleepAfter\\]", "0");
        params.put("\\[vdo_adFormat\\]", adFormat);

        params.put("\\[vdo_version\\]", LVDOConstants.SDK_VERSION);
        params.put("\\[vdo_container\\]", "androidWebNot");

        // Either fullscreen size is replaced by the one suited to the device. For example, a
        // request for 320x480 on a tablet sends 768x1024, and a request for 768x1024 on a phone
        // sends 320x480. Any other size is sent as its own toString, such as "300x250".
        if (isFullscreenSize(adSize)) {
            params.put("\\[vdo_fullscreen\\]", "1");

            boolean isTab = LVDOAdUtil.isTablet(context);
            ElmeliaLogger.d(TAG, "Tablet Loading : " + isTab);

            if (isTab) {
                params.put("\\[vdo_adSize\\]", "768x1024");

            } else {
                params.put("\\[vdo_adSize\\]", "320x480");
            }
        } else {
            params.put("\\[vdo_fullscreen\\]", "0");
            params.put("\\[vdo_adSize\\]", adSize.toString());
        }

        params.put("\\[vdo_showClose\\]", "1");

        try {
            // An empty JSON object "{}" is sent as an empty value rather than as its encoded form.
            if (!"{}".equals(requestParametersTargetParams)) {
                params.put("\\[vdo_target_params\\]", URLEncoder.encode(requestParametersTargetParams, "UTF-8"));
            } else {
                params.put("\\[vdo_target_params\\]", URLEncoder.encode("", "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        	ElmeliaLogger.e(TAG, "UnsupportedEncodingException:" + e);
        }

        params = addDeviceIds(context, params);

        return params;
    }

    static String appendDeviceParams (String url, Context context) {
        String newUrl = null;
        if (url != null) {
            // The placeholders are replaced before signing, so the digest covers the final values.
            newUrl = signUrl(replaceVariables(url, placeholderParams(context)));
        }
        return newUrl;
    }

    private static boolean isFullscreenSize (LVDOAdSize size) {
        switch(size.toString()) {
        case "320x480":
        case "768x1024":
            return true;
        default:
            return false;
        }
    }

    private static Map<String, String> placeholderParams (Context context) {
        Map<String,String> params = new HashMap<String,String>();

        params.put("\\[vdo_du\\]", "na");
        params.put("\\[vdo_ci\\]", "na");
        params.put("\\[vdo_ai\\]", "na");
        // Milliseconds divided by 1000 give whole seconds.
        params.put("\\[vdo_ts\\]",
                Long.toString(System.currentTimeMillis() / 1000));

        params = addDeviceIds(context, params);

        return params;
    }

    private static Map<String, String> addRequestParams (Map<String, String> params, LVDOAdRequest request) {
        try {
            if (request != null) {
                // urlEncode turns a null field into "na". Inside this try block, an exception
                // skips the puts that follow it, so the user agent and device model are kept in
                // separate blocks that still run.
                params.put("\\[vdo_requester\\]", urlEncode(request.getRequester()));
                params.put("\\[vdo_appDomain\\]", urlEncode(request.getAppDomain()));
                params.put("\\[vdo_appBundle\\]", urlEncode(request.getAppBundle()));
                params.put("\\[vdo_appName\\]", urlEncode(request.getAppName()));
                params.put("\\[vdo_appStoreUrl\\]", urlEncode(request.getAppStoreUrl()));
                params.put("\\[vdo_Category\\]", urlEncode(request.getCategory()));
                params.put("\\[vdo_publisherdomain\\]", urlEncode(request.getPublisherDomain()));
                params.put("\\[vdo_pos\\]", "0");
            }
            
            params.put("\\[vdo_dif\\]", "dpid");
            params.put("\\[vdo_cb\\]", Long.toString(System.currentTimeMillis() / 1000));
            params.put("\\[vdo_type\\]", "app");
            params.put("\\[vdo_linearity\\]", "1");

            params.put("\\[vdo_deviceos\\]", "android");
        } catch (Exception e) {
        	ElmeliaLogger.e(TAG, "Exception : " + e);
        }
        /* convert utf-8*/
        try {
            // A null user agent makes encode throw; the exception is caught and logged, and
            // [vdo_ua] stays unreplaced.
            if (request != null)
                params.put("\\[vdo_ua\\]", URLEncoder.encode(request.getUserAgent(), "UTF-8"));
        } catch (Exception e) {
        	ElmeliaLogger.e(TAG, "UnsupportedEncodingException:" + e);
        }
        
        try {
            params.put("\\[vdo_devicemodel\\]", URLEncoder.encode(Build.MODEL,"UTF-8"));
            params.put("\\[vdo_deviceosv\\]", URLEncoder.encode(Build.VERSION.RELEASE,"UTF-8"));
        } catch (Exception e) {
        	ElmeliaLogger.e(TAG, "UnsupportedEncodingException:" + e);
        }

        return params;
    }

    private static String replaceVariables (String baseString,
            Map<String, String> params) {
        String replacedString = baseString;

        for (String key : params.keySet()) {
            LVDOAdUtil.log(TAG,"Replacing Variables "+key+" to "+params.get(key));
            // Each key is a regex matching the literal bracketed placeholder, and all of its
            // occurrences are replaced. HashMap iteration order is unspecified, so no replacement
            // may rely on another having run first.
            replacedString = replacedString.replaceAll(key, params.get(key));
        }

        LVDOAdUtil.log("Elmelia Replacing", baseString + " converted to " + replacedString);

        return replacedString;
    }

    private static Map<String, String> addDeviceIds (Context context, Map<String,String> params) {
        // A non-empty advertising ID goes into [vdo_di]; otherwise the Android ID is used.
        // [vdo_dnt] is set to 1 or 0 according to the branch taken.
        if (LVDOConstants.advertisingId != null &&
                !LVDOConstants.advertisingId.isEmpty()) {
            params.put("\\[vdo_di\\]", LVDOConstants.advertisingId);
            params.put("\\[vdo_dnt\\]", "1");
        } else {
        	params.put("\\[vdo_di\\]", LVDOAdUtil.getAndroidId(context));
        	params.put("\\[vdo_dnt\\]", "0");
        }

        return params;
    }

    // Converts a byte array to an hex encoded String
    private static String toHex (byte[] Bytes) {
        StringBuilder hex = new StringBuilder();
        int Byte;
        for (byte b : Bytes) {
            // The mask turns a signed byte into 0–255, and values below 0x10 get a leading zero so
            // that every byte yields two characters. For example, -1 becomes "ff" and 10 becomes
            // "0a", so a 16-byte MD5 gives 32 hex characters.
            Byte = 0xff & b;
            if (Byte < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(Byte));
        }
        return hex.toString();
    }

    // Signs the query part of the URL with an MD5 hash and fills in [vdo_sign]
    private static String signUrl (String url) {
        int a = url.indexOf('?')+1;
        int b = url.indexOf("&t=");
        String sign = "";

        // Without "&t=" after the query start, sign stays empty and [vdo_sign] is simply removed.
        if (a>=0 && a<url.length() && b>a && b<url.length()) {
            String secretKey = "test string to check logging";
        String substr = url.substring(a,b) + secretKey;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Byte = md.digest(substr.getBytes());
            sign = toHex(md5Byte);
            
            LVDOAdUtil.log(TAG,"substr:"+substr+". md5:"+sign+". str:"+url);
            
        } catch (Exception e) {
        	ElmeliaLogger.e(TAG, "Exception while creating digest : " + e);
            }
        }

        LVDOAdUtil.log(TAG, url + " converted to " + url.replaceFirst("\\[vdo_sign\\]", sign));

        // Only the first [vdo_sign] is filled.
        return url.replaceFirst("\\[vdo_sign\\]", sign);
    }

    private static String urlEncode (String str) {
        if (str != null) {
            try {
                return URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	ElmeliaLogger.e(TAG, "UnsupportedEncodingException:" + e);
            }
        }

        // The result is "na" both for null and for a failed encoding.
        return "na";
    }
}
