/*
 * Callbacks through which the ad loaders report banner and interstitial events; AdFetcherTask
 * calls the load success and load failure methods, passing the ad and, on failure, an error code.
 */
package com.elmelia.ads.lightweight;

import com.elmelia.ads.lightweight.LVDOConstants.LVDOErrorCode;

/**
 * AdLoad listener
 *
 */
interface AdLoadListener {

    void onBannerLoadAdSuccess(ElmeliaBanner banner);

    void onBannerLoadAdClicked(ElmeliaBanner banner);

    void onBannerLoadAdClosed(ElmeliaBanner banner);

    void onBannerLoadAdFailed(ElmeliaBanner elmeliaView, LVDOErrorCode lvdoErrorCode);

    void onInterstitialLoadAdSuccess(InterstitialAd vdo);

    void onInterstitialLoadAdClicked(InterstitialAd vdo);

    void onInterstitialAdShown(InterstitialAd vdo);

    void onInterstitialAdDismissed(InterstitialAd vdo);

    void onInterstitialLoadAdFailed(InterstitialAd vdo, LVDOErrorCode lvdoErrorCode);
}
