/*
 * Translates Facebook rewarded video callbacks into mediation reward-video events, passing the
 * owning Mediator with each one. FacebookMediator.loadRewardedAd creates one listener for each
 * load. Load, completion and close are forwarded to mediation, the shown event comes from the
 * impression callback, and errors are folded into LVDO codes like those of the other Facebook
 * listeners.
 */
package com.elmelia.ads.lw;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAdListener;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationRewardVideoListener;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

class FacebookRewardedListener extends BaseAdListener implements RewardedVideoAdListener {
    private static final String TAG = "FacebookNativeAd";

    FacebookRewardedListener(Mediator mediator,
                             Partner partner,
                             MediationRewardVideoListener rewardVideoListener) {
        super(mediator, partner, rewardVideoListener);
    }

    public void onError(Ad ad, AdError adError) {
        ElmeliaLogger.d(TAG, "Facebook Rewarded Ad Error : " + adError.getErrorMessage() + " "
                + adError.getErrorCode() );

        // For example, SERVER_ERROR_CODE becomes INVALID_REQUEST, and unlisted codes become
        // INTERNAL_ERROR.
        switch (adError.getErrorCode()){
            case AdError.NETWORK_ERROR_CODE:
                super.onRewardedVideoFailed(mMediator,this,LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
                break;
            case AdError.NO_FILL_ERROR_CODE:
            case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                super.onRewardedVideoFailed(mMediator,this,LVDOConstants.LVDOErrorCode.NO_FILL);
                break;
            case AdError.SERVER_ERROR_CODE:
                super.onRewardedVideoFailed(mMediator,this,LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
                break;
            case AdError.INTERNAL_ERROR_CODE:
            default:
                super.onRewardedVideoFailed(mMediator,this,LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                break;
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        // The close callback carries no Ad, so null goes up as the ad argument.
        super.onRewardedVideoDismissed(mMediator,null);
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Completion is reported as its own event, separate from close, and also passes a null ad.
        super.onRewardedVideoCompleted(mMediator,null);
    }

    public void onAdLoaded(Ad ad) {
        // The loaded Facebook Ad object is passed up as it is.
        super.onRewardedVideoLoaded(mMediator,ad);
    }

    /**
     * Clicks are only logged and are not forwarded to the mediation listener.
     */
    public void onAdClicked(Ad ad) {
        ElmeliaLogger.d(TAG, "Facebook Rewarded Ad Clicked");
    }

    /**
     * The impression is Facebook's only sign that the rewarded video is on screen, so it is reported as shown.
     */
    public void onLoggingImpression(Ad ad) {
        ElmeliaLogger.d(TAG, "Facebook Rewarded Ad Logging Impression");
        super.onRewardedVideoShown(mMediator, ad);
    }
}
