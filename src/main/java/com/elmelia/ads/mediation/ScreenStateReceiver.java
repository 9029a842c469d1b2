/*
 * Forwards every broadcast it receives to ChocolateJobIntentService and also schedules a
 * TrackingManager sync. Any Throwable is logged so that onReceive never throws.
 */
package com.elmelia.ads.mediation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ElmeliaLogger.d("ScreenStateReceiver", "action: " + intent.getAction());

            ChocolateJobIntentService.enqueueWork(context, intent);
            TrackingManager.enqueueWork(context);
        }catch(Throwable ex) {
            ElmeliaLogger.e("ScreenStateReceiver", "onReceive failed: ", ex);
        }
    }
}
