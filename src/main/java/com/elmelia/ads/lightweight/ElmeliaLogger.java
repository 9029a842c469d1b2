/*
 * Static wrapper over android.util.Log that drops all output unless a tri-state flag is true. The
 * level methods put TAG in front of the caller's tag, while info and logChunked pass the tag
 * through as given. The flag starts null and can be set from a boolean resource by loadEnabledFlag
 * or at any time by enable. Until one of these succeeds, nothing is logged.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.util.Log;

public class ElmeliaLogger {

    public static final String TAG = "ElmeliaSDK:";

    /**
     * Null means not yet loaded, and loadEnabledFlag only fills it while it is null. An earlier
     * enable call therefore wins over the resource value.
     */
    private static Boolean enabledFlag; // null by default

    private ElmeliaLogger() {
    }

    static void loadEnabledFlag(Context ctx) {
        if(enabledFlag != null)
            return;
        try {
            // A missing context or resources leaves the flag null, so a later call can still load
            // it.
            if(ctx == null || ctx.getResources() == null)
                return;

            enabledFlag = ctx.getResources().getBoolean(R.bool.enable_elmelia_logs);
        } catch(Exception ex) {
            // This call is itself gated on the flag, which is still null here, so the failure
            // message is never printed.
            ElmeliaLogger.e(TAG, "Could not enable logger: " + ex);
        }
    }
    public static void enable(boolean flag) {
        enabledFlag = flag;
    }
    
    public static void d(String tag, String msg) {
        if(enabledFlag != null && enabledFlag)
            Log.d(TAG + tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if(enabledFlag != null && enabledFlag)
            Log.d(TAG + tag, msg, t);
    }

    public static void v(String tag, String msg) {
        if(enabledFlag != null && enabledFlag)
            Log.v(TAG + tag, msg);
    }
    
    public static void v(String tag, String msg, Throwable t) {
        if(enabledFlag != null && enabledFlag)
            Log.v(TAG + tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if(enabledFlag != null && enabledFlag)
            Log.i(TAG + tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        if(enabledFlag != null && enabledFlag)
            Log.i(TAG + tag, msg, t);
    }


    public static void w(String tag, String msg) {
        if(enabledFlag != null && enabledFlag)
            Log.w(TAG + tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if(enabledFlag != null && enabledFlag)
            Log.w(TAG + tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if(enabledFlag != null && enabledFlag)
            Log.e(TAG + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if(enabledFlag != null && enabledFlag)
            Log.e(TAG + tag, msg, t);
    }

    /**
     * Unlike the other methods, this one logs at error level with an unprefixed tag and an empty
     * message.
     */
    public static void info(String tag, Throwable t) {
        if(enabledFlag != null && enabledFlag)
            Log.e(tag, "", t);
    }
    
    /**
     * Chunk and log the given long message to console.
     * @param chunkSize The size of message to be logged at a time.
     */
    static void logChunked(String tag, String msg, int chunkSize) {
        if(enabledFlag != null && enabledFlag) {
            int msgLength = msg.length();
            int startIndex = 0;

            // Worked example: length 2500 with chunkSize 1024 logs [0,1024), then [1024,2048),
            // then the last 452 characters through the single-argument substring. A length of
            // exactly 2048 logs two full chunks and exits when msgLength reaches 0. An empty
            // message logs nothing.
            while(msgLength > 0 ) {
                if(chunkSize > msgLength) {
                    Log.d(tag, msg.substring(startIndex));
                    break;
                }
                Log.d(tag, msg.substring(startIndex, startIndex + chunkSize));
                startIndex += chunkSize;
                msgLength -= chunkSize;
            }
        }
    }
}
