/*
 * Turns the four InterstitialAd events into the mediator's interstitial or rewarded-video
 * callbacks. Which family is used depends on which constructor built the listener. The no-argument
 * constructor passes nulls to the base and leaves rewarded false.
 */
package com.elmelia.ads.mediation;

class MediationAdListener extends BaseAdListener {
    // forwards events of a Elmelia interstitial to the interstitial or rewarded video callbacks.
    private boolean rewarded;

    MediationAdListener() {
        super(null, null, (MediationInterstitialListener) null);
    }

    MediationAdListener(Mediator mediator, Partner partner, MediationInterstitialListener listener) {
        super(mediator, partner, listener);
        rewarded = false;
    }

    MediationAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener listener) {
        super(mediator, partner, listener);
        rewarded = true;
    }

    public void onAdLoaded(InterstitialAd ad) {
        if (rewarded)
            onRewardedVideoLoaded(mMediator, ad);
        else
            onInterstitialLoaded(mMediator, ad);
    }

    public void onAdFailed(InterstitialAd ad, LVDOConstants.LVDOErrorCode errorCode) {
        // For rewarded ads the error code is dropped, because the rewarded error callback takes
        // none.
        if (rewarded)
            onRewardedVideoShownError(mMediator, ad);
        else
            onInterstitialFailed(mMediator, ad, errorCode);
    }

    public void onAdShown(InterstitialAd ad) {
        if (rewarded)
            onRewardedVideoShown(mMediator, ad);
        else onInterstitialShown(mMediator, ad);
    }

    /**
     * Rewarded video has no click callback, so only interstitial clicks are forwarded.
     */
    public void onAdClicked(InterstitialAd ad) {
        if (!rewarded)
            onInterstitialClicked(mMediator, ad);
    }

    public void onAdClosed(InterstitialAd ad) {
        if (rewarded) {
            // A rewarded close counts as completion, so completed is reported first and dismissed
            // second.
            onRewardedVideoCompleted(mMediator, ad);
            onRewardedVideoDismissed(mMediator, ad);
        } else onInterstitialDismissed(mMediator, ad);
    }
}
