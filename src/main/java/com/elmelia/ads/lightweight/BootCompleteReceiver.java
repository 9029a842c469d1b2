package com.elmelia.ads.lightweight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

	
	/*
	 * This receiver is used for performing background work after a boot occurs on the device.
	 * It enqueues the received intent into the ChocolateJobIntentService.
	 * Check manifest for both BroadcastReceiver and JobIntentService declarations. They must match.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception from logging or enqueueing is caught and logged here, so it does not
		// propagate out of onReceive to the system.
		try {
			ElmeliaLogger.d("BootCompleteReceiver", "action: " + intent.getAction());
			ChocolateJobIntentService.enqueueBootWork(context, intent);
		} catch (Exception ex) {
			ElmeliaLogger.e("BootCompleteReceiver", "onReceive failed: ", ex);
		}
	}

}
