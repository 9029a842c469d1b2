package com.elmelia.ads.lw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Static helpers of the lw SDK: logging, SDK start, target params, the listener dispatchers,
 * trackers and device identifiers.
 */
class LVDOAdUtil {

    private static String LOG_TAG = LVDOAdUtil.class.getSimpleName();

    /** Epoch seconds of the first initializeSDK in this process; sent as [vdo_st]. */
    private static long sStartTimeSec;

    static void log(String tag, String message) {
        Log.d(tag, "" + message);
    }

    /**
     * Stores the API key and records the session start time on the first call.
     */
    static void initializeSDK(String adUnitId, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LVDOConstants.PREF_KEY_API_KEY, adUnitId).apply();
        if (sStartTimeSec == 0) {
            sStartTimeSec = System.currentTimeMillis() / 1000;
        }
    }

    static long getStartTimeSec(Context context) {
        return sStartTimeSec == 0 ? System.currentTimeMillis() / 1000 : sStartTimeSec;
    }

    /**
     * The request's targeting as JSON text; "{}" for no request, never null.
     */
    static String getFinalTargetParams(LVDOAdRequest adRequest, Activity activity) {
        return adRequest == null ? "{}" : adRequest.getTargetParams().toString();
    }

    static void presentListener() {
        LVDOAdView.present();
    }

    static void clickListener() {
        LVDOAdView.click();
    }

    static void dismissListener() {
        LVDOAdView.close();
    }

    static void leaveAppListener(boolean isFromBanner) {
        if (isFromBanner) {
            LVDOAdView.leaveApp();
        } else {
            LVDOInterstitialAd.leaveApp();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; "" for a null stream or a read error.
     */
    static String getStringFromIs(InputStream is) {
        if (is == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            log(LOG_TAG, "error reading stream: " + e.getMessage());
            return "";
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
    }

    /** True when the markup loads the MRAID bridge script. */
    static boolean isMraidTag(String html) {
        return html != null && html.toLowerCase().contains("mraid.js");
    }

    /**
     * Sends the resolver's tracker for this ad type. Posted to the main thread, since callers run
     * on worker threads and AsyncTask must start on the main thread.
     */
    static void updateTracker(final LVDOAd ad, final LVDOConstants.TrackerType type, final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String adType = (ad instanceof LVDOInterstitialAd ? LVDOConstants.AdType.INTERSTITIAL
                        : LVDOConstants.AdType.BANNER).toString();
                String url = LVDOUrlBuilder.getTrackerURL(adType, type, context);
                if (url != null) {
                    new LVDOTrackerTask().execute(url);
                }
            }
        });
    }

    /** ANDROID_ID, or "" when there is none. */
    @SuppressLint("HardwareIds")
    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    static String getMacId(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    static String getIMEICode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    static String sha1(String text) {
        return digest("SHA-1", text);
    }

    static String md5(String text) {
        return digest("MD5", text);
    }

    /** Lower-case hex digest of the UTF-8 text; "" for null or empty text. */
    private static String digest(String algorithm, String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
