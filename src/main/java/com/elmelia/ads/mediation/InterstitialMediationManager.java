/*
 * Runs one interstitial ad load through the shared MediationManager flow and turns its outcome
 * into callbacks on an LVDOInterstitialListener. load sets the ad type and listener, then hands
 * off to the base class. Each partner mediator is registered in prepareMediator to report back
 * through the MediationInterstitialListener methods here. Those methods update the per-partner
 * in-progress flags in MediationStateManager and feed the base class fill and no-fill hooks. The
 * onWinnerSelected and handleNoFill overrides share callbackFired, so only one loaded-or-failed
 * result reaches the listener. Shown, clicked and dismissed events fire tracking and are posted to
 * the listener on the UI thread; clear drops the ad and the listener.
 */
package com.elmelia.ads.mediation;

import android.content.Context;

import com.elmelia.ads.mediation.LVDOConstants.LVDOErrorCode;
import com.elmelia.ads.mediation.LVDOConstants.TrackingEvent;

/**
 * InterstitialMediationManager
 *
 * Manager giving access to only interstitial related operation.
 */
class InterstitialMediationManager extends MediationManager implements MediationInterstitialListener {

    /**
     * Public ad object passed back in every listener callback. clear sets it to null, and
     * onWinnerSelected takes its INTERNAL_ERROR path when it is null.
     */
    private LVDOInterstitialAd interstitialAd;
    /**
     * May be set by setListener or by load, and the later call wins. Every callback checks it for
     * null because clear nulls it.
     */
    private LVDOInterstitialListener listener;
    /**
     * Set by whichever of onWinnerSelected or handleNoFill runs first, so the listener gets at
     * most one loaded-or-failed callback for the load. Nothing shown resets it.
     */
    private boolean callbackFired;

    InterstitialMediationManager(
            Context context,
            LVDOInterstitialAd lvdoInterstitialAd) {

        super(context);
        this.interstitialAd = lvdoInterstitialAd;

    }

    void setListener(LVDOInterstitialListener listener) {
        this.listener = listener;
    }

	/*
     *
	 * Load interstitial ad.
	 */

    void load(Context context,
              LVDOAdRequest request,
              String zoneId,
              LVDOInterstitialListener listener) {
        // adType keys the MediationStateManager in-progress flags and the impression record, so it
        // must be set before the base load starts any partner callbacks.
        adType = "interstitial";
        this.listener = listener;
        super.loadInterstitial(context, request, zoneId);
    }

    /**
     * Shows the winner only when it reports ready. Otherwise it reports NO_FILL: through
     * handleNoFill before the load was reported, and straight to the listener after it.
     */
    void showInterstitial() {
        // winner is the base-class field for the selected mediator. It is null before selection,
        // which leads to the NO_FILL branch.
        if (winner != null && winner.isAdReadyToShow()) {
            winner.showInterstitialAd();
        } else {
            if (callbackFired && listener != null) {
                listener.onInterstitialFailed(interstitialAd, LVDOConstants.LVDOErrorCode.NO_FILL);
            }
            handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, winner);
        }
    }

    @Override
    public void onInterstitialLoaded(Mediator mediator,
                                     Object ad) {
        // The partner's in-progress flag is cleared here only for prefetch loads. Other loads keep
        // it until dismissal or clear.
        if(isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils
                    .getPartnerName(mediator), adType, false);
        }
        // The fill is recorded before onMediatorLoaded. No view is passed, because the
        // interstitial shows in its own screen rather than in a layout.
        onMediatorFilled(mediator);
        onMediatorLoaded(mediator, null);
    }

    @Override
    public void onInterstitialFailed(Mediator mediator,
                                     Object ad,
                                     LVDOErrorCode error) {
        ElmeliaLogger.d("medlogs", "Interstitial Failed from : " + mediator
                + "..with error ..." + error);
        // On failure, unlike on success, the partner's in-progress flag is always cleared, so the
        // partner can be asked again.
        MediationStateManager.setAdRequestInProgress(MediatorUtils
                .getPartnerName(mediator), adType, false);
        // The no-fill is recorded before onMediatorLoaded, following the same order as the loaded
        // path.
        onMediatorNoFill(mediator, error);
        onMediatorLoaded(mediator, null);
    }

    @Override
    public void onInterstitialShown(Mediator mediator,
                                    Object ad) {
        ElmeliaLogger.d("medlogs", "InterstitialMediationManager.onInterstitialShown() fire impression: " + mediator);

        // Counts the impression against this ad type's capInterval and capLimit base fields before
        // the view impression tracker fires.
        ChocolateInitializer.recordImpression(context, adType, capInterval, capLimit);
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, TrackingEvent.VIEW_IMPRESSION.getLabel());
        // The listener is read when the runnable runs on the UI thread. If clear
        // has nulled it by then, the callback is dropped.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(interstitialAd);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked(Mediator mediator,
                                      Object ad) {
        ElmeliaLogger.d("medlogs", "Interstitial Clicked from : " + mediator);
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.TrackingEvent.CLICK_IMPRESSION.getLabel());
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialClicked(interstitialAd);
                }
            }
        });
    }

    @Override
    public void onInterstitialDismissed(Mediator mediator,
                                        Object ad) {
        ElmeliaLogger.d("medlogs", "Interstitial Dismissed from : " + mediator);
        // Dismissal ends the partner's request and resets the static skip-partner name, so a later
        // interstitial load starts without one.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        LVDOInterstitialAd.setSkipPartnerName(null);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDismissed(interstitialAd);
                }
            }
        });
    }

    @Override
    protected void onWinnerSelected(Mediator winner) {
        // Example: if handleNoFill already fired onInterstitialFailed, a winner chosen later is
        // ignored here and the listener hears nothing more.
        if (callbackFired)
            return;
        callbackFired = true;

        if (null == interstitialAd) {
            ElmeliaLogger.e("medlogs", "InterstitialMediationManager.loadAdForShow() "
                    + "failed since mLvdoInterstitialAd is null");
            handleNoFill(LVDOErrorCode.INTERNAL_ERROR, winner);
            return;
        }

        // Expiry is set only on the success path, just before the loaded callback is posted.
        interstitialAd.setAdExpiry();

        ElmeliaLogger.d("medlogs", "InterstitialMediationManager.loadAdForShow() : " + winner);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialLoaded(interstitialAd);
                }
            }
        });

    }

    @Override
    protected void handleNoFill(final LVDOErrorCode reason, Mediator lastMediator) {
        // The base-class no-fill handling runs on every call, even when the listener was already
        // told the result and the rest is skipped.
        super.handleNoFill(reason, lastMediator);
        if (callbackFired)
            return;
        callbackFired = true;
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialFailed(interstitialAd, reason);
                }
            }
        });
    }

    @Override
    protected void prepareMediator(Partner partner, Mediator mediator) {
        // Routes this partner mediator's interstitial events to the onInterstitial methods of this
        // manager.
        MediatorListeners.setInterstitialListener(mediator, this);
    }

    protected void clear() {
        // With null or empty mediators, no partner resources or in-progress flags are released.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators,
                    adType);
        }
        // After this, showInterstitial can still report NO_FILL only through handleNoFill, whose
        // posted callback finds the listener null.
        interstitialAd = null;
        listener = null;


    }

    /**
     * Forwards the lifecycle only to the selected winner. Before a winner exists, this does
     * nothing.
     */
    public void onResume() {
        if(winner != null) {
            winner.resume();
        }
    }

    public void onPause() {
        if(winner != null) {
            winner.pause();

        }
    }
}
