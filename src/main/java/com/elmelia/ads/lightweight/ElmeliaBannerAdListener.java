/*
 * Maps ElmeliaBanner's load, failure, click and close callbacks onto the matching BaseAdListener
 * banner methods, passing the banner and error code through unchanged. The interstitial callbacks
 * of AdLoadListener are left empty, because only banner events are handled here.
 */
package com.elmelia.ads.lightweight;

/**
 * <p>
 * Listener for banner view
 */

public class ElmeliaBannerAdListener extends BaseAdListener implements AdLoadListener {

    ElmeliaBannerAdListener(Mediator elmeliaMediator, Partner partner, MediationBannerListener listener) {
         super(elmeliaMediator, partner, listener);
    }


    @Override
    public void onBannerLoadAdSuccess(ElmeliaBanner elmeliaBanner) {
        onBannerAdLoaded(elmeliaBanner);
    }

    @Override
    public void onBannerLoadAdFailed(ElmeliaBanner elmeliaBanner, LVDOConstants.LVDOErrorCode lvdoErrorCode) {
        onBannerAdFailed(elmeliaBanner, lvdoErrorCode);
    }

    @Override
    public void onBannerLoadAdClicked(ElmeliaBanner elmeliaBanner) {
        onBannerAdClicked(elmeliaBanner);
    }

    @Override
    public void onBannerLoadAdClosed(ElmeliaBanner elmeliaBanner) {
        onBannerAdClosed(elmeliaBanner);
    }

    /**
     * Interstitial events do nothing here; ElmeliaInterstitialListener routes that format.
     */
    @Override
    public void onInterstitialLoadAdSuccess(InterstitialAd interstitialAd) {
    }

    @Override
    public void onInterstitialLoadAdFailed(InterstitialAd ad, LVDOConstants.LVDOErrorCode error) {
    }

    @Override
    public void onInterstitialLoadAdClicked(InterstitialAd ad) {
    }

    @Override
    public void onInterstitialAdShown(InterstitialAd ad) {
    }

    @Override
    public void onInterstitialAdDismissed(InterstitialAd ad) {
    }
}
