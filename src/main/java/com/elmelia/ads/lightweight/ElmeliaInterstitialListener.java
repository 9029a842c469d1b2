/*
 * Routes InterstitialAd callbacks to either the rewarded-video or the interstitial methods of
 * BaseAdListener. The choice is fixed by the rewarded flag, which the constructor overload sets:
 * false for a MediationInterstitialListener and true for a MediationRewardVideoListener. Each
 * forwarded event passes the inherited mMediator along. Banner callbacks are ignored.
 */
package com.elmelia.ads.lightweight;

/**
 * <p>
 * Listener for Interstitial and Rewarded Interstitial
 */

public class ElmeliaInterstitialListener extends BaseAdListener implements AdLoadListener {
    private boolean rewarded;
    ElmeliaInterstitialListener(Mediator elmeliaMediator, Partner partner, MediationInterstitialListener listener) {
         super(elmeliaMediator, partner, listener);
        this.rewarded = false;

    }

    ElmeliaInterstitialListener(Mediator elmeliaMediator, Partner partner, MediationRewardVideoListener elmeliaRewardedListener) {
         super(elmeliaMediator, partner, elmeliaRewardedListener);
        this.rewarded = true;
    }


    /**
     * Banner events fall outside the formats this listener serves and do nothing.
     */
    @Override
    public void onBannerLoadAdSuccess(ElmeliaBanner elmeliaBanner) {
    }

    @Override
    public void onBannerLoadAdFailed(ElmeliaBanner elmeliaBanner, LVDOConstants.LVDOErrorCode lvdoErrorCode) {
    }

    @Override
    public void onBannerLoadAdClicked(ElmeliaBanner elmeliaBanner) {
    }

    @Override
    public void onBannerLoadAdClosed(ElmeliaBanner elmeliaBanner) {
    }

    @Override
    public void onInterstitialLoadAdSuccess(InterstitialAd interstitialAd) {
        if(rewarded) {
            onRewardedVideoLoaded(mMediator, interstitialAd);
        }else {
            onInterstitialLoaded(mMediator, interstitialAd);
        }
    }

    @Override
    public void onInterstitialLoadAdFailed(InterstitialAd ad, LVDOConstants.LVDOErrorCode error) {
        if(rewarded){
            onRewardedVideoFailed(mMediator, ad, error);
        }else{
            onInterstitialFailed(mMediator, ad, error);
        }
    }

    @Override
    public void onInterstitialLoadAdClicked(InterstitialAd ad) {
        // Clicks are reported only for plain interstitials; a rewarded ad's click is dropped.
        if(!rewarded){
            onInterstitialClicked(mMediator, ad);
        }
    }

    @Override
    public void onInterstitialAdShown(InterstitialAd ad) {
        if(rewarded) {
            onRewardedVideoShown(mMediator, ad);
        }else {
            onInterstitialShown(mMediator, ad);
        }
    }

    @Override
    public void onInterstitialAdDismissed(InterstitialAd ad) {
        // For a rewarded ad, completion is reported first and then dismissal, so every dismissed
        // rewarded ad is also counted as completed.
        if(rewarded) {
            onRewardedVideoCompleted(mMediator, ad);
            onRewardedVideoDismissed(mMediator, ad);
        }else {
            onInterstitialDismissed(mMediator, ad);
        }
    }
}
