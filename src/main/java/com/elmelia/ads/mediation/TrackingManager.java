/*
 * Uploads queued tracking data in the background at most once per 30 minutes. onHandleWork first
 * checks and stamps a stored timestamp. Then, holding the TrackingDatabase instance's lock, it
 * posts a payload from TrackingHelper to the URL kept in the first item of the first auction. It
 * clears the whole database only on an HTTP 200.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import java.util.List;

import org.json.JSONObject;

public class TrackingManager extends JobIntentService {
    private static final String TAG = "TrackerManager";
    private static final String LAST_TRACK_SYNC_TIMESTAMP = "com.elmelia.ads.lw.LAST_TRACKER_TS";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long MIN_CHECK_INTERVAL = 30 * 60 * 1000;//30 min
    /**
     * Every enqueueWork call uses this id, so all of them feed the same job.
     */
    private static final int JOB_ID = 1001;

    static void enqueueWork(Context context) {
        Intent intent = new Intent();
        enqueueWork(context, TrackingManager.class, JOB_ID, intent);
    }

    protected void onHandleWork (Intent intent) {
        // throttle tracking syncs
        try {
            // The stamp is saved before uploading, so a failed or non-200 upload still waits the
            // full interval before the next attempt.
            long lastCheck = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong(LAST_TRACK_SYNC_TIMESTAMP, 0);
            // The default of 0 lets the first run through. With a stamp at T, work at T plus 10
            // minutes is skipped and work at T plus 31 minutes proceeds.
            if (System.currentTimeMillis() - lastCheck < MIN_CHECK_INTERVAL) {
                // check again later
                ElmeliaLogger.d(TAG, "onHandleWork: checked too soon.  wait some more.");
                return;

            } else {
                // remember when this check happened
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putLong(LAST_TRACK_SYNC_TIMESTAMP, System.currentTimeMillis())
                        .apply();
            }
        } catch(Throwable ex) {
            // If the timestamp cannot be read or written, the sync still runs without throttling.
            ElmeliaLogger.e(TAG, "onHandleWork. failed to check LAST_TRACKER_TS: " + ex);
        }

        try {
            synchronized (TrackingDatabase.getInstance(this)) {
                List<TrackingDatabase.Auction> auctions = TrackingDatabase.getInstance(this).getAllAuctions();
                if(auctions == null || auctions.isEmpty()) {
                    ElmeliaLogger.d(TAG, "onHandleWork: no tracking work to do (111)");
                    return;
                }

                List<?> requests = auctions.get(0).items;
                if(requests == null || requests.isEmpty()) {
                    ElmeliaLogger.d(TAG, "onHandleWork: no tracking work to do (222)");
                    return;
                }

                String url = auctions.get(0).items.get(0).extra1;
                JSONObject object = TrackingHelper.buildPayload(this);

                HttpClient client = new HttpClient(url);
                HttpClient.HttpResponse trackingResult = client.post(object.toString());
                ElmeliaLogger.d(TAG, "onHandleWork: tracking result: " + trackingResult);

                // if network call successful, go ahead and delete tracker data
                if (trackingResult.responseCode == 200) {
                    // Any other status keeps the data for a later run. clearAll empties the
                    // database, not only the auction whose URL was used.
                    TrackingDatabase.getInstance(this).clearAll();
                }
            }
        } catch(Throwable ex) {
            ElmeliaLogger.e(TAG, "onHandleWork() failed", ex);
        }
    }
}
