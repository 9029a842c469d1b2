// Stand-in for the Chartboost SDK (outside code, not served here): only what the Chartboost adapter calls.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

/**
 * Caching answers the delegate with a fill on the main looper; while a test sets {@link #failLoads}, caching
 * answers NO_AD_FOUND. A show reports displayed at once, then after one second on screen (main looper
 * time) the reward (rewarded video) and the dismiss; {@link #clickShowing()} is the user's click on the interstitial
 * on screen.
 */
public class Chartboost {
    public static boolean failLoads;

    private static ChartboostDelegate sDelegate;
    private static String sShowingInterstitial;

    /**
     * Ignores the app id and signature and starts nothing, so caching works without it; in
     * Chartboost this call starts the SDK session that other calls depend on.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {}
    public static void restrictDataCollection(Context context, boolean restrict) {}

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * The activity lifecycle calls do nothing here; in Chartboost they let the SDK follow the host
     * activity.
     */
    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}

    public static void cacheInterstitial(final String location) {
        cache(location, false);
    }

    public static void cacheRewardedVideo(final String location) {
        cache(location, true);
    }

    private static void cache(final String location, final boolean rewarded) {
        final boolean fail = failLoads;
        final ChartboostDelegate delegate = sDelegate;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                if (fail && rewarded) {
                    delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else if (fail) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else if (rewarded) {
                    delegate.didCacheRewardedVideo(location);
                } else {
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        show(location, false);
    }

    public static void showRewardedVideo(final String location) {
        show(location, true);
    }

    private static void show(final String location, final boolean rewarded) {
        final ChartboostDelegate delegate = sDelegate;
        if (delegate == null) {
            return;
        }
        if (!rewarded) {
            sShowingInterstitial = location;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rewarded) {
                    delegate.didDisplayRewardedVideo(location);
                } else {
                    delegate.didDisplayInterstitial(location);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rewarded) {
                    // The reward is always 1 here; Chartboost passes the reward amount configured
                    // for the app.
                    delegate.didCompleteRewardedVideo(location, 1);
                    delegate.didCloseRewardedVideo(location);
                    delegate.didDismissRewardedVideo(location);
                } else {
                    sShowingInterstitial = null;
                    delegate.didDismissInterstitial(location);
                }
            }
        }, 1000);
    }

    public static void clickShowing() {
        if (sShowingInterstitial != null && sDelegate != null) {
            sDelegate.didClickInterstitial(sShowingInterstitial);
        }
    }
}
