/*
 * One-shot downloader: execute starts the thread, and run calls attempt, which checks memory, the
 * retry budget and connectivity, then arms a 5 s timer and downloads. A successful download goes
 * through the subclass's onResponse before finish. When no result has been set yet, the timer
 * re-enters attempt on its own thread. Every path ends in finish, which cancels the timer and
 * hands the shared result to the listener once.
 */
package com.elmelia.ads.mediation;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads url on its own worker thread and delivers one AdResult to the listener. Codes set
 * here: 1 means retries are exhausted, 2 means low memory or an internal error, 3 means no
 * connection.
 */
abstract class NetworkJob extends Thread {

	private final String url;
	private final AdResult result = new AdResult();
	/**
	 * Counts timeouts only; it is read by attempt and raised from the timer thread.
	 */
	private int retryCount;
	private long startTime;
	private Timer timer;
	private ResponseListener listener;

	abstract String downloadConfig(String url) throws Exception;

	abstract void onResponse(String response, AdResult result);

	NetworkJob(ResponseListener listener, String url, int requestCode) {
		this.listener = listener;
		this.url = url;
		result.setRequestCode(requestCode);
	}

	/**
	 * Called from the UI thread, so the download runs on this job's own thread.
	 */
	void execute() {
		start();
	}

	@Override
	public void run() {
		attempt();
	}

	private void attempt() {
		// Checked on every attempt, retries included, before any download starts.
		if (LVDOAdUtil.isLowMemory()) {
			ElmeliaLogger.e("NetworkJob", "low memory, do not attempt mediation");
			finishWithError(2, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, null);
			return;
		}
		// retryCount rises once per timeout, so at most two downloads start.
		if (retryCount >= 2) {
			finishWithError(1, LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
			return;
		}
		if (!LVDOAdUtil.isInternetAvailable(Chocolate.getApplicationContext())) {
			finishWithError(3, LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
			return;
		}
		// Reset on each attempt, so the logged total time covers only the latest download.
		startTime = System.currentTimeMillis();
		// Fires after 5000 ms and retries while this download may still be running.
		startTimeout();
		try {
			String response = downloadConfig(url);
			ElmeliaLogger.d("NetworkJob", this + " " + response);
			// The subclass fills in result here; finish follows at once and cancels the pending
			// timer.
			onResponse(response, result);
			finish();
		} catch (IOException e) {
			// Only logged. The pending timer retries after the 5 s timeout.
			ElmeliaLogger.e("NetworkJob", "NetworkJob failed 1: " + e);
		} catch (Exception e) {
			ElmeliaLogger.e("NetworkJob", "NetworkJob failed 2: ", e);
			finishWithError(2, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, e);
		}
	}

	private void startTimeout() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Retries only while no result was set yet (code 4).
				if (result.getResultCode() == 4) {
					ElmeliaLogger.d("NetworkJob", "TimerTask encountered timeout. Retry. " + result);
					retryCount++;
					attempt();
				}
			}
		};
		timer = new Timer();
		// A new Timer is made for each attempt; its thread runs attempt again on timeout, so a
		// second download can overlap the first.
		timer.schedule(task, 5000);
	}

	private void finishWithError(int resultCode, LVDOConstants.LVDOErrorCode errorCode, Exception e) {
		result.setResultCode(resultCode);
		result.setErrorCode(errorCode);
		result.setException(e);
		finish();
	}

	private synchronized void finish() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ElmeliaLogger.d("NetworkJob", "finish()  result: " + result + "  Total time: " + (System.currentTimeMillis() - startTime));
		// Only the first finish reaches the listener.
		if (listener != null)
			listener.onResult(result);
		// Cleared after delivery, so a later finish from the other thread only logs.
		listener = null;
	}
}
