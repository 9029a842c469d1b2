/*
 * Mediates one preroll video ad and then plays the publisher's main content video. load or setup
 * stores the context, size, content URI, MediaController and PrerollAdListener. Partner mediators
 * report through the MediationPrerollVideoListener methods registered in prepareMediator.
 * onWinnerSelected sends one loaded callback, guarded by loadReported. showAd either shows the
 * winner or reports NO_FILL and starts the main content. Main content also starts when the ad
 * completes, or when it fails after the load was reported. Depending on fullscreen, it plays in a
 * fullscreen Dialog or inline inside preRollAd, and clear releases the mediators, views and
 * player.
 */
package com.elmelia.ads.mediation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.elmelia.ads.mediation.LVDOConstants.LVDOErrorCode;
import com.elmelia.ads.mediation.LVDOConstants.TrackingEvent;

class PrerollMediationManager extends MediationManager implements MediationPrerollVideoListener {

    /**
     * Serves both as the ad object given to the listener and as the container that
     * attachVideoInline fills with the main-content player.
     */
    private PreRollVideoAd preRollAd;
    private PrerollAdListener listener;
    /**
     * Holds the player made by the latest createVideoPlayer call. It is destroyed by clear or by
     * dismissal of the fullscreen dialog.
     */
    private AbstractContentVideoPlayer videoPlayer;
    /**
     * True from the first loaded callback until handleNoFill clears it. It decides whether a later
     * failure must also start the main content.
     */
    private boolean loadReported;


    PrerollMediationManager(Context context,
            PreRollVideoAd preRollAd,
            boolean fullscreen) {

        super(context);
        this.preRollAd = preRollAd;
        // The fullscreen base field picks the dialog path over the inline path wherever the main
        // content starts.
        this.fullscreen = fullscreen;
        this.loadReported = false;
    }

