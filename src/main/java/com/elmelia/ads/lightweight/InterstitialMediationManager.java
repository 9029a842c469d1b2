/*
 * Runs interstitial mediation and relays partner events to the app's LVDOInterstitialListener.
 * loadAd sets the ad type and listener and starts loadInterstitial. requestFromPartner registers
 * this manager as each mediator's interstitial listener, and the resulting onInterstitialLoaded
 * and onInterstitialFailed calls feed the base through onMediatorResult. The overrides
 * startMediator and reportError share the callbackSent flag, so the app receives at most one load
 * outcome. showInterstitial, onResume and onPause act on the base's winner; shown, clicked and
 * dismissed events fire tracking and notify the listener on the UI thread.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;

class InterstitialMediationManager extends BaseMediationManager implements MediationInterstitialListener {

    private LVDOInterstitialAd interstitialAd = null;

    private LVDOInterstitialListener listener = null;

    /**
     * Nothing shown resets this flag, so a manager delivers a load or failure callback only once.
     */
    private boolean callbackSent = false;

    InterstitialMediationManager(Context context, LVDOInterstitialAd ad) {
        super(context);
        interstitialAd = ad;
    }

    void setListener(LVDOInterstitialListener listener) {
        this.listener =   listener;
    }

    void loadAd(Context context, LVDOAdRequest request, String zone, LVDOInterstitialListener listener) {
        adType = "interstitial";
        this.listener =   listener;
        loadInterstitial(context, request, zone);
    }

  void showInterstitial() {
    if (winner != null && winner.isAdReadyToShow()) {
      winner.showInterstitialAd();
    } else {
      // When a load outcome was already delivered, callbackSent stops the listener call here, and
      // only the base error handling runs.
      reportError(
          LVDOConstants.LVDOErrorCode.NO_FILL,
          winner);
    }
  }

    @Override
    public void onInterstitialLoaded(Mediator mediator, Object obj) {
        // Outside prefetch, the in-progress flag stays set after a load; it is cleared later when
        // the ad is dismissed.
        if (isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
        }
        ElmeliaLogger.d("medlogs", "Interstitial received from : " + mediator);
        ElmeliaLogger.d("testlogs", "Response Received From Mediators");
        onMediatorAvailable(mediator);
    	onMediatorResult(mediator, null, true);
    }

    @Override
    public void onInterstitialFailed(Mediator mediator, Object obj, LVDOConstants.LVDOErrorCode errorCode) {
        ElmeliaLogger.d("medlogs", "Interstitial Failed from : " + mediator + "..with error ..." + errorCode);
        // A failure always clears the in-progress flag, whether or not this is a prefetch.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
        onMediatorFailed(mediator, errorCode);
        onMediatorResult(mediator, null, false);
    }

    @Override
    public void onInterstitialShown(Mediator mediator, Object obj) {
        ElmeliaLogger.d("medlogs", "InterstitialMediationManager.onInterstitialShown() fire impression: " + mediator);

        LVDOAdUtil.fireImpressionOrClickTrack(mediator, "vi");

        // The listener is read when the runnable runs, so a clear() in between suppresses the
        // callback.
        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (null != listener) {
                    listener.onInterstitialShown(interstitialAd);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked(Mediator mediator, Object obj) {
        ElmeliaLogger.d("medlogs", "Interstitial Clicked from : " + mediator);

        LVDOAdUtil.fireImpressionOrClickTrack(mediator, "cl");

        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (null != listener) {
                    listener.onInterstitialClicked(interstitialAd);
                }
            }
        });

    }
    
    @Override
    public void onInterstitialDismissed(Mediator mediator, Object obj) {
        ElmeliaLogger.d("medlogs", "Interstitial Dismissed from : " + mediator);

        MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
        // Resets the prefetched partner recorded on LVDOInterstitialAd once the ad closes.
        LVDOInterstitialAd.setPrefetchedPartner(null);

        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (null != listener) {
                    listener.onInterstitialDismissed(interstitialAd);
                }
            }
        });
    }

    @Override
    protected void startMediator(Mediator mediator) {
        if (callbackSent){ //reportError / startMediator: only one is allowed
          return;
        }
        callbackSent = true;

        // callbackSent is already set at this point, so this reportError reaches only the base
        // handling, and the listener gets no callback.
        if (null == interstitialAd) {
            ElmeliaLogger.e("medlogs", "InterstitialMediationManager.loadAdForShow() failed since mLvdoInterstitialAd is null");
            reportError(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, mediator);
            return;
        }
        // The expiry timer starts when the load is reported, before the listener is told.
        interstitialAd.startExpiryTimer();

        ElmeliaLogger.d("medlogs", "InterstitialMediationManager.loadAdForShow() : " + mediator);

        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (null != listener) {
                    listener.onInterstitialLoaded(interstitialAd);
                }
            }
        });
    }

    @Override
    protected void reportError(final LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
        // The base handling runs for every error, even after a callback was already sent.
        super.reportError(errorCode, mediator);

        if (callbackSent){ //reportError / startMediator: only one is allowed
          return;
        }
        callbackSent = true;

        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (null != listener) {
                    listener.onInterstitialFailed(interstitialAd, errorCode);
                }
            }
        });
    }

    @Override
    protected void requestFromPartner(Partner partner, Mediator mediator) {
        MediatorFacade.setInterstitialListener(mediator, this);
    }

    @Override
    protected void clear() {
        // Only bidding mediators are released. Dropping the ad and listener stops pending
        // UI-thread callbacks from reaching the app.
        if (biddingMediators != null && !biddingMediators.isEmpty()) {
            LVDOAdUtil.clearMediatorResources(biddingMediators);
            MediationStateManager.clearAdRequestInProgress(biddingMediators, adType);
        }
        interstitialAd = null;
        listener = null;
    }

  public void onResume() {
    // Before a winner exists, these calls do nothing.
    if (winner != null) {
      winner.resume();
    }
  }
  public void onPause(){
    if(winner != null){
      winner.pause();
    }
  }
}
