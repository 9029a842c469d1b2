/*
 * Runnable that fetches one URL, compares the body case-insensitively with an expected string and
 * logs the outcome, then tells the queue manager it has finished.
 */
package com.elmelia.ads.lightweight;

import java.io.IOException;

class CommandUrlTask implements Runnable {
	private EventQueueManager callback;
	private String commandUrl;
	private String expectedUrl;

	CommandUrlTask(EventQueueManager callback, String commandUrl,
			String expectedUrl) {
		this.callback = callback;
		this.commandUrl = commandUrl;
		this.expectedUrl = expectedUrl;
	}

	@Override
	public void run() {
		ElmeliaLogger.d("AdTrackerThread", "Event Processing..." );

		// :: For Insecure url Connection
		checkInsecureUrl();

		// This runs after every fetch, whether it succeeded or failed, because checkInsecureUrl
		// catches its own IOException.
		callback.onTaskFinished();
	}

	private void checkInsecureUrl() {
		ElmeliaLogger.d("AdTrackerThread", "Start Process Command Url : " + commandUrl);
		try {
			String response = NetworkManager.fetchUrlContent(commandUrl);
			// A match only adds an error-level log line; no other state changes.
			if (response.equalsIgnoreCase(expectedUrl)) {
				ElmeliaLogger.e("AdTrackerThread", "Attempting insecure url connection..." + commandUrl);
			}
		} catch (IOException ioException) {
			// A network failure is logged and dropped here, so run still reaches onTaskFinished.
			ElmeliaLogger.e("AdTrackerThread", "IOException : " + ioException);
		}
		ElmeliaLogger.d("AdTrackerThread", "End Process Command...");
	}

}
