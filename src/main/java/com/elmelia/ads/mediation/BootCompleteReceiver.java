/*
 * Forwards the boot broadcast to ChocolateJobIntentService, so the prefetch work runs in a job
 * rather than in the receiver.
 */
package com.elmelia.ads.mediation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for BOOT_COMPLETED: enqueues the boot intent into ChocolateJobIntentService,
 * whose boot branch prefetches without waiting out its interval. Failures are logged so that onReceive
 * never throws.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ElmeliaLogger.d("BootCompleteReceiver", "action: " + intent.getAction());
            // The whole intent is handed over, so the service sees the BOOT_COMPLETED action and
            // takes its boot branch.
            ChocolateJobIntentService.enqueueWork(context, intent);
        } catch (Throwable ex) {
            ElmeliaLogger.e("BootCompleteReceiver", "onReceive failed: ", ex);
        }
    }
}
