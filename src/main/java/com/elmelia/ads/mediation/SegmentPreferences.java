/*
 * Stores two values in the app's default shared preferences: a float total of in-app purchases and
 * a string user id, each under its own fixed key. Every accessor catches exceptions and logs them
 * instead of throwing.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.preference.PreferenceManager;

class SegmentPreferences {

    public static void setTotalInAppPurchases(Context context, float total) {
        try {
            // apply() writes to disk asynchronously, so the setter returns before the value is
            // persisted, although later reads in the process already see it.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putFloat("com.elmelia.ads.lw.total-inapp-purchases", total)
                .apply();
        } catch(Exception ex) {
            ElmeliaLogger.e("SegmentsAB", "setTotalInAppPurchases() failed", ex);
        }
    }

    public static float getTotalInAppPurchases(Context context) {
        // Returns 0 both when nothing was stored and when the read fails.
        float out = 0;

        try {
            out = PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat("com.elmelia.ads.lw.total-inapp-purchases", 0.0f);
        } catch(Exception ex) {
            ElmeliaLogger.e("SegmentsAB", "getTotalInAppPurchases() failed", ex);
        }

        return out;
    }

    public static void setUserId(Context context, String userId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("com.elmelia.ads.lw.chocolate_userid", userId)
                    .apply();
        } catch(Exception ex) {
            ElmeliaLogger.e("SegmentsAB", "setUserId() failed", ex);
        }
    }

    public static String getUserId(Context context) {
        // Stays null when no id was stored or when the read fails.
        String userId = null;

        try {
            userId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("com.elmelia.ads.lw.chocolate_userid", null);
        } catch(Exception ex) {
            ElmeliaLogger.e("SegmentsAB", "getTotalInAppPurchases() failed", ex);
        }

        return userId;
    }
}
