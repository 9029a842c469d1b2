/*
 * Answers each interstitial ad callback by writing one debug log entry, tagged
 * "DummyInterstialListener" with the callback's name, and reads neither the ad nor the error code
 * passed in.
 */
package com.elmelia.ads.mediation;

/**
 * Listener that only logs each callback at debug level and takes no other action on the ad.
 */
class DummyInterstitialListener implements LVDOInterstitialListener {
	
	@Override
	public void onInterstitialLoaded(LVDOInterstitialAd ad) {
		ElmeliaLogger.d("DummyInterstialListener", "onInterstitialLoaded");
	}

	@Override
	public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode errorCode) {
		// The error code is ignored, so a failure logs the same line whatever its cause.
		ElmeliaLogger.d("DummyInterstialListener", "onInterstitialFailed");
	}

	@Override
	public void onInterstitialShown(LVDOInterstitialAd ad) {
		ElmeliaLogger.d("DummyInterstialListener", "onInterstitialShown");
	}

	@Override
	public void onInterstitialClicked(LVDOInterstitialAd ad) {
		ElmeliaLogger.d("DummyInterstialListener", "onInterstitialClicked");
	}

	@Override
	public void onInterstitialDismissed(LVDOInterstitialAd ad) {
		ElmeliaLogger.d("DummyInterstialListener", "onInterstitialDismissed");
	}
}
