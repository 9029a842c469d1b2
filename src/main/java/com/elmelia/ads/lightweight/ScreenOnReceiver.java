/*
 * Forwards every intent it receives, whatever its action, to
 * ChocolateJobIntentService.enqueueBootWork and does no filtering of its own.
 */
package com.elmelia.ads.lightweight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at run time by InitManager for ACTION_SCREEN_ON; hands each event to the background
 * job, which throttles it.
 */
class ScreenOnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Catches Throwable so that nothing escapes onReceive, which runs on the main thread,
        // where an uncaught exception would crash the process.
        try {
            ElmeliaLogger.d("ScreenOnReceiver", "action: " + intent.getAction());
            ChocolateJobIntentService.enqueueBootWork(context, intent);
        } catch (Throwable ex) {
            ElmeliaLogger.e("ScreenOnReceiver", "onReceive failed: ", ex);
        }
    }
}
