/*
 * Runs one rewarded-video load and show through the mediation base class and relays the outcomes
 * to a publisher listener. loadAd records the listener and starts the base load. prepareMediator
 * registers this object as each mediator's reward listener, so partner callbacks return here and
 * feed onMediatorFilled or onMediatorNoFill before onMediatorLoaded. The load outcome reaches the
 * listener through onWinnerSelected or handleNoFill, and winnerHandled lets only the first of
 * these notify it. Publisher callbacks are posted to the UI thread and read listener and
 * rewardedAd when they run, so after clear() they do nothing.
 */
package com.elmelia.ads.mediation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class RewardedMediationManager extends MediationManager implements MediationRewardVideoListener {
    /**
     * Set by whichever of onWinnerSelected or handleNoFill runs first. After that, neither
     * notifies the listener about the load again.
     */
    private boolean winnerHandled;
    private LVDORewardedAd rewardedAd;
    private RewardedAdListener listener;
    /**
     * Snapshot of the ad's reward details used by completion tracking. It stays null until
     * showRewardedAd or onRewardedVideoCompleted fills it.
     */
    private List<String> rewardDetails;

    RewardedMediationManager(Context context, LVDORewardedAd rewardedAd){
        super(context);
        this.context = context;
        this.rewardedAd = rewardedAd;
    }

    void loadAd(LVDOAdRequest request, String controlId, RewardedAdListener listener) {
        // adType is set first because the in-progress flags and the impression recording in this
        // class pass it.
        adType = "rewardvideo";
        this.listener = listener;
        super.loadRewarded(context, request, controlId);
    }

    void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the winner if it is ready. A winner that is not ready, or any exception (including a
     * null winner), ends in an INTERNAL_ERROR no-fill, reported as a show error once the load was
     * reported. Reward details are copied first so completion tracking uses the values in force at
     * show time.
     */
    void showRewardedAd() {
        try {
            if (rewardedAd != null) {
                rewardDetails = new ArrayList<>(rewardedAd.getRewardDetails());
            }

            if (winner.isAdReadyToShow()) {
                winner.showRewardedAd();
                return;
            }
        } catch (Exception ex) {
            ElmeliaLogger.e("RewardedMediationManager", "showRewardedAd() failed", ex);
        }

        if (winnerHandled) {
            // The load was already reported, so the no-fill below reaches no listener.
            onRewardedVideoShownError(winner, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
        handleNoFill(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, winner);
    }

    /**
     * Listener Methods
     */
    @Override
    public void onRewardedVideoLoaded(Mediator mediator, Object reward) {
        // Only prefetch loads clear the partner's in-progress flag here, while a failure clears it
        // in every case.
        if (isPrefetch()){
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }

        try {
            onMediatorFilled(mediator);
        } catch (Exception ex) {
            ElmeliaLogger.e("RewardedMediationManager", "onRewardedVideoLoaded() failed. mediator: " + mediator + " rewardAd: " + reward, ex);
        }
        // Sits outside the try so it still runs when onMediatorFilled throws.
        onMediatorLoaded(mediator, null);
    }

    @Override
    public void onRewardedVideoFailed(Mediator mediator, Object reward, LVDOConstants.LVDOErrorCode errorCode) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);

        try {
            onMediatorNoFill(mediator, errorCode);
        } catch (Exception ex) {
            ElmeliaLogger.e("RewardedMediationManager", "onRewardedVideoFailed() failed. mediator: " + mediator + " rewardAd: " + reward + " errorCode: " + errorCode, ex);
        }
        onMediatorLoaded(mediator, null);
    }

    @Override
    public void onRewardedVideoShown(Mediator mediator, Object reward) {
        try {
            // Records the impression against adType with the cap interval and limit. It then fires
            // the view-impression tracker for the winner, not for the mediator that reported the
            // show.
            ChocolateInitializer.recordImpression(context, adType, capInterval, capLimit);

            ElmeliaLogger.d("medlogs", "Rewarded Ad Shown from : " + mediator);
            LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.TrackingEvent.VIEW_IMPRESSION.getLabel());
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRewardedVideoShown(rewardedAd);
                }
            });
        } catch (Exception ex) {
            ElmeliaLogger.e("RewardedMediationManager", "onRewardedVideoShown() failed. mediator: " + mediator + " rewardAd: " + reward, ex);
        }
    }

    @Override
    public void onRewardedVideoShownError(Mediator mediator, Object reward, LVDOConstants.LVDOErrorCode errorCode) {
        ElmeliaLogger.d("medlogs", "Rewarded Ad Shown Error From : " + mediator);
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoShownError(rewardedAd, errorCode);
            }
        });
    }

    @Override
    public void onRewardedVideoDismissed(Mediator mediator, Object reward) {
        ElmeliaLogger.d("medlogs", "Rewarded Ad Dismissed from : " + mediator);

        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        // Resets the skip partner name through a static call on LVDORewardedAd once the ad closes.
        LVDORewardedAd.setSkipPartnerName(null);

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoDismissed(rewardedAd);
            }
        });

    }

    @Override
    public void onRewardedVideoCompleted(Mediator mediator, Object reward) {
        try {
            // Falls back to the ad's current details when showRewardedAd did not run first. In that
            // case the list is shared with the ad, not copied.
            if (this.rewardDetails == null) {
                this.rewardDetails = rewardedAd != null ? rewardedAd.getRewardDetails() : null;
            }
            ElmeliaLogger.d("medlogs", "Rewarded Completed from : " + mediator);
            // Fires completion tracking for the mediator that reported completion, using the
            // details chosen above and the s2sEnabled flag.
            LVDOAdUtil.fireRewardAdCompleteTrack(mediator, rewardDetails, s2sEnabled);

            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        ElmeliaLogger.d("RewardedMediationManager", "mLvdoRewardedAdListener: " + listener);
                        listener.onRewardedVideoCompleted(rewardedAd);
                    }
                }
            });
        } catch (Exception ex) {
            ElmeliaLogger.e("RewardedMediationManager", "onRewardedVideoCompleted() failed. mediator: " + mediator + " rewardAd: " + reward, ex);
        }
    }


    @Override
    protected void prepareMediator(Partner p, Mediator m) {
        // set ourself as the rewarded ad listener
        MediatorListeners.setRewardListener(m, this);
    }

    protected void clear() {
        // release the mediators and clear their in-progress request flags
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }

        // Nulling these fields makes any callback still queued on the UI thread do nothing.
        rewardedAd = null;
        listener = null;
    }

    @Override
    protected void onWinnerSelected(Mediator winnerMediator) {
        // Stops a second winner, or a winner that follows an already reported no-fill, from
        // reporting the load again.
        if (winnerHandled) return;
        winnerHandled = true;

        if (rewardedAd == null) {
            ElmeliaLogger.e("medlogs", "loadAdForShow() failed since mLvdoRewardedAd is null");
            handleNoFill(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, winnerMediator);
            return;
        }

        // The expiry is set before the loaded callback is posted, so the publisher never receives
        // a loaded ad without one.
        rewardedAd.setAdExpiry();
        ElmeliaLogger.d("medlogs", "Rewarded AD Winner from : " + winnerMediator);

        // fulfill load attempt
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoLoaded(rewardedAd);
            }
        });
    }

    /**
     * onPause pauses the winner and onResume resumes it. Both do nothing before a
     * winner exists.
     */
    public void onPause() {
        if (winner != null) {
            winner.pause();
        }
    }

    public void onResume() {
        if (winner != null) {
            winner.resume();
        }
    }

    @Override
    protected void handleNoFill(final LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
        // The base handling always runs. Only the publisher notification is limited to the first
        // load outcome, so a show-time no-fill from showRewardedAd reaches no listener.
        super.handleNoFill(errorCode, mediator);
        if (winnerHandled) return;
        winnerHandled = true;
        ElmeliaLogger.d("medlogs", "Reward AD Error From : " + errorCode);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoFailed(rewardedAd, errorCode);
            }
        });
    }

}
