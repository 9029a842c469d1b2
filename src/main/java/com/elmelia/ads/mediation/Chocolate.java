package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elmelia.ads.lightweight.GdprUtil;

import org.json.JSONObject;

/**
 * Static public entry point to the SDK. It cannot be instantiated.
 */
public final class Chocolate {

    private static Context applicationContext = null;

    private Chocolate() {
    }

    /**
     * Only the first non-null application context is kept, and later calls never replace it. The
     * logger is enabled on every call, even when nothing is stored.
     */
    static void captureContext(@NonNull Context context) {
        if ((applicationContext == null) && (context != null) && context.getApplicationContext() != null) {
            applicationContext = context.getApplicationContext();
        }
        ElmeliaLogger.enable(context);
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    static Resources getResources() {
        // Null until captureContext has stored a context.
        return (applicationContext == null) ? null : applicationContext.getResources();
    }

    private static final String TAG = "Chocolate";

    /**
     * Sets the user's GDPR subject status and consent string.
     * @param context Current context
     * @param isSubjectToGDPR {@code true} if subject to GDPR, else {@code} false
     * @param consentString The current GDPR consent String
     */
    public static void setGDPR(@NonNull Context context, boolean isSubjectToGDPR, String consentString) {
        // Any exception is logged and swallowed, so the caller gets no signal that the setting
        // failed.
        try {
            GdprUtil.setGdpr(context,isSubjectToGDPR, consentString);
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "setGDPR() failed", e);
        }
    }


    /**
     * Returns whether the user is subject to GDPR.
     * @param context Current context
     * @return {@code true} if subject to GDPR, else {@code} false
     */
    public static boolean isSubjectToGDPR(@NonNull Context context) {
        try {
            return GdprUtil.isGdpr(context);
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "isSubjectToGDPR failed", e);
        }
        // A failed lookup reads as "not subject", which callers cannot tell apart from a real
        // false.
        return false;
    }

    /**
     * Returns if GDPR consent is available or not
     * @param context Current context
     * @return {@code true} if GDPR Consent available, else {@code} false
     */
    public static boolean isGDPRConsentAvailable(@NonNull Context context) {
        try {
            // Any non-null consent string counts as available. A lookup that throws counts as
            // unavailable.
            return GdprUtil.getConsentString(context) != null;
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "isGDPRConsentAvailable failed", e);
        }
        return false;
    }

    /**
     * Returns the GDPR consent string if available
     * @param context Current context
     * @return GDPR consent if available, else {@code} null
     */
    public static String getGDPRConsentString(@NonNull Context context) {
        try {
            return GdprUtil.getConsentString(context);
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "isGDPRConsentAvailable failed", e);
        }
        return null;
    }

    /**
     * Optional method to set the total in-app purchases made by the user
     * @param context Current context
     * @param totalInAppPurchases Total amount spent on in-app purchases
     */
    public static void setTotalInAppPurchases(@NonNull Context context, float totalInAppPurchases) {
        SegmentPreferences.setTotalInAppPurchases(context, totalInAppPurchases);
    }

    /**
     * Optional method to retrieve the total in-app purchases set using {@link Chocolate#setTotalInAppPurchases}
     * @param context Current context
     * @return Total in-app purchases set
     */
    public static float getTotalInAppPurchases(@NonNull Context context) {
        return SegmentPreferences.getTotalInAppPurchases(context);
    }

    /**
     * Optional method to set a custom user-id for tracking user
     * @param context Current context
     * @param userId Custom user-id
     */
    public static void setUserId(@NonNull Context context, String userId) {
        SegmentPreferences.setUserId(context, userId);
    }

    /**
     * Optional method to retrieve the custom user-id
     *
     * @param context Current Context
     * @return Custom user-id
     */
    public static String getUserId(@NonNull Context context) {
        return SegmentPreferences.getUserId(context);
    }

    /**
     * @param activity  Host Activity
     * @param apiKey    Your Unique Key from Chocolate Dashboard
     * @param initCallback Callback with onSuccess on initialization
     * @deprecated Use {@link #init(Activity, String, LVDOAdRequest, InitCallback)} instead
     */
    @Deprecated
    public static void init(
            @NonNull Activity activity, @NonNull String apiKey,
            @NonNull InitCallback initCallback) {
        // Same as the four-argument init with a null ad request.
        init(activity, apiKey, null,initCallback);
    }

    /**
     * Initialize SDK
     *
     * @param activity  Host Activity
     * @param apiKey    Your Unique Key from Chocolate Dashboard
     * @param adRequest User Specifications
     * @param initCallback Callback with onSuccess on initialization
     */
    public static void init(
            @NonNull Activity activity, @NonNull String apiKey, @Nullable LVDOAdRequest adRequest,
            @NonNull InitCallback initCallback) {
        // While initialization is running or already done, the call is only logged. Its callback
        // is never invoked.
        if (!ChocolateInitializer.getInstance().isInitialized()
                && !ChocolateInitializer.getInstance().isInitializing()) {
            ChocolateInitializer.getInstance().init(activity, apiKey, adRequest, initCallback);
        } else {
            ElmeliaLogger.w(TAG, "init: already initialized or initializing");
        }
    }


    /**
     * Return if SDK is initialized or not.
     *
     * @param context Current Context
     * @deprecated Use {@link #isInitialized()} instead
     */
    @Deprecated
    public static boolean isInitialized(@NonNull Context context) {
        // The context is ignored. The result matches isInitialized().
        return ChocolateInitializer.getInstance().isInitialized();
    }


    /**
     * Return if SDK is initialized or not.
     */
    public static boolean isInitialized() {
        return ChocolateInitializer.getInstance().isInitialized();
    }

    /**
     * Optional method to set custom properties for segmentation
     *
     * @param context    Current Context
     * @param property   Name of Custom Property
     * @param value      Value of Custom Property
     */
    public static void setCustomSegmentProperty(@NonNull Context context, String property, String value) {
        ChocolateInitializer.setCustomSegmentProperty(context, property, value);
    }

    /**
     * Optionally remove a custom property set for segmentation
     *
     * @param context    Current Context
     * @param property   Name of Custom Property
     */
    public static void deleteCustomSegmentProperty(@NonNull Context context, String property) {
        ChocolateInitializer.deleteCustomSegmentProperty(context, property);
    }

    /**
     * Optionally remove all custom properties set for segmentation
     *
     * @param context    Current Context
     */
    public static void deleteAllCustomSegmentProperties(@NonNull Context context) {
        ChocolateInitializer.deleteAllCustomSegmentProperties(context);
    }

    /**
     * Optional method to retrieve the set custom segmentation property
     *
     * @param property Name of Custom Property
     * @return Value of the property
     */
    public static String getCustomSegmentProperty(@NonNull Context context, String property) {
        return ChocolateInitializer.getCustomSegmentProperty(context, property);
    }

    /**
     * Optional method to retrieve all set custom segmentation properties
     *
     * @return JSONObject
     */
    public static JSONObject getAllCustomSegmentProperties(@NonNull Context context) {
        return ChocolateInitializer.getAllCustomSegmentProperties(context);
    }

    /**
     * Enables Test Ads
     */
    public static void enableChocolateTestAds(boolean enabled) {
        // The test-ad switch lives in ChocolateInitializer.testAdsEnabled, and isTestModeEnabled reads
        // the same field.
        ChocolateInitializer.testAdsEnabled = enabled;
    }

    /**
     * Returns true if test mode is enabled
     *
     * @return {@code true} if test ads are enabled
     */
    public static boolean isTestModeEnabled() {
        return ChocolateInitializer.testAdsEnabled;
    }

}
