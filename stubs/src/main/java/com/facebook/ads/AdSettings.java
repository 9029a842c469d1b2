// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide settings. While a test sets {@link #failLoads}, ad loads answer NO_FILL instead of a fill.
 */
public class AdSettings {
    /**
     * Exists only in this stub: while true, every load answers NO_FILL instead of contacting the
     * network, and it is read when the load starts.
     */
    public static boolean failLoads;

    private static final Set<String> sTestDevices = new HashSet<String>();
    private static boolean sChildDirected;

    public static void addTestDevices(Collection<String> devices) {
        sTestDevices.addAll(devices);
    }

    public static void clearTestDevices() {
        sTestDevices.clear();
    }

    public static void setIsChildDirected(boolean childDirected) {
        sChildDirected = childDirected;
    }

    /** Answers a load on the main looper: the fill runs {@code onFill}, a failure goes to the listener's onError. */
    static void answerLoad(final Ad ad, final AdListener listener, final Runnable onFill) {
        final boolean fail = failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                } else {
                    onFill.run();
                }
            }
        });
    }
}
