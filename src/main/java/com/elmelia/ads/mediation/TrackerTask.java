/*
 * Fires tracking URLs off the calling thread. fireTrackers passes them to a worker thread, where
 * each URL has its macros resolved by UrlBuilder.resolveMacros and is requested with an HTTP GET.
 */
package com.elmelia.ads.mediation;

import android.content.Context;

class TrackerTask {

	private Context appContext;
	
	TrackerTask(Context appContext) {
		this.appContext = appContext;
	}
	
	private Void trackUrls(String... urls) {
		if (urls != null && urls.length > 0) {
			LVDOAdUtil.log("MVDOTrackerTask", "Tracker URL Size : " + urls.length);
			for (String url : urls) {
				// Errors are caught and logged per URL, so one failing tracker does not stop the
				// rest.
				try {
					// resolve all macros and fire track
					LVDOAdUtil.executeHttpGet(UrlBuilder.resolveMacros(url, this.appContext), "chocolate", null);
				} catch (Exception e) {
					LVDOAdUtil.log("MVDOTrackerTask", "Tracker Exception : "+ e);
				}
			}
		}

		return null;
	}
	
	void fireTrackers(final String... urls) {
		LVDOAdUtil.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				TrackerTask.this.trackUrls(urls);				
			}			
		});		
	}
}
