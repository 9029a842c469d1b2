/*
 * Sends a GET to one tracking URL and logs an error if the reply equals the given insecure marker.
 * It then calls stopIfIdle on the event queue manager. Throwables are caught, so stopIfIdle is
 * called after failures too.
 */
package com.elmelia.ads.mediation;

class TrackerThread implements Runnable {

	private EventQueueManager callback;
	private String url;
	private String insecureResponse;

	TrackerThread(EventQueueManager callback, String url,String insecureResponse) {
		this.callback = callback;
		this.url = url;
		this.insecureResponse=insecureResponse;
	}

	@Override
	public void run() {
		ElmeliaLogger.d("AdTrackerThread", "Start Process Command Url : " + url);
		try {
			HttpClient http = new HttpClient(url);
			String response = http.getString();
			if (response!=null && response.equalsIgnoreCase(insecureResponse)) {
				ElmeliaLogger.e("AdTrackerThread", "Attempting insecure url connection..." + url);
			}
		} catch (Throwable thr) {
			ElmeliaLogger.e("AdTrackerThread", "Throwable : " + thr);
		}
		ElmeliaLogger.d("AdTrackerThread", "End Process Command...");
		callback.stopIfIdle();
	}

}
