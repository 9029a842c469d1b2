/*
 * Fires tracking URLs off the calling thread. track passes the varargs to
 * LVDOAdUtil.runInBackground, and each URL gets device parameters appended before
 * NetworkManager.addTracker takes it. A null or empty list does nothing. A failure on one URL is
 * logged and the loop moves on to the rest.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;

class TrackerTask {

    private Context context;

    TrackerTask(Context context) {
        this.context = context;
    }

    private Void sendTrackers(String... tracker) {

        if (tracker == null || tracker.length <= 0) {
            return null;
        }

        LVDOAdUtil.log("MVDOTrackerTask", "Tracker URL Size : " + tracker.length);

        for (String trackUrl : tracker) {

            try {
                trackUrl = VastUrlBuilder.appendDeviceParams(trackUrl, context);
                LVDOAdUtil.log("MVDOTrackerTask", "Calling Tracker : " + trackUrl);
                NetworkManager.addTracker(trackUrl);
            } catch (Exception e) {
                LVDOAdUtil.log("MVDOTrackerTask", "Tracker Exception : " + e);
            }
        }

        return null;
    }

    void track(final String... tracker) {
    LVDOAdUtil.runInBackground(new Runnable(){

		@Override
		public void run() {
			sendTrackers(tracker);
			
		}
    	
    });
        	
    }
}
