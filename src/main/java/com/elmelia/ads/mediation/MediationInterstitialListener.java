package com.elmelia.ads.mediation;

/**
 * Listener interface for objects which initiate request for Interstitial Ad and listen callbacks.
 */
public interface MediationInterstitialListener {

    /**
     * Invoke when request is succeeded
     *
     * @param mediator
     */
    public void onInterstitialLoaded(Mediator mediator, Object object);

    /**
     * Invoke when request is failed
     *
     * @param lvdoErrorCode
     */
    public void onInterstitialFailed(Mediator mediator, Object object, LVDOConstants.LVDOErrorCode lvdoErrorCode);

    /**
     * Invoke when Ad is shown
     *
     * @param mediator
     */
    public void onInterstitialShown(Mediator mediator, Object object);

    /**
     * Invoke when user click on Ad
     *
     * @param mediator
     */
    public void onInterstitialClicked(Mediator mediator, Object object);

    /**
     * Invoke when user click close button
     *
     * @param mediator
     */
    public void onInterstitialDismissed(Mediator mediator, Object object);

}
