// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAdService;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads load with a fill, answered on the main looper. While a test sets {@link #failLoads}, loads
 * answer with no fill (code 204) instead.
 */
public class AppLovinSdk {
    public static boolean failLoads;

    private static final Map<String, AppLovinSdk> sInstances = new HashMap<String, AppLovinSdk>();
    private final AppLovinAdService mAdService = new AppLovinAdService();
    private final AppLovinNativeAdService mNativeAdService = new AppLovinNativeAdService();
    private final AppLovinPostbackService mPostbackService = new AppLovinPostbackService();
    private final AppLovinLogger mLogger = new AppLovinLogger();

    /**
     * Does nothing here; AppLovin's initializeSdk starts the SDK's setup.
     */
    public static void initializeSdk(Context context) {}

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = sInstances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            sInstances.put(sdkKey, sdk);
        }
        return sdk;
    }


    public AppLovinAdService getAdService() {
        return mAdService;
    }

    public AppLovinNativeAdService getNativeAdService() {
        return mNativeAdService;
    }

    public AppLovinPostbackService getPostbackService() {
        return mPostbackService;
    }

    public AppLovinLogger getLogger() {
        return mLogger;
    }
}
