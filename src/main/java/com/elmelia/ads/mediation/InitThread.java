/*
 * Background thread that runs ChocolateInitializer.loadInitConfig with the activity stored on the
 * initializer rather than one of its own. An IOException counts a retry and calls init again from
 * this thread; any other error marks the state failed and posts the error callback to the UI
 * thread.
 */
package com.elmelia.ads.mediation;

import java.io.IOException;

class InitThread extends Thread {
  final ChocolateInitializer initializer;
  final String adKey;
  final LVDOAdRequest request;
  final InitCallback callback;

  InitThread(final ChocolateInitializer initializer, final String adKey,
             final LVDOAdRequest request, final InitCallback callback) {
    this.initializer = initializer;
    this.adKey = adKey;
    this.request = request;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    try {
      ElmeliaLogger.d("ChocolateInternal", "getInitConfig() retryCount: "
          + this.initializer.retryCount);

      this.initializer.loadInitConfig(this.initializer.activity, this.adKey);

    } catch (IOException e) {

      // Resetting state lets init pass its initializing guard and retry; init itself stops after
      // two failures.
      ++this.initializer.retryCount;
      this.initializer.state = ChocolateInitializer.InitState.not_initialized;

      // Passes the initializer's stored callback, not this thread's, so a callback from an earlier
      // init call is still reached.
      this.initializer.init(this.initializer.activity, this.adKey, this.request, this.initializer.callback);

    } catch (Throwable t) {

      ElmeliaLogger.e("ChocolateInternal", "Chocolate.init() failed", t);

      this.initializer.state = ChocolateInitializer.InitState.failed;

      LVDOAdUtil.runOnUiThread(new InitErrorRunnable(this));
    }
  }
}
