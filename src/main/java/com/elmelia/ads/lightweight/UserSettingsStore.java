/*
 * Reads and writes two values in the app's default SharedPreferences. Each method catches its own
 * exceptions, logs them, and then does nothing or returns 0 or null.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * User values kept in the default SharedPreferences, under the same keys as the mediation SDK
 * (which stores the purchase total as a float).
 */
class UserSettingsStore {

    static void saveTotalInAppPurchases(Context context, int total) {
        try {
            // The int is widened to a float, which holds integers exactly only up to 16,777,216;
            // 16,777,217 is stored as 16,777,216. apply writes the value to disk asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putFloat("com.elmelia.ads.lw.total-inapp-purchases", total).apply();
        } catch (Exception ex) {
            ElmeliaLogger.e("UserSettingsStore", "saveTotalInAppPurchases() failed", ex);
        }
    }

    static int loadTotalInAppPurchases(Context context) {
        try {
            // The cast truncates toward zero, so a stored 12.9 reads back as 12, and a missing key
            // gives 0. A value stored under this key with a non-float type makes getFloat throw
            // ClassCastException, which is caught here, so the method returns 0.
            return (int) PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat("com.elmelia.ads.lw.total-inapp-purchases", 0.0f);
        } catch (Exception ex) {
            ElmeliaLogger.e("UserSettingsStore", "loadTotalInAppPurchases() failed", ex);
        }
        return 0;
    }

    static void saveUserId(Context context, String userId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("com.elmelia.ads.lw.chocolate_userid", userId).apply();
        } catch (Exception ex) {
            ElmeliaLogger.e("UserSettingsStore", "saveUserId() failed", ex);
        }
    }

    static String loadUserId(Context context) {
        try {
            // A missing key returns null.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("com.elmelia.ads.lw.chocolate_userid", null);
        } catch (Exception ex) {
            ElmeliaLogger.e("UserSettingsStore", "loadUserId() failed", ex);
        }
        return null;
    }
}
