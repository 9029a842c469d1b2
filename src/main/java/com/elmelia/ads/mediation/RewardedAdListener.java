/*
 * Callbacks for rewarded video events, each passing the LVDORewardedAd involved. Loading and
 * showing each have their own failure method, which carries an LVDOErrorCode.
 */
package com.elmelia.ads.mediation;

/**
 * Interface in between Consumer and Mediation
 * 
 *
 */
public interface RewardedAdListener {

    public void onRewardedVideoLoaded(LVDORewardedAd rewardedVideo);
    public void onRewardedVideoFailed(LVDORewardedAd rewardedVideo, LVDOConstants.LVDOErrorCode lvdoErrorCode);
    public void onRewardedVideoShown(LVDORewardedAd rewardedVideo);
    /**
     * Separate from onRewardedVideoFailed: this one reports a failure while showing, not while
     * loading.
     */
    public void onRewardedVideoShownError(LVDORewardedAd rewardedVideo, LVDOConstants.LVDOErrorCode lvdoErrorCode);
    public void onRewardedVideoDismissed(LVDORewardedAd rewardedVideo);
    public void onRewardedVideoCompleted(LVDORewardedAd rewardedVideo);


}
