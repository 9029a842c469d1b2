/*
 * Runs a "preroll" ad auction through the inherited mediation flow, shows the winning partner's ad
 * inside the PreRollVideoAd view, then hands off to main-content playback. loadPrerollAd stores
 * the content settings and starts the load. Partner callbacks arrive through the
 * MediationPrerollVideoListener methods, which clear request-in-progress state and feed results
 * back to the base class. showAd needs a ready winner from that load; without one it reports
 * NO_FILL and plays the content at once. The single videoPlayer field is released before each new
 * player is built and again on clear.
 */
package com.elmelia.ads.lightweight;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

/**
 * Preroll mediation manager of PreRollVideoAd: runs the "preroll" auction, shows the winner in the
 * view and, once the ad completes (or there is none), plays the main content inline or in a
 * full-screen dialog.
 */
class MediationManager extends BaseMediationManager implements MediationPrerollVideoListener {

    private PreRollVideoAd preRollAd;
    private PrerollAdListener listener;
    private String videoPath;
    private MainContentVideoPlayer videoPlayer;
    /**
     * Read by playMainContent: true puts the content in a full-screen dialog, false replaces the
     * preroll view's children with the player.
     */
    boolean mainContentFullscreen;

    MediationManager(Context context, PreRollVideoAd preRollAd, boolean fullscreen) {
        super(context);
        this.preRollAd = preRollAd;
        this.mainContentFullscreen = fullscreen;
    }

    void loadPrerollAd(Context context, LVDOAdRequest request, String adUnitId, LVDOAdSize size, String videoPath,
                       MediaController mediaController, PrerollAdListener listener) {
        // adType is set before loading because the state-manager calls in the callbacks and in
        // clear are keyed by it.
        adType = "preroll";
        setPrerollContent(context, size, videoPath, mediaController, listener);
        // Content settings are stored first, so they are in place when a partner completes and
        // startMainContent runs.
        loadWithOptions(context, request, adUnitId, size, "", mediaController);
    }

    /**
     * Only overwrites the inherited context, adSize and mediaController fields plus this class's
     * own fields; it does not start a load.
     */
    void setPrerollContent(Context context, LVDOAdSize size, String videoPath, MediaController mediaController,
                           PrerollAdListener listener) {
        this.context = context;
        this.adSize = size;
        this.videoPath = videoPath;
        this.mediaController = mediaController;
        this.listener = listener;
    }

    void setPrerollAdListener(PrerollAdListener listener) {
        this.listener = listener;
    }

    void setPrerollView(PreRollVideoAd preRollAd) {
        this.preRollAd = preRollAd;
    }

    void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
    }

    /**
     * Plays the main content, without an ad.
     */
    void startMainContent() {
        // Both showAd's fallback and onPrerollAdCompleted reach playback through this
        // runOnUiThread post.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playMainContent();
            }
        });
    }

    /**
     * Shows the winner ("vi" tracked); without a ready winner reports NO_FILL and plays the main
     * content.
     */
    void showAd() {
        // winner is chosen by the base-class auction; the "vi" impression is tracked before the
        // partner is asked to show.
        if (winner != null && winner.isAdReadyToShow()) {
            LVDOAdUtil.fireImpressionOrClickTrack(winner, "vi");
            winner.showPreRollAd(preRollAd);
        } else {
            // The overridden reportError also calls onPrerollAdFailed with a null mediator, so the
            // listener sees the failure before any main-content callbacks.
            reportError(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            startMainContent();
        }
    }

    private void playMainContent() {
        // Releasing first means a repeated call replaces the player, and the field only ever holds
        // the latest one.
        releasePlayer();
        videoPlayer = new MainContentVideoPlayer(context, listener, videoPath);
        videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        if (mainContentFullscreen) {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(videoPlayer);
            // The dialog is not kept in a field, so dismissing it is the only path here that
            // releases the full-screen player.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    releasePlayer();
                }
            });
            dialog.show();
        } else {
            // Only this inline branch uses preRollAd, so a null view fails here but not in
            // full-screen mode.
            preRollAd.removeAllViews();
            preRollAd.addView(videoPlayer);
        }
        // Playback starts only after the player is attached, in either branch.
        videoPlayer.startPlayback();
    }

    private void releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer.releasePlayer();
            videoPlayer = null;
        }
    }

    @Override
    protected void startMediator(Mediator mediator) {
        // Reports the load to the listener but shows nothing; showing waits for showAd.
        if (preRollAd != null) {
            preRollAd.resetExpiry();
        }
        if (listener != null) {
            listener.onPrerollAdLoaded(preRollAd);
        }
    }

    @Override
    protected void reportError(LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
        super.reportError(errorCode, mediator);
        if (listener != null) {
            listener.onPrerollAdFailed(preRollAd, errorCode);
        }
    }

    @Override
    protected void requestFromPartner(Partner partner, Mediator mediator) {
        // Registers this object so the partner's preroll callbacks below are routed here.
        MediatorFacade.setPrerollListener(mediator, this);
    }

    @Override
    protected void clear() {
        // The guard skips cleanup when no bidding mediators were set or the list is empty.
        if (biddingMediators != null && !biddingMediators.isEmpty()) {
            LVDOAdUtil.clearMediatorResources(biddingMediators);
            MediationStateManager.clearAdRequestInProgress(biddingMediators, adType);
        }
        releasePlayer();
    }

    @Override
    public void onPrerollAdLoaded(Mediator mediator, View view) {
        // On success the in-progress flag is cleared only for prefetch; failure and completion
        // clear it every time.
        if (isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
        }
        // Availability is recorded before the result, and true marks this partner as a success for
        // the auction.
        onMediatorAvailable(mediator);
        onMediatorResult(mediator, view, true);
    }

    @Override
    public void onPrerollAdFailed(Mediator mediator, View view, LVDOConstants.LVDOErrorCode errorCode) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
        onMediatorFailed(mediator, errorCode);
        onMediatorResult(mediator, view, false);
    }

    @Override
    public void onPrerollAdShown(Mediator mediator, View view) {
        if (listener != null) {
            listener.onPrerollAdShown(preRollAd);
        }
    }

    @Override
    public void onPrerollAdClicked(Mediator mediator, View view) {
        // The "cl" click is tracked before the listener is told.
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, "cl");
        if (listener != null) {
            listener.onPrerollAdClicked(preRollAd);
        }
    }

    @Override
    public void onPrerollAdCompleted(Mediator mediator, View view) {
        // Clears the flag and notifies the listener, then switches to main content, so completion
        // always leads into playback.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, false);
        if (listener != null) {
            listener.onPrerollAdCompleted(preRollAd);
        }
        startMainContent();
    }

    @Override
    public void onMainContentPrepared(Mediator mediator, MediaPlayer mediaPlayer) {
        // The main-content callbacks only forward to the listener and ignore the mediator.
        if (listener != null) {
            listener.onPrepareMainContent(mediaPlayer);
        }
    }

    @Override
    public void onMainContentCompleted(Mediator mediator, MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onCompleteMainContent(mediaPlayer);
        }
    }

    @Override
    public void onMainContentFailed(Mediator mediator, MediaPlayer mediaPlayer, int errorCode) {
        if (listener != null) {
            listener.onErrorMainContent(mediaPlayer, errorCode);
        }
    }
}
