/*
 * Supplies a rewarded video listener whose eight callbacks each write one debug line under a
 * single tag and drop their arguments.
 */
package com.elmelia.ads.lw;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import com.elmelia.ads.mediation.ElmeliaLogger;

/**
 * Listener installed on the shared rewarded video instance by nativePrefetch. Every callback only
 * logs, so a prefetched ad raises no mediation events until loadRewardedAd installs its own
 * listener.
 */
public class GoogleFakeRewardedAdListener implements RewardedVideoAdListener {

	/**
	 * A tag separate from GoogleMediator's lets prefetch logs be filtered on their own.
	 */
	private static final String TAG = "GoogleMediatorNP";

	@Override
	public void onRewardedVideoAdLoaded() {
		ElmeliaLogger.d(TAG, "nativePrefech() onRewardedVideoAdLoaded()");
	}

	@Override
	public void onRewardedVideoAdOpened() {
		ElmeliaLogger.d(TAG, "nativePrefech() onRewardedVideoAdOpened()");
	}

	@Override
	public void onRewardedVideoStarted() {
		ElmeliaLogger.d(TAG, "nativePrefech() onRewardedVideoStarted()");
	}

	@Override
	public void onRewardedVideoAdClosed() {
		ElmeliaLogger.d(TAG, "nativePrefech() onRewardedVideoAdClosed()");
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		// The reward item is neither stored nor passed on, so a reward earned under this listener
		// reaches no mediation listener.
		ElmeliaLogger.d(TAG, "nativePrefech() onRewarded()");
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		ElmeliaLogger.d(TAG,	"nativePrefech() onRewardedVideoAdLeftApplication()");
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// The error code is dropped, and an instance left unloaded makes loadRewardedAd request
		// the ad again.
		ElmeliaLogger.d(TAG,	"nativePrefech() onRewardedVideoAdFailedToLoad()");
	}
	
	@Override
	public void onRewardedVideoCompleted() {
		ElmeliaLogger.d(TAG,	"nativePrefech() onRewardedVideoCompleted()");
	}
}
