// Stand-in for the YouAppi SDK (outside code, not served here): only what the YouAppi adapter calls.
package com.youappi.sdk;

import android.content.Context;

import com.youappi.sdk.ads.YAInterstitialVideoAd;
import com.youappi.sdk.ads.YARewardedVideoAd;

/**
 * Loads answer on the main looper with a fill, unless a test sets {@link #failLoads}: then NO_FILL.
 */
public class YouAPPi {
    public static boolean failLoads;

    private static final YouAPPi sInstance = new YouAPPi();

    /**
     * Does nothing here; the access token and age flag are ignored.
     */
    public static void init(Context context, String accessToken, boolean ageRestricted) {}

    public static YouAPPi getInstance() {
        return sInstance;
    }

    public YAInterstitialVideoAd interstitialVideoAd(String adUnitId) {
        return new YAInterstitialVideoAd(adUnitId);
    }

    public YARewardedVideoAd rewardedVideoAd(String adUnitId) {
        return new YARewardedVideoAd(adUnitId);
    }
}
