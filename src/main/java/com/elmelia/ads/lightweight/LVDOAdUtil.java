package com.elmelia.ads.lightweight;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;

/**
 * Static helpers of the lightweight SDK: threads, device values, stored api key and the auction and
 * event trackers (sent through NetworkManager.addTracker).
 */
final class LVDOAdUtil {

    private static final String TAG = "LVDOAdUtil";

    private LVDOAdUtil() {
    }

    static void log(String tag, String message) {
        if (message != null)
            ElmeliaLogger.d(tag, message);
    }

    /**
     * Runs at once on the main thread, else posts to it. An Exception is logged, not thrown.
     */
    static void runOnUiThread(Runnable runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            wrap(runnable).run();
        } else {
            new Handler(Looper.getMainLooper()).post(wrap(runnable));
        }
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(wrap(runnable), delayMillis);
    }

    /**
     * Always starts a new thread, whatever the calling thread: callers wait on it or keep it.
     */
    static Thread runInBackground(Runnable runnable, int priority) {
        Thread thread = new Thread(wrap(runnable));
        thread.setPriority(priority);
        thread.start();
        return thread;
    }

    static Thread runInBackground(Runnable runnable) {
        return runInBackground(runnable, Thread.NORM_PRIORITY);
    }

    private static Runnable wrap(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "runnable failed:", e);
                }
            }
        };
    }

    /**
     * True when 5 % or less of the heap limit is left unreserved.
     */
    static boolean isLowMemory() {
        float used = (float) Runtime.getRuntime().totalMemory() / (float) Runtime.getRuntime().maxMemory();
        return (1.0f - used) * 100.0f <= 5.0f;
    }

    /**
     * The visible share of the view as a whole percent, 0 when no part is visible.
     */
    static int getViewDisplayPercentage(View view, View viewParent) {
        Rect viewRect = new Rect();
        if (viewParent != null)
            viewParent.getHitRect(viewRect);
        if (view.getLocalVisibleRect(viewRect)) {
            double visibleArea = viewRect.height() * viewRect.width();
            double totalViewArea = view.getHeight() * view.getWidth();
            return (int) (visibleArea / totalViewArea * 100);
        }
        return 0;
    }

    static void saveLastApiKey(Context context, String apiKey) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.elmelia.ads.lw.API_KEY", apiKey).apply();
    }

    static String getLastApiKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("com.elmelia.ads.lw.API_KEY", null);
    }

    static boolean isTablet(Context context) {
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * "" when the device has none, so the URL macro is still filled.
     */
    static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * Play Services' advertising id, looked up by reflection; call off the main thread. Throws
     * when Play Services is absent.
     */
    static String getAdvertisingId(Context context) throws Exception {
        Class<?> adClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Method adMethod = adClient.getMethod("getAdvertisingIdInfo", Context.class);
        Object adInfo = adMethod.invoke(null, context);
        return (String) adInfo.getClass().getMethod("getId").invoke(adInfo);
    }

    /**
     * The request's targeting entries plus geoType: 1 with a location, 3 with only a geo, else 2.
     */
    static String buildTargetingParams(LVDOAdRequest adRequest, Context context) {
        if (adRequest == null)
            return "";
        String geoType = adRequest.getLocation() != null ? "1" : adRequest.getGeo() != null ? "3" : "2";
        return adRequest.getTargetParamsInString() + "geoType=" + geoType;
    }

    static String sha256Hex(String string) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(string.getBytes("UTF-8"))) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "sha256Hex failed: " + e);
            return "";
        }
        return hex.toString();
    }

    /**
     * Calls clear() on each mediator on the UI thread; one failure does not stop the rest.
     */
    static void clearMediatorResources(final List<Mediator> mediators) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; mediators != null && i < mediators.size(); i++) {
                    try {
                        mediators.get(i).clear();
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "clearMediatorResources() failed", e);
                    }
                }
            }
        });
    }

    static LVDOConstants.ResultCode toAdStatus(LVDOConstants.LVDOErrorCode errorCode) {
        switch (errorCode) {
            case NETWORK_ERROR:
            case INTERNAL_ERROR:
            case NO_FILL:
                return LVDOConstants.ResultCode.RESPONSE_EMPTY;
            case INVALID_REQUEST:
                return LVDOConstants.ResultCode.MALFORMED_RESPONSE;
            default:
                return LVDOConstants.ResultCode.NON_SECURE;
        }
    }

    /**
     * Sets the mediator's status and fills the impression template with it. The template is put
     * back afterwards, so each event starts from the server's template. Null without a template.
     */
    static String newTrackingEvent(Mediator mediator, LVDOConstants.ResultCode status) {
        String template = mediator.getImpressionUrl();
        mediator.setStatus(status);
        if (template == null)
            return null;
        String url = mediator.buildImpressionUrl();
        mediator.setImpressionUrl(template);
        return url;
    }

    static void fireTrackingEvent(String impressionUrl) {
        if (impressionUrl != null)
            NetworkManager.addTracker(impressionUrl);
    }

    /**
     * End of an auction: an ad still only available lost, and a mediator that never answered
     * counts as an empty response if the auction ended before 35 s (prefetch) or 6 s; both are
     * reported and their in-progress flags cleared.
     */
    static void trackMediatorStatus(List<Mediator> mediators, boolean prefetch, String adType) {
        for (int i = 0; mediators != null && i < mediators.size(); i++) {
            Mediator mediator = mediators.get(i);
            LVDOConstants.ResultCode status = mediator.getStatus();
            if (status == LVDOConstants.ResultCode.AD_AVAILABLE) {
                status = LVDOConstants.ResultCode.LOST;
            } else if (status == LVDOConstants.ResultCode.TIMEOUT) {
                if (mediator.getResponseTime() < (prefetch ? 35000L : 6000L))
                    status = LVDOConstants.ResultCode.RESPONSE_EMPTY;
            } else {
                continue;
            }
            MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
            fireTrackingEvent(newTrackingEvent(mediator, status));
        }
    }

    /**
     * Sends the event tracker ("vi", "cl", ...) of the mediator, if the config gave one.
     */
    static void fireImpressionOrClickTrack(Mediator mediator, String measure) {
        try {
            NetworkManager.addTracker(mediator.buildTrackerUrl(measure));
        } catch (Exception e) {
            ElmeliaLogger.d("trklogs", "fireImpressionOrClickTrack() failed. measure: " + measure + " " + e);
        }
    }

    static String readStreamToString(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    static boolean isMraidAd(String html) {
        return LVDOConstants.ALWAYS_MRAID_AD || (html != null && html.contains("mraid.js"));
    }
}
