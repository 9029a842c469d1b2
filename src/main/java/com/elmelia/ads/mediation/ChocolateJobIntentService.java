/*
 * Background job that makes sure the SDK is initialized with the last saved API key and then asks
 * each partner's mediator to prefetch native ads. Work is throttled through a timestamp kept in
 * default shared preferences. A boot-completed intent always goes ahead, and other intents go
 * ahead only when the previous check is more than thirty minutes old. Initialization finishes
 * through a callback, so the job thread polls a flag that the callback sets before it checks the
 * manager's state.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChocolateJobIntentService extends JobIntentService {

    /**
     * Uses the fixed JOB_ID, which JobIntentService needs to be the same for every enqueue of this
     * class.
     */
    static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        enqueueWork(context, ChocolateJobIntentService.class, JOB_ID, work);
    }

    private void markBackgroundCheckTimeStamp(@NonNull Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong(BACKGROUND_TIMESTAMP, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "markBackgroundCheckTimeStamp() failed", e);
        }
    }

    private long getLastBackgroundCheckTimestamp(@NonNull Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(BACKGROUND_TIMESTAMP, 0);
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "getLastBackgroundCheckTimestamp() failed", e);
        }
        return 0;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Chocolate.captureContext(getApplicationContext());
        try {
            // Without a stored key there is nothing to initialize with, and without a network
            // neither init nor prefetch can run, so both cases end the job early.
            if (LVDOAdUtil.getLastApiKey(this) == null) {
                ElmeliaLogger.e(TAG, "Cannot do any work until API KEY has been saved via init");
                return;
            }
            if (!LVDOAdUtil.isInternetAvailable(this)) {
                ElmeliaLogger.d(TAG, "network not available, cannot do work.");
                return;
            }
            // The flag is written by the init callback and read by the polling loop below, so it
            // must be shareable across threads.
            AtomicBoolean initDone = new AtomicBoolean(false);
            int maxIterations = 0;
            if (!InitManager.getInstance().isInitialized()
                    && !InitManager.getInstance().isInitializing()) {
                InitManager.getInstance().init(
                        ChocolateJobIntentService.this.getApplication(),
                        ChocolateJobIntentService.this.getApplicationContext(),
                        LVDOAdUtil.getLastApiKey(this), new InitCallback() {
                            @Override
                            public void onSuccess() {
                                initDone.set(true);
                                ElmeliaLogger.d(TAG, "Chocolate.init success");
                            }

                            @Override
                            public void onError(String message) {
                                initDone.set(true);
                                ElmeliaLogger.d(TAG, "Chocolate.init failed: " + message);
                            }
                        });
                // Wait up to 45 seconds for the init callback
                while (!initDone.get() && maxIterations < 45) {
                    ElmeliaLogger.d(TAG, "Wait for init to complete");
                    // Blocking is allowed because onHandleWork runs off the main thread. If init
                    // never calls back, the loop ends after 45 iterations and the job continues
                    // with an uninitialized manager.
                    Thread.sleep(1000);
                    maxIterations++;
                }
            }
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "Failed in boot completed: ", e);
        }
        boolean isBootCompletedEvent;
        try {
            // A null action throws here and is counted as not a boot event.
            isBootCompletedEvent = intent.getAction()
                    .equals(Intent.ACTION_BOOT_COMPLETED);
        } catch (Exception e) {
            isBootCompletedEvent = false;
        }
        // The first non-boot run only records a timestamp and exits. Later non-boot runs need more
        // than MIN_CHECK_INTERVAL since the last mark: a run 20 minutes after it gives 1,200,000
        // ms, which is not over 1,800,000, so the job exits.
        if (!isBootCompletedEvent
                && (getLastBackgroundCheckTimestamp(this) == 0)) {
            markBackgroundCheckTimeStamp(this);
            ElmeliaLogger.d(TAG, "Too soon. Wait until the next screen event.");
            return;
        } else if (!isBootCompletedEvent
                && (System.currentTimeMillis() - getLastBackgroundCheckTimestamp(this) <= MIN_CHECK_INTERVAL)) {
            ElmeliaLogger.d(TAG, "Too soon to do any work.");
            return;
        }
        // The timestamp is renewed before the work starts, so the interval counts from this run
        // even if prefetching fails.
        markBackgroundCheckTimeStamp(this);
        if (InitManager.getInstance().isInitialized()) {
            ElmeliaLogger.d(TAG, "Chocolate is initialized. Do work.");
            final Map<String, List<Partner>> totalPartners = InitManager.getInstance().getPartners();
            if (totalPartners != null && !totalPartners.isEmpty()) {
                try {
                    for (String key : totalPartners.keySet()) {
                        // Only the first partner in each list picks the mediator; the whole list
                        // is then passed to its nativePrefetch.
                        final Partner partner = totalPartners.get(key).get(0);
                        final Mediator mediator = MediatorFactory.createMediator(partner, this);
                        if (mediator == null) {
                            continue;
                        }
                        // Each mediator's failure is caught on its own so one partner does not
                        // stop the rest; the outer catch covers failures in the loop itself.
                        try {
                            mediator.nativePrefetch(ChocolateJobIntentService.this,
                                    totalPartners.get(key));
                        } catch (Throwable error) {
                            ElmeliaLogger.e(TAG, "mediator.nativePrefetch failed: "
                                    + MediatorUtils.getPartnerName(mediator), error);
                        }
                    }
                } catch (Throwable th) {
                    ElmeliaLogger.e(TAG, "Background work failed: ", th);
                }
            } else {
                ElmeliaLogger.e(TAG, "Chocolate is initialized. Mediators map is empty.");
            }

        } else {
            ElmeliaLogger.d(TAG, "Chocolate is not initialized");
        }
    }
    private static final String TAG = "ChocolateJobIntentService";
    private static final String BACKGROUND_TIMESTAMP = "com.elmelia.ads.lw.BG_TIMESTAMP";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
     */
    private static final long MIN_CHECK_INTERVAL = 30 * 60 * 1000;
    private static final int JOB_ID = 1002;
}
