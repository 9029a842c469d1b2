package com.elmelia.ads.lightweight;

/**
 * Listener interface for objects which initiate request for Reward Ad and listen callbacks.
 */
public interface MediationRewardVideoListener {

    /**
     * Invoke when Reward video is received and ready to show
     *
     * @param mediator
     */
    public void onRewardedVideoLoaded(Mediator mediator, Object adapterOrView);

    /**
     * Invoke when reward video failed
     *
     * @param mediator
     * @param lvdoErrorCode
     */
    public void onRewardedVideoFailed(Mediator mediator, Object adapterOrView, LVDOConstants.LVDOErrorCode lvdoErrorCode);

    /**
     * Invoke when Reward Ad shown on screen
     *
     * @param mediator
     */
    public void onRewardedVideoShown(Mediator mediator, Object adapterOrView);

    /**
     * Invoke when user close Reward Ad and try to show next Ad
     *
     * @param mediator
     */
    public void onRewardedVideoShownError(Mediator mediator, Object adapterOrView, LVDOConstants.LVDOErrorCode lvdoErrorCode);

    /**
     * Invoke when Reward video dismissed without completion
     *
     * @param mediator
     */
    public void onRewardedVideoDismissed(Mediator mediator, Object adapterOrView);

    /**
     * Invoke when Reward Ad played completely
     *
     * @param mediator
     */
    public void onRewardedVideoCompleted(Mediator mediator, Object adapterOrView);

}
