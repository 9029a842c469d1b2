/*
 * Runs the init-failure callback held by the given InitThread with a fixed message, doing nothing
 * when that callback is null.
 */
package com.elmelia.ads.mediation;

class InitErrorRunnable implements Runnable {
  final InitThread thread;

  InitErrorRunnable(InitThread initThread) {
    this.thread = initThread;
  }
  
  @Override
  public void run() {
    if (null != this.thread.callback) {
      this.thread.callback.onError("init failed. please try again.");
    }
  }
}