    /**
     * Posts to the UI thread, and the listener is read when the runnable runs. view may be null
     * when preRollAd is null.
     */
    private void reportFailure(final View view, final LVDOErrorCode errorCode) {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrerollAdFailed(view, errorCode);
                }

            }
        });
    }

    private void createFullScreenDialog() {
        // The dialog is built on context, so context must be able to host a window. isActivityGone
        // guards only the show call below.
        Dialog fullscreenDialog = new Dialog(context,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        fullscreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout layout = new RelativeLayout(context);

        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));

        createVideoPlayer();
        // An Android View can have only one parent, so any existing parent is emptied before the
        // player is added to the new layout.
        ViewGroup parent = (ViewGroup)videoPlayer.getParent();
        if(parent != null) {
            parent.removeAllViews();
        }
        layout.addView((View) videoPlayer);

        fullscreenDialog.setContentView(layout);

        fullscreenDialog.setOnDismissListener(new DialogInterface
                .OnDismissListener() {
            // Closing the dialog counts as finishing the main content and reports a null
            // MediaPlayer, then destroys the player.
            @Override public void onDismiss(DialogInterface dialog) {
                ElmeliaLogger.d("PrerollMediationManager", "Fullscreen Dialog dismissed");
                if(listener != null) {
                    listener.onCompleteMainContent(null);
                }
                if(videoPlayer != null) {
                    videoPlayer.destroy();
                }
            }
        });
        // If the activity is finishing or destroyed, the dialog is built but never shown.
        if(!isActivityGone()) {
            ElmeliaLogger.i("PrerollMediationManager", "createFullScreenContent()");
            fullscreenDialog.show();
        }
    }

    /**
     * A null context counts as gone, and a non-Activity context never does. Activity.isDestroyed
     * exists only from API 17, so older devices check isFinishing alone.
     */
    private boolean isActivityGone() {
        if (context == null) {
            return true;
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return activity.isDestroyed() || activity.isFinishing();
            } else {
                return activity.isFinishing();
            }
        }

        return false;
    }

    private void attachVideoInline() {
        createVideoPlayer();
        // Removes every child of preRollAd, including the ad view, so the player takes its place.
        preRollAd.removeAllViews();
        preRollAd.addView((View) videoPlayer);
    }

    private void createVideoPlayer() {
        // The PrerollAdListener is handed to the player, so main-content events from it go to the
        // listener directly rather than through this manager.
        videoPlayer = AbstractContentVideoPlayer.newInstance(context,
                listener,
                videoUri);
        RelativeLayout.LayoutParams params = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoPlayer.setLayoutParams(params);
        ElmeliaLogger.d("PrerollMediationManager", "renderMainContentVideo attempt to play: " + videoUri);

        // The player is created and sized either way, but play is called only while the activity
        // is still alive.
        if(!isActivityGone()) {
            ElmeliaLogger.d("PrerollMediationManager", "renderMainContentVideo attempt to play (activity still inview): " + videoUri);
            videoPlayer.play();
        }
    }

    void setPreRollAd(PreRollVideoAd adView) {
        this.preRollAd = adView;
    }

    void load(
            Context context,
            LVDOAdRequest request,
            String zoneId,
            LVDOAdSize videoAdSize,
            String videoUri,
            MediaController mediaController,
            PrerollAdListener prerollAdListener) {

        // adType keys the in-progress flags and impression records, so it must be set before the
        // base loadVideo runs.
        adType = "preroll";
        this.mediaController = mediaController;
        this.listener = prerollAdListener;
		super.loadVideo(context, request, zoneId, videoAdSize, videoUri, this.mediaController);
    }

    @Override
    public void onPrerollAdLoaded(Mediator mediator, View adView){
        // As with interstitials, only prefetch loads clear the partner flag on success. Other
        // loads clear it on completion, failure or clear.
        if(isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils
                    .getPartnerName(mediator), adType, false);
        }
        onMediatorFilled(mediator);
        onMediatorLoaded(mediator, adView);
    }

    @Override
    public void onPrerollAdClicked(Mediator mediator, View view) {
        ElmeliaLogger.d("medlogs", "Preroll Clicked from : " + mediator);
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants
                .TrackingEvent.CLICK_IMPRESSION.getLabel());
        // Unlike the failure path, the click is forwarded on the calling thread, not posted to the
        // UI thread.
        if (listener != null) {
            listener.onPrerollAdClicked(view);
        }
    }

    @Override
    public void onPrerollAdFailed(Mediator adNetwork, View adView, LVDOErrorCode error) {
        // Failure always frees the partner, records the no-fill, then passes the partner's view to
        // onMediatorLoaded.
        MediationStateManager.setAdRequestInProgress(MediatorUtils
                .getPartnerName(adNetwork), adType, false);
        onMediatorNoFill(adNetwork, error);
        onMediatorLoaded(adNetwork, adView);
    }

    @Override
    public void onPrerollAdCompleted(Mediator mediator, View adView) {
        ElmeliaLogger.d("medlogs", "Preroll Ad Completed for partner..." + mediator);
        // Completion ends the partner's request before the listener is told and before the main
        // content is scheduled.
        MediationStateManager.setAdRequestInProgress(MediatorUtils
                .getPartnerName(mediator), adType, false);
        if (listener != null) {
            listener.onPrerollAdCompleted(adView);
        }
        // Main content starts 100 ms after completion on the same dialog-or-inline choice as
        // startMainContent.
        LVDOAdUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                ElmeliaLogger.d("testlogs", "Requesting to...Main content");
                if (PrerollMediationManager.this.fullscreen) {
                    createFullScreenDialog();
                } else {
                    attachVideoInline();
                }
            }
        }, 100);

    }

    @Override
    public void onMainContentPrepared(Mediator mediator, MediaPlayer player) {
        if (listener != null) {
            listener.onPrepareMainContent(player);
        }
    }

    @Override
    public void onMainContentCompleted(Mediator mediator, MediaPlayer player) {
        if (listener != null) {
            listener.onCompleteMainContent(player);
        }
    }

    @Override
    public void onMainContentFailed(Mediator mediator, MediaPlayer player, int errorCode) {
        if (listener != null) {
            listener.onErrorMainContent(player, errorCode);
        }
    }

    @Override
    public void onPrerollAdShown(Mediator mediator, View view) {
        ElmeliaLogger.v("PrerollMediationManager", "onPrerollAdShown()");
        if(listener != null) {
            listener.onPrerollAdShown(view);
        }
    }

    @Override
    protected void onWinnerSelected(Mediator winner) {
        ElmeliaLogger.v("prefetch_preroll", "Preroll Mediation manager... load ad to show."
                + "  main content uri: " + videoUri);
        // The loaded callback is delivered only once until handleNoFill clears loadReported.
        if(preRollAd != null && !loadReported) {
            loadReported = true;
            preRollAd.setAdExpiry();
            if(listener != null) {
				listener.onPrerollAdLoaded(preRollAd);
            }
        }
    }

    @Override
    protected void handleNoFill(LVDOErrorCode reason, Mediator lastMediator) {
        // The base-class handling runs first on every call. Failure is then reported whether or
        // not a load had been reported.
        super.handleNoFill(reason, lastMediator);
        ElmeliaLogger.v("prefetch_preroll", "Ad is failed to play.." + reason.toString()
                + "...is Ad shown..." + loadReported);
        // Failure is reported either way. If a loaded callback had already gone out, main content
        // also starts and loadReported is cleared.
        if(loadReported) {
            reportFailure(preRollAd, reason);
            startMainContent();
            loadReported = false;
        } else {
            reportFailure(preRollAd, reason);
        }
    }

    @Override
    protected void prepareMediator(Partner partner, Mediator mediator) {
        // Routes this partner mediator's preroll and main-content events to this manager.
        MediatorListeners.setPrerollListener(mediator, this);
    }

    /**
     * Releases the partner resources and flags, detaches whatever preRollAd holds (ad or inline
     * player), then destroys the last player. The listener and fullscreen setting are left in
     * place.
     */
    public void clear() {
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators,
                    adType);
        }
        if(preRollAd != null) {
            preRollAd.removeAllViews();
        }

        if(videoPlayer != null) {
            videoPlayer.destroy();
        }
    }

    void startMainContent() {
        // Posted to the UI thread because both branches create and attach views.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElmeliaLogger.d("testlogs", "Requesting to play Main content");
                if(PrerollMediationManager.this.fullscreen) {
                    createFullScreenDialog();
                } else {
                    attachVideoInline();
                }
            }
        });
    }

    /**
     * The impression is tracked and counted before showPreRollAd, not in onPrerollAdShown. On
     * no-fill, the failure and main content start directly, without handleNoFill, so loadReported
     * is left unchanged.
     */
    void showAd() {
        if(winner != null && winner.isAdReadyToShow()) {
            ElmeliaLogger.v("prefetch_preroll", "Showing ad from "
                    + "prefetch queue for partner ::" + winner);
            LVDOAdUtil.fireImpressionOrClickTrack(winner, TrackingEvent.VIEW_IMPRESSION.getLabel());
            ChocolateInitializer.recordImpression(context, adType, capInterval, capLimit);
            winner.showPreRollAd(preRollAd);
        } else {
            ElmeliaLogger.v("prefetch_preroll", "Prefetch ad is no fill"
                    + " leads to play main content. ");
            reportFailure(preRollAd, LVDOErrorCode.NO_FILL);
            startMainContent();
        }
    }

    /**
     * Fills in the playback fields without starting a load, so showAd and main-content playback
     * have the context, size, URI, controller and listener they read.
     */
    void setup(Context context,
            LVDOAdSize videoAdSize,
            String videoUri,
            MediaController mediaController,
            PrerollAdListener prerollAdListener) {

        this.context = context;
        this.adSizeType = videoAdSize;
        this.videoUri = videoUri;
        this.mediaController = mediaController;
        this.listener = prerollAdListener;
    }

    void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
    }

    void setListener(PrerollAdListener listener) {
        this.listener = listener;
    }


}
