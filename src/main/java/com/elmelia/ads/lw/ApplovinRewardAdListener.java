/*
 * Receives AppLovin SDK callbacks for one rewarded video and turns the lifecycle events into the
 * inherited BaseAdListener reward callbacks, each passed the mediator held by the base class. Load
 * success, load failure, display, dismissal and fully watched playback are forwarded. Reward
 * verification, over-quota, rejection, validation failure, decline, playback start and clicks are
 * only logged. A load failure's integer code is first mapped to an LVDOErrorCode.
 */
package com.elmelia.ads.lw;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationRewardVideoListener;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

import java.util.Map;

class ApplovinRewardAdListener extends BaseAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener,
        AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

    private static final String TAG = "ApplovinRewardAd";

    ApplovinRewardAdListener(Mediator mediator, Partner partner,
                           MediationRewardVideoListener listener) {
        super(mediator, partner, listener);
    }

    /**
     * Only logs the reward; nothing reaches the mediator here, so a granted reward is signalled
     * through videoPlaybackEnded instead. A key missing from the map is logged as null.
     */
    @Override
    public void userRewardVerified(AppLovinAd ad, Map map) {
        String currency = (String) map.get("currency");
        String amount = (String) map.get("amount");
        ElmeliaLogger.d(TAG,"Reward for Applovin Ad Amount is..." + amount + "...name of reward..." + currency );
    }

    @Override
    public void userOverQuota(AppLovinAd ad, Map map) {
        ElmeliaLogger.v(TAG, "Rewarded video user over quota.");
    }

    @Override
    public void userRewardRejected(AppLovinAd ad, Map map) {
        ElmeliaLogger.v(TAG, "Rewarded video user reward rejected.");
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int errorCode) {
        ElmeliaLogger.v(TAG, "Rewarded video user validation request failed with error code..." + errorCode);
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd ad) {
        ElmeliaLogger.v(TAG, "Rewarded video user declined to view ad.");
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        ElmeliaLogger.v(TAG, "Rewarded video loaded.");
        // Hands the loaded AppLovin ad object to the base class so later callbacks can refer to
        // the same ad.
        onRewardedVideoLoaded(mMediator, ad);
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        ElmeliaLogger.v(TAG, "Rewarded video failed." + errorCode);
        final LVDOConstants.LVDOErrorCode networkError;
        // Map AppLovin error codes to the mediation error codes
        switch(errorCode) {
            case 204:
                networkError = LVDOConstants.LVDOErrorCode.NO_FILL;
                break;
            case -103:
                networkError = LVDOConstants.LVDOErrorCode.NETWORK_ERROR;
                break;
            case -900:
                networkError = LVDOConstants.LVDOErrorCode.INVALID_REQUEST;
                break;
            // Any code other than the three listed ones, for example -1, is reported as
            // INTERNAL_ERROR.
            default:
                networkError = LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
        }
        // No ad object exists when loading fails, so null is passed in place of the ad.
        onRewardedVideoFailed(mMediator, null, networkError);
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        ElmeliaLogger.v(TAG, "Rewarded video playback Began.");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        ElmeliaLogger.v(TAG, "Rewarded video playback ended and full played " + fullyWatched);
        // A partial view, for example 60 percent with fullyWatched false, sends no completion, so
        // the mediator hears of the reward only after the whole video is watched.
        if (fullyWatched) {
            onRewardedVideoCompleted(mMediator, ad);
        }
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        ElmeliaLogger.v(TAG, "Rewarded video ad displayed.");
        onRewardedVideoShown(mMediator, ad);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        ElmeliaLogger.v(TAG, "Rewarded video ad hidden.");
        // Hiding the ad is reported as a dismissal whether or not the video was completed.
        onRewardedVideoDismissed(mMediator, ad);
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        // A click is logged with the ad type's label but is not forwarded to the mediator.
        ElmeliaLogger.v(TAG, "Rewarded video ad clicked." + ad.getType().getLabel());
    }
}
