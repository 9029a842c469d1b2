/*
 * Gates all SDK logging behind one static flag that stays unset, and so silent, until an enable
 * method sets it. enable(Context) reads the flag from a boolean resource only while it is unset,
 * while enable(boolean) overrides it at any time. Most methods wrap the matching android.util.Log
 * level and prefix the tag with TAG.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.util.Log;

public final class ElmeliaLogger {
    public static final String TAG = "ChocSDK:";
    /**
     * Null means not yet decided, and isEnabled() treats null as off.
     */
    private static Boolean isEnabled;

    private ElmeliaLogger() {
    }

    static void enable(Context context) {
        // The first resolved value is kept, so this call cannot override an earlier
        // enable(boolean). A failed or skipped read leaves the flag null, so the next call tries
        // again.
        if (isEnabled != null) return;

        try {
            if(context != null && context.getResources() != null) {
                isEnabled = context.getResources().getBoolean(R.bool.enable_elmelia_logs);
            }
        } catch(Exception ex) {
            ElmeliaLogger.e(ElmeliaLogger.TAG, "Could not enable logger: " + ex);
        }
    }

    public static void enable(boolean flag) {
        isEnabled = flag;
    }

    public static void d(String tag, String msg, Throwable t) {
        if (isEnabled()) Log.d(ElmeliaLogger.TAG + tag, msg, t);
    }

    public static void d(String tag, String msg) {
        if (isEnabled()) Log.d(ElmeliaLogger.TAG + tag, msg);
    }

    public static void v(String tag, String msg, Throwable t) {
        if (isEnabled()) Log.v(ElmeliaLogger.TAG + tag, msg, t);
    }

    public static void v(String tag, String msg) {
        if (isEnabled()) Log.v(ElmeliaLogger.TAG + tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        if (isEnabled()) Log.i(ElmeliaLogger.TAG + tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (isEnabled()) Log.i(ElmeliaLogger.TAG + tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (isEnabled()) Log.w(ElmeliaLogger.TAG + tag, msg, t);
    }

    public static void w(String tag, String msg) {
        if (isEnabled()) Log.w(ElmeliaLogger.TAG + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isEnabled()) Log.e(ElmeliaLogger.TAG + tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (isEnabled()) Log.e(ElmeliaLogger.TAG + tag, msg);
    }

    public static void info(String tag, Throwable t) {
        // Logs at error level with the tag as given, without the TAG prefix, and with an empty
        // message.
        if (isEnabled()) Log.e(tag, "", t);
    }

    // logs a long message in pieces of chunkSize characters
    static void d(String tag, String blob, int chunkSize) {
        if(!isEnabled()) return;

        // blob must be non-null, and the tag is used without the TAG prefix. With length 10 and
        // chunkSize 4, pieces 0-4 and 4-8 are logged, then the last 2 characters are logged whole.
        // An empty blob logs nothing.
        int len = blob.length();
        int offset = 0;

        while(len > 0) {
            if(chunkSize > len) {
                Log.d(tag, blob.substring(offset));
                return;
            }

            int chunkStart = offset;
            offset += chunkSize;
            len -= chunkSize;
            Log.d(tag, blob.substring(chunkStart, offset));
        }
    }


    private static boolean isEnabled() {
        return isEnabled != null && isEnabled;
    }
}
