package com.elmelia.ads.lw;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.MediationRewardVideoListener;
import com.elmelia.ads.mediation.Partner;

/**
 * Bridges Chartboost rewarded-video callbacks to BaseAdListener; rewardListener is the object
 * handed to Chartboost.setDelegate.
 */
class ChartboostRewardAdListener extends BaseAdListener {

    private static final String TAG = "ChartboostListener";
    /**
     * Set by the first cache or load-failure callback. Later ones are dropped, so each listener
     * reports at most one load outcome. The mediator builds a new listener on every reward load.
     */
    private boolean isRewardAdLoadedOrFailed;

    ChartboostRewardAdListener(ChartboostMediator mediator, Partner partner,
                               MediationRewardVideoListener mediationListener) {
        super(mediator, partner, mediationListener);
    }

    ChartboostRewardListener rewardListener = new ChartboostRewardListener();

    class ChartboostRewardListener extends ChartboostDelegate
    {

        /**
         * Called after a rewarded video has been cached.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCacheRewardedVideo(String location) {
            if (!isRewardAdLoadedOrFailed) {
                isRewardAdLoadedOrFailed = true;
                ElmeliaLogger.d(TAG, "didCacheRewardedVideo");
                onRewardedVideoLoaded(mMediator, null);
            }
        }

        /**
         * Called after a load attempt for a rewarded video has failed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            // Logged before the guard, so repeated errors still reach the log.
            ElmeliaLogger.d(TAG, "CBImpressionError : "+error);
            if (!isRewardAdLoadedOrFailed) {
                isRewardAdLoadedOrFailed = true;
                ElmeliaLogger.d(TAG, "didFailToLoadRewardedVideo : "+error);
                // A missing host activity is reported as a show error, not a load failure; every
                // other error goes through errorCodeFrom.
                if (error == CBError.CBImpressionError.NO_HOST_ACTIVITY)
                    onRewardedVideoShownError(mMediator, null);
                else
                    onRewardedVideoFailed(mMediator, null, ChartboostMediator.errorCodeFrom(error));

            }
        }

        /**
         * Called after a rewarded video has been displayed on the screen.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didDisplayRewardedVideo(String location) {
            // Shown, completed and dismissed are not guarded, so every such SDK callback is
            // forwarded.
            ElmeliaLogger.d(TAG, "didDisplayRewardedVideo");
            onRewardedVideoShown(mMediator, null);
        }

        /**
         * Called after a rewarded video has been completed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            // The reward amount is ignored; only completion is reported.
            ElmeliaLogger.d(TAG, "didCompleteRewardedVideo");
            onRewardedVideoCompleted(mMediator, null);
        }

        /**
         * Called after a rewarded video has been closed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCloseRewardedVideo(String location) {
            // Close is only logged; the dismiss callback is what gets forwarded.
            ElmeliaLogger.d(TAG, "didCloseRewardedVideo " + location);
        }

        /**
         * Called after a rewarded video has been dismissed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didDismissRewardedVideo(String location) {
            ElmeliaLogger.d(TAG, "didDismissRewardedVideo");
            onRewardedVideoDismissed(mMediator, null);
        }

    }
}
