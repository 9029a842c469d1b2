/*
 * Fires a tracker URL by sending a GET request to the first parameter on an AsyncTask background
 * thread; the response is ignored and any exception is only logged.
 */
package com.elmelia.ads.lw;

import android.os.AsyncTask;

public class LVDOTrackerTask extends AsyncTask<String, Void, Void> {

    private static String LOG_TAG = LVDOTrackerTask.class.getSimpleName();

    @Override
    protected Void doInBackground(String... params) {
        try {
            LVDOAdUtil.log(LOG_TAG, "Calling tracker :" + params[0]);
            LVDONetworkManager.doGet(params[0]);
        } catch (Exception e) {
            LVDOAdUtil.log(LOG_TAG, "Exception in firing tracker " + (e == null ? "" : e.getMessage()));
        }
        return null;
    }

}
