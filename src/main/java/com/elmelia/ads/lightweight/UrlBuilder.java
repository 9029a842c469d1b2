/*
 * Builds the ad request URL. A template of [vdo_*] placeholders is appended to the server URL, and
 * each placeholder is replaced with a value from a parameter map. buildParams fills the ad key,
 * format, size and targeting entries and calls addDeviceIds for device identity. addRequestParams
 * then adds the LVDOAdRequest values, device model, OS version and a timestamp. Map keys are
 * regular expressions with escaped brackets, because replaceVariables uses String.replaceAll. A
 * placeholder with no map entry stays in the URL as literal text.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class UrlBuilder {

    static String buildUrl(String serverUrl, String adKey, Context context,
                           LVDOAdSize adSize, String targetParams, LVDOAdRequest adRequest) {
        String adUrl = serverUrl
                + "&requester=[vdo_requester]&dif=[vdo_dif]&ua=[vdo_ua]&cb=[vdo_cb]&type=[vdo_type]&appDomain=[vdo_appDomain]&" +
                "appBundle=[vdo_appBundle]&appName=[vdo_appName]&appStoreUrl=[vdo_appStoreUrl]&category=[vdo_Category]&" +
                "dnt=[vdo_dnt]&pos=[vdo_pos]&linearity=[vdo_linearity]&publisherdomain=[vdo_publisherdomain]&" +
                "devicemodel=[vdo_devicemodel]&deviceos=[vdo_deviceos]&deviceosv=[vdo_deviceosv]";
        Map<String, String> params = buildParams(adKey, context, adSize, targetParams);
        // The request values join the same map before substitution; with a null adRequest,
        // placeholders such as [vdo_requester], [vdo_ua] and [vdo_pos] stay unreplaced.
        adUrl = replaceVariables(adUrl, addRequestParams(params, adRequest));
        // IAB_MRECT and INVIEW_LEADERBOARD both ask for 300x250 but differ in their loop and slide
        // flags.
        if (adSize == LVDOAdSize.IAB_MRECT) {
            adUrl += "&size=300x250";
            adUrl += "&inline=1&loop=0&slide=1";
        } else if (adSize == LVDOAdSize.INVIEW_LEADERBOARD) {
            adUrl += "&size=300x250";
            adUrl += "&inline=1&loop=1&slide=0";
        }
        // Appended after substitution, so the GDPR values and the protocol flag are never scanned
        // for placeholders.
        adUrl += GdprUtil.getGdprUrlParams(context);
        adUrl += "&protocol=http:";
        return adUrl;
    }

    private static Map<String, String> buildParams(String adKey, Context context,
                                                   LVDOAdSize adSize, String targetParams) {
        String adFormat = getAdFormat(adSize);

        // Setting up the parameters
        Map<String, String> params = new HashMap<String, String>();
        // The brackets are escaped because each key is a regex for replaceAll; an unescaped
        // "[vdo_ak]" would be a character class matching single letters.
        params.put("\\[vdo_ak\\]", adKey);
        params.put("\\[vdo_caller\\]", "vdosdk");
        params.put("\\[vdo_output\\]", "xhtml");
        params.put("\\[vdo_sleepAfter\\]", "0");
        params.put("\\[vdo_adFormat\\]", adFormat);
        params.put("\\[vdo_version\\]", LVDOConstants.SDK_VERSION);
        params.put("\\[vdo_container\\]", "androidWebNot");

        if (adSize != null) {
            // Full-width sizes are requested as fullscreen inserts with a device-dependent size:
            // 768x1024 on a tablet and 320x480 on a phone.
            if (adSize.isFullWidth()) {
                params.put("\\[vdo_adtype\\]", "insert");
                params.put("\\[vdo_fullscreen\\]", "1");

                boolean isTablet = LVDOAdUtil.isTablet(context);
                ElmeliaLogger.d("LVDOUrlBuilder", "Tablet Loading : " + isTablet);
                if (isTablet) {
                    params.put("\\[vdo_adSize\\]", "768x1024"); //"768x1024" for tablet
                } else {
                    params.put("\\[vdo_adSize\\]", "320x480"); //"320x480" for phone
                }

                // Among fullscreen sizes, only REWARDED hides the close button; among banners,
                // only IAB_MRECT shows it.
                if (adSize == LVDOAdSize.REWARDED) {
                    params.put("\\[vdo_showClose\\]", "0");
                } else {
                    params.put("\\[vdo_showClose\\]", "1");
                }
            } else {
                params.put("\\[vdo_adtype\\]", "banner");
                params.put("\\[vdo_fullscreen\\]", "0");

                params.put("\\[vdo_adSize\\]", adSize.toString());

                if (adSize == LVDOAdSize.IAB_MRECT) {
                    params.put("\\[vdo_showClose\\]", "1");
                } else {
                    params.put("\\[vdo_showClose\\]", "0");
                }

            }
        }

        try {
            // An empty JSON object "{}" is sent as an empty value; any other target string is
            // URL-encoded as UTF-8.
            if (!"{}".equals(targetParams)) {
                params.put("\\[vdo_target_params\\]", URLEncoder.encode(targetParams, "UTF-8"));
            } else {
                params.put("\\[vdo_target_params\\]", URLEncoder.encode("", "UTF-8"));
            }
        } catch (UnsupportedEncodingException er) {
            ElmeliaLogger.info("LVDOUrlBuilder", er);
        }

        // The expandable flag is 1 only when the ad format is "expandablebanner"; otherwise it is
        // 0.
        if ("expandablebanner".equals(adFormat)) {
            params.put("\\[vdo_expandable\\]", "1");
        } else {
            params.put("\\[vdo_expandable\\]", "0");
        }

        params = addDeviceIds(context, params);

        return params;
    }

    private static Map<String, String> addRequestParams(Map<String, String> urlParams, LVDOAdRequest adRequest) {

        try {
            if (adRequest != null) {
                urlParams.put("\\[vdo_requester\\]", urlEncode(adRequest.getRequester()));
                urlParams.put("\\[vdo_appDomain\\]", urlEncode(adRequest.getAppDomain()));
                urlParams.put("\\[vdo_appBundle\\]", urlEncode(adRequest.getAppBundle()));
                urlParams.put("\\[vdo_appName\\]", urlEncode(adRequest.getAppName()));
                urlParams.put("\\[vdo_appStoreUrl\\]", urlEncode(adRequest.getAppStoreUrl()));
                urlParams.put("\\[vdo_Category\\]", urlEncode(adRequest.getCategory()));
                urlParams.put("\\[vdo_publisherdomain\\]", urlEncode(adRequest.getPublisherDomain()));
                urlParams.put("\\[vdo_ua\\]", urlEncode(adRequest.getUserAgent()));
                urlParams.put("\\[vdo_pos\\]", "0");
            }

            urlParams.put("\\[vdo_dif\\]", "dpid");
            urlParams.put("\\[vdo_type\\]", "app");
            urlParams.put("\\[vdo_linearity\\]", "2");
            urlParams.put("\\[vdo_deviceos\\]", "android");
            // The cache-buster is Unix time in whole seconds; for example, 123456789 ms becomes
            // "123456".
            urlParams.put("\\[vdo_cb\\]", Long.toString(System.currentTimeMillis() / 1000));
        } catch (Exception e) {
            ElmeliaLogger.info("LVDOUrlBuilder", e);
        }

        try {
            urlParams.put("\\[vdo_devicemodel\\]", URLEncoder.encode(getDeviceModel(), "UTF-8"));
            urlParams.put("\\[vdo_deviceosv\\]", URLEncoder.encode(getOsVersion(), "UTF-8"));
        } catch (UnsupportedEncodingException er) {
            ElmeliaLogger.info("LVDOUrlBuilder", er);
        }

        return urlParams;
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String replaceVariables(String url, Map<String, String> params) {
        String updatedUrl = url;
        for (String key : params.keySet()) {
            ElmeliaLogger.d("LVDOUrlBuilder", "Replacing Variables " + key + " to " + params.get(key));
            // replaceAll treats '$' and '\' in a value as special; URL-encoding turns them into
            // %24 and %5C, which keeps the encoded values literal. HashMap iteration order does
            // not matter here, because no key matches another's placeholder.
            updatedUrl = updatedUrl.replaceAll(key, params.get(key));
        }
        ElmeliaLogger.d("Elmelia Replacing", url + " converted to " + updatedUrl);
        return updatedUrl;
    }

    private static Map<String, String> addDeviceIds(Context context, Map<String, String> params) {
        // A non-empty advertising id replaces the Android id and sets dnt=1.
        if (!TextUtils.isEmpty(LVDOConstants.advertisingId)) {
            params.put("\\[vdo_di\\]", LVDOConstants.advertisingId);
            params.put("\\[vdo_dnt\\]", "1");
        } else {
            params.put("\\[vdo_di\\]", LVDOAdUtil.getAndroidId(context));
            params.put("\\[vdo_dnt\\]", "0");
        }
        return params;
    }

    private static String getAdFormat(LVDOAdSize adSize) {
        // A null size keeps the default "preinter", the same as INTERSTITIAL and REWARDED; every
        // other size gives "preappvideo".
        String adFormat = "preinter"; // default value

        if (adSize != null) {
            if (adSize == LVDOAdSize.INTERSTITIAL || adSize == LVDOAdSize.REWARDED) {
                adFormat = "preinter";
            } else {
                adFormat = "preappvideo";
            }
        }

        return adFormat;
    }
    /**
     * Encode request url
     * @param input url
     * @return Modify url
     */
    private static String urlEncode(String input) {
        // A null field becomes an empty parameter value rather than the text "null".
        if (input == null) {
            return "";
        }
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ElmeliaLogger.info("LVDOUrlBuilder", e);
        }
        return "";
    }
}
