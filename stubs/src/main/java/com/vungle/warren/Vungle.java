// Stand-in for the Vungle SDK (outside code, not served here): only what the Vungle adapter calls.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Init starts the SDK afresh (no ad cached) and succeeds on the main looper; loads answer there with a fill, unless
 * a test sets {@link #failLoads}. A play starts at once and ends after one second on screen (main looper time), watched to the end;
 * {@link #clickShowing()} is the user's tap on the call to action while it plays.
 */
public class Vungle {
    public static boolean failLoads;

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    private static final Set<String> sPlacements = new HashSet<String>();
    private static final Set<String> sCached = new HashSet<String>();
    private static boolean sInitialized;
    private static boolean sCtaClicked;

    /**
     * The appId and context are ignored here, and each init empties the cache, so ads loaded
     * before it can no longer play.
     */
    public static void init(Collection<String> placements, String appId, Context context, final InitCallback callback) {
        sPlacements.clear();
        sCached.clear();
        sPlacements.addAll(placements);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Collection<String> getValidPlacements() {
        return new ArrayList<String>(sPlacements);
    }

    /**
     * Does nothing here; Vungle's call records the user's consent.
     */
    public static void updateConsentStatus(Consent consent) {}

    public static boolean canPlayAd(String placementId) {
        return sCached.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final boolean fail = failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail || !sPlacements.contains(placementId)) {
                    callback.onError(placementId, new RuntimeException("No fill for " + placementId));
                } else {
                    sCached.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (!sCached.remove(placementId)) {
            callback.onError(placementId, new IllegalStateException("No ad cached for " + placementId));
            return;
        }
        sCtaClicked = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAdEnd(placementId, true, sCtaClicked);
                sCtaClicked = false;
            }
        }, 1000);
    }

    public static void clickShowing() {
        sCtaClicked = true;
    }
}
