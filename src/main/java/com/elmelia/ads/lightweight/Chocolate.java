/*
 * Static entry point that keeps one application context and hands settings to helper classes. GDPR
 * state goes to GdprUtil, in-app purchase totals and the user id go to UserSettingsStore, and
 * initialization goes to the InitManager singleton. The GDPR methods catch any exception, log it,
 * and return false or null, while the purchase and user id methods pass exceptions through.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.content.Context;

import com.elmelia.ads.mediation.InitCallback;

public final class Chocolate {
    /**
     * Set by the first call to setAppContext that supplies a usable application context; later
     * calls never replace it.
     */
    private static Context appContext;

    private Chocolate() {
    }

    static void setAppContext(Context context) {
        // The application context is stored rather than the caller's context, so an Activity
        // passed here is not kept alive by this static field.
        if (appContext == null && context != null && context.getApplicationContext() != null) {
            Chocolate.appContext = context.getApplicationContext();
        }
        // The logging flag is reloaded on every call, even when a context was already stored.
        ElmeliaLogger.loadEnabledFlag(context);
    }

    /**
     * Returns null until setAppContext has received a context whose getApplicationContext is
     * non-null.
     */
    static Context getAppContext() {
        return appContext;
    }

    /**
     * Indicate whether or not the user is subject to GDPR privacy requirements
     */
    public static void setGDPR(Context context, boolean subjectToGDPR, String gdprConsent) {
        try {
            GdprUtil.setGdpr(context, subjectToGDPR, gdprConsent);
        } catch (Exception ex) {
            ElmeliaLogger.e("Chocolate", "setGDPR() failed", ex);
        }
    }

    /**
     * This function is used to know is User subject to GDPR or not.
     */
    public static boolean isSubjectToGDPR(Context context) {
        try {
            return GdprUtil.isGdpr(context);
        } catch (Exception ex) {
            ElmeliaLogger.e("Chocolate", "isSubjectToGDPR failed", ex);
            return false;
        }
    }

    /**
     * This function is used to know is GDPR consent available or not.
     */
    public static boolean isGDPRConsentAvailable(Context context) {
        try {
            // Any non-null consent string counts as available, including an empty one.
            return GdprUtil.getConsentString(context) != null;
        } catch (Exception ex) {
            ElmeliaLogger.e("Chocolate", "isGDPRConsentAvailable failed", ex);
            return false;
        }
    }

    /**
     * This function returns the stored GDPR consent string, or null if there is none.
     */
    public static String getGDPRConsentString(Context context) {
        try {
            return GdprUtil.getConsentString(context);
        } catch (Exception ex) {
            ElmeliaLogger.e("Chocolate", "isGDPRConsentAvailable failed", ex);
            return null;
        }
    }

    public static void setTotalInAppPurchases(Context context, int totalIAP) {
        UserSettingsStore.saveTotalInAppPurchases(context, totalIAP);
    }

    public static int getTotalInAppPurchases(Context context) {
        return UserSettingsStore.loadTotalInAppPurchases(context);
    }

    public static void setUserId(Context context, String userId) {
        UserSettingsStore.saveUserId(context, userId);
    }

    public static String getUserId(Context context) {
        return UserSettingsStore.loadUserId(context);
    }

    /**
     * Both init and isInitialized go to the same InitManager instance, so state set by init is
     * what isInitialized reports.
     */
    public static void init(Activity activity, String apiKey, InitCallback callback) {
        InitManager.getInstance().init(activity, apiKey, callback);
    }


    public static boolean isInitialized(Context context) {
        return InitManager.getInstance().isInitialized(context);
    }

}
