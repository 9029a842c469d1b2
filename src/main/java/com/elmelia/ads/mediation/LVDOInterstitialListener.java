/*
 * Callbacks through which an interstitial ad reports its load, failure, show, click and dismissal,
 * each passing the ad itself.
 */
package com.elmelia.ads.mediation;

public interface LVDOInterstitialListener {
    public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd);
    /**
     * Also called for throttled requests, an uninitialized SDK, and expired or already-shown ads,
     * each with its own error code.
     */
    public void onInterstitialFailed(LVDOInterstitialAd interstitialAd, LVDOConstants.LVDOErrorCode errorCode);
    public void onInterstitialShown(LVDOInterstitialAd interstitialAd);
    public void onInterstitialClicked(LVDOInterstitialAd interstitialAd);
    public void onInterstitialDismissed(LVDOInterstitialAd interstitialAd);
}
