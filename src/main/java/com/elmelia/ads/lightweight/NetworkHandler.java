package com.elmelia.ads.lightweight;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fetches url on its own thread and delivers one WebServiceResult to responseHandler. Codes set
 * here: 1 means retries are exhausted, 2 means low memory or an internal error, 3 means no
 * connection.
 */
abstract class NetworkHandler extends Thread {

	private final String url;
	private final WebServiceResult result = new WebServiceResult();
	private int retryCount;
	private long startTime;
	private Timer timer;
	private AdResponseListener responseHandler;

	abstract void handleResponse(String response, WebServiceResult result);

	NetworkHandler(AdResponseListener responseHandler, String url, int responseId) {
		this.responseHandler = responseHandler;
		this.url = url;
		result.setResponseId(responseId);
	}

	@Override
	public void run() {
		execute();
	}

	private void execute() {
	  if(LVDOAdUtil.isLowMemory()) {
	    ElmeliaLogger.e("NetworkHandler", "low memory, do not attempt mediation");
	    finishWithError(2, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, null);
	    return;
	  }
		// retryCount rises once per timeout, so at most two fetches start. The third pass, after
		// the second timeout, ends with code 1.
		if (retryCount >= 2) {
			finishWithError(1, LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
			return;
		}

		if (!NetworkManager.isInternetAvailable(Chocolate.getAppContext())) {
			finishWithError(3, LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
			return;
		}

		// Reset on every attempt, so the logged total time covers only the last attempt.
		startTime = System.currentTimeMillis();

		// Started before the blocking fetch. It fires on the Timer thread after 5000 ms and
		// retries in the background while this fetch may still be running.
		startTimeout();

		try {
			fetchUrl();
		} catch (IOException e) {
			// An IOException is only logged. The pending timer then retries after the 5 s timeout.
			ElmeliaLogger.e("NetworkHandler", "NetworkHandler failed 1: " + e);
		} catch (Exception e) {
			ElmeliaLogger.e("NetworkHandler", "NetworkHandler failed 2: ", e);
			finishWithError(2, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, e);
		}
	}

	private synchronized void startTimeout() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Retries only while the result code is still 4. Any other code is taken as
				// finished.
				if (result != null && result.getResultCode() != 4) {
					ElmeliaLogger.d("NetworkHandler", "TimerTask web service finished already. Do nothing. " + result);
				} else {
					ElmeliaLogger.d("NetworkHandler", "TimerTask encountered timeout. Retry. " + result);
					retry();
				}
			}
		};
		// A retry replaces the timer of the attempt that timed out, so that one is ended here.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(task, 5000);
		ElmeliaLogger.d("NetworkHandler", "TimerTask started " + result);

	}

	private void retry() {
		LVDOAdUtil.runInBackground(new Runnable() {

			@Override
			public void run() {
				retryCount++;
				ElmeliaLogger.d("NetworkHandler", "Retrying NetworkHandler counter: " + retryCount);
				execute();
			}
		});
	}

	private void fetchUrl() throws Exception {
		ElmeliaLogger.d("NetworkHandler", "url: " + url);

    HttpMessage httpResponse = new HttpMessage(url);

    String msg = httpResponse.getString();
    // Log entire message in chunks
    ElmeliaLogger.logChunked("NetworkHandler", this + " " + msg, 1024);

    // handleResponse must fill in result before finish passes it to the listener. Both run under
    // the same lock as finish, so a concurrent fetch cannot refill result while it is delivered.
    synchronized (this) {
      handleResponse(msg, result);
      finish();
    }
	}


	private synchronized void finishWithError(int resultCode, LVDOConstants.LVDOErrorCode lvdoErrorCode, Exception e) {
		result.setResultCode(resultCode);
		result.setErrorCode(lvdoErrorCode);
		result.setError(e);
		finish();
	}

	// A fetch that outlived its timeout runs beside its retry: both finish here, one at a time.
	private synchronized void finish() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (responseHandler != null)
			responseHandler.onResult(result);

		ElmeliaLogger.d("NetworkHandler", "finish()  result: " + result + "  Total time: " + (System.currentTimeMillis() - startTime) + " remoteResponseHandler: "
				+ responseHandler);

		// Only the first finish reaches the listener. Later finishes, for example from a retry,
		// find the handler null.
		responseHandler = null;
	}
}
