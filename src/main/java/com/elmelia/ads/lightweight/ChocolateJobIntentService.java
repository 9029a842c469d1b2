package com.elmelia.ads.lightweight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.elmelia.ads.mediation.InitCallback;

/**
 * Background worker for boot and other enqueued intents. It re-initialises the SDK if needed and
 * throttles work to once per 30 minutes, except on boot. It then runs each mediator's
 * nativePrefetch.
 */
public class ChocolateJobIntentService extends JobIntentService {
	
	/*
	 * This method will enqueue work into the ChocolateJobIntentService and onHandleWork() will be called asynchronously on a background thread.
	 * This work is enqueued by the BootCompleteReceiver.
	 */
	static void enqueueBootWork(Context context, Intent intent) {
        // 1000 is the job ID. Every enqueueWork call for this service must use the same ID.
        enqueueWork(context, ChocolateJobIntentService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(Intent theIntent) {
        try {
            
            // stop immediately if no API key
            if (LVDOAdUtil.getLastApiKey(ChocolateJobIntentService.this) == null) {
                ElmeliaLogger.e("ChocolateJobIntentService", "Cannot do any work until API KEY has been saved via init");    
                return;
            }
            
            // stop immediately if internet is not available
            if (!NetworkManager.isInternetAvailable(ChocolateJobIntentService.this)) {
                ElmeliaLogger.d("ChocolateJobIntentService", "network not available, cannot do work.");    
                return;
            }

            // We need to ensure that a Chocolate.init occurs before we can run the prefetches.
            // We attempt to re-init from the last saved api key.
            if (InitManager.getInstance().isInitialized(ChocolateJobIntentService.this) == false) {
                // Either callback sets the flag, which ends the polling loop below. The flag marks
                // completion, not success.
                final AtomicBoolean initFinished = new AtomicBoolean(false);
                InitManager.getInstance().init(ChocolateJobIntentService.this, LVDOAdUtil.getLastApiKey(ChocolateJobIntentService.this), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        initFinished.set(true);
                        ElmeliaLogger.d("ChocolateJobIntentService", "Chocolate.init success");
                    }

                    @Override
                    public void onError(String err) {
                        initFinished.set(true);
                        ElmeliaLogger.d("ChocolateJobIntentService", "Chocolate.init failed: " + err);
                    }
                });
                // wait until initFinished is set OR for 45 seconds to timeout, whichever comes first
                int waitCount = 0;
                // Polls once per second for at most 45 seconds. On timeout execution continues,
                // and the isInitialized check below decides whether any work runs.
                while (!initFinished.get() && waitCount < 45) {
                    ElmeliaLogger.d("ChocolateJobIntentService", "Wait for init to complete");
                    Thread.sleep(1000);
                    waitCount++;
                }
            }
        } catch (Exception ex1) {
            // Failures above are only logged. The timestamp checks below still run, but an early
            // return above skips them.
            ElmeliaLogger.e("ChocolateJobIntentService", "Failed in boot completed: ", ex1);    
        }
        
        boolean isBootCompleted = false;

        try {
            // A null intent or null action throws here and is treated as not boot completed.
            isBootCompleted = theIntent.getAction().equals("android.intent.action.BOOT_COMPLETED");
        } catch (Exception ex) {
            // treat a missing action as not boot completed
        }

        // On the first run only record the timestamp and wait for the next event.
        if (!isBootCompleted && getLastBackgroundCheckTimestamp(ChocolateJobIntentService.this) == 0) {
            // For a non-boot event with no stored timestamp (0), this call only starts the clock.
            markBackgroundCheckTimestamp(ChocolateJobIntentService.this);
            ElmeliaLogger.d("ChocolateJobIntentService", "Too soon. Wait until the next screen event.");
            return;
        }

        // only go past this point 30 minutes after the last time we checked
        if (!isBootCompleted && System.currentTimeMillis() - getLastBackgroundCheckTimestamp(ChocolateJobIntentService.this) <= 1000*60*30) {
            ElmeliaLogger.d("ChocolateJobIntentService", "Too soon to do any work.");
            return;
        }

        // reset the last check timestamp
        markBackgroundCheckTimestamp(ChocolateJobIntentService.this);

        if (InitManager.getInstance().isInitialized(ChocolateJobIntentService.this)) {

            ElmeliaLogger.d("ChocolateJobIntentService", "Chocolate is initialized. Do work.");

            Map<String, List<Partner>> partnersByName;
            //Fetch the available partners
            partnersByName = InitManager.getInstance().getPartners();

            if (partnersByName != null && !partnersByName.isEmpty()) {
                try {
                    for (String key : partnersByName.keySet()) {
                        List<Partner> partners = partnersByName.get(key);

                        // Create the mediator for the partner's network
                        Mediator mediator = MediatorFactory.createMediator(partners.get(0), ChocolateJobIntentService.this);

                        if (mediator == null) {
                            continue;
                        }

                        // let some mediators do background prefetch operations here
                        try {
                            // A failure in one mediator's prefetch is logged, and the loop moves
                            // on to the next mediator.
                            mediator.nativePrefetch(ChocolateJobIntentService.this, partners);
                        } catch (Exception ex) {
                            ElmeliaLogger.e("ChocolateJobIntentService", "mediator.nativePrefetch failed: " + MediatorUtils.partnerNameOf(mediator), ex);
                        }
                    }
                } catch (Exception ex) {
                    ElmeliaLogger.e("ChocolateJobIntentService", "Background work failed: ", ex);
                }
            } else {
                ElmeliaLogger.e("ChocolateJobIntentService", "Chocolate is initialized. Mediators map is empty.");
            }
        } else {
            ElmeliaLogger.d("ChocolateJobIntentService", "Chocolate is not initialized");
        }
    }
    
    // Shared preference key reference.
    private final static String LAST_BG_WORK_TIMESTAMP_PREF = "com.elmelia.ads.lw.BG_TIMESTAMP";

    /**
     * apply() updates the in-memory value at once and writes it to disk in the background.
     */
    private void markBackgroundCheckTimestamp(Context context) {
        try {
            // Get a reference to the SharedPreferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // store the current time as the last background check timestamp
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_BG_WORK_TIMESTAMP_PREF, System.currentTimeMillis());
            editor.apply();
        } catch (Exception ex) {
            ElmeliaLogger.e("ChocolateJobIntentService", "markBackgroundCheckTimeStamp() failed", ex);
        }
    }

    private long getLastBackgroundCheckTimestamp(Context context) {
        try {
            // Get a reference to the SharedPreferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // get the last background check timestamp, 0 if none was stored
            return sharedPreferences.getLong(LAST_BG_WORK_TIMESTAMP_PREF, 0);
        } catch (Exception ex) {
            ElmeliaLogger.e("ChocolateJobIntentService", "getLastBackgroundCheckTimestamp() failed", ex);
        }
        // A failed read returns 0, which looks the same as never checked, so the next non-boot
        // event only records a timestamp.
        return 0;
    }

}
