/*
 * A do-nothing RewardedAdListener: each callback only writes one debug log line, tagged
 * "DummyRewardedListener" and naming the callback, and never reads the ad or error code it
 * receives. It keeps no state, so one instance can be shared, and onPrefetchDone does nothing at
 * all.
 */
package com.elmelia.ads.mediation;

/**
 * The class and its constructor are package-private, so only code in this package can create or
 * name it.
 */
class DummyRewardedAdListener implements RewardedAdListener{
    DummyRewardedAdListener(){
    }

    @Override
    public void onRewardedVideoLoaded(LVDORewardedAd rewardedAd) {
        ElmeliaLogger.d("DummyRewardedListener", "onRewardedVideoLoaded");
    }

    @Override
    public void onRewardedVideoFailed(LVDORewardedAd rewardedAd, LVDOConstants.LVDOErrorCode errorCode) {
        ElmeliaLogger.d("DummyRewardedListener", "onRewardedVideoFailed");
    }

    @Override
    public void onRewardedVideoShown(LVDORewardedAd rewardedAd) {
        ElmeliaLogger.d("DummyRewardedListener", "onRewardedVideoShown");
    }

    @Override
    public void onRewardedVideoShownError(LVDORewardedAd rewardedAd, LVDOConstants.LVDOErrorCode errorCode) {
        ElmeliaLogger.d("DummyRewardedListener", "onRewardedVideoShownError");
    }

    @Override
    public void onRewardedVideoDismissed(LVDORewardedAd rewardedAd) {
        ElmeliaLogger.d("DummyRewardedListener", "onRewardedVideoDismissed");
    }

    @Override
    public void onRewardedVideoCompleted(LVDORewardedAd rewardedAd) {
        ElmeliaLogger.d("DummyRewardedListener", "onRewardedVideoCompleted");
    }

    // Called by LVDORewardedAd.internalPrefetch when the prefetch has loaded or failed.
    void onPrefetchDone() {
    }
}
