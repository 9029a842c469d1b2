package com.elmelia.ads.mediation;

import java.io.IOException;

class InitThread extends Thread {
  final ChocolateInitializer outer;
  final String adKey;
  final LVDOAdRequest request;
  final InitCallback callback;

  InitThread(final ChocolateInitializer chocolateInitializer, final String adKey,
             final LVDOAdRequest request, final InitCallback callback) {
    this.outer = chocolateInitializer;
    this.adKey = adKey;
    this.request = request;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    try {
      ElmeliaLogger.d("ChocolateInternal", "getInitConfig() retryCount: "
          + this.outer.retryCount);

      this.outer.loadInitConfig(this.outer.activity, this.adKey);

    } catch (IOException e) {

      // Resetting state lets init pass its initializing guard and retry; init itself stops after
      // two failures.
      ++this.outer.retryCount;
      this.outer.state = ChocolateInitializer.InitState.not_initialized;

      this.outer.init(this.outer.activity, this.adKey, this.request, this.outer.callback);

    } catch (Throwable t) {

      // Any other error fails at once with no retry, and the callback is reported on the UI
      // thread.
      ElmeliaLogger.e("ChocolateInternal", "Chocolate.init() failed", t);

      this.outer.state = ChocolateInitializer.InitState.failed;

      LVDOAdUtil.runOnUiThread(new InitErrorRunnable(this));
    }
  }
}
