/*
 * A full-size, centered view that runs a mediated pre-roll video ad before the app's main video.
 * loadAd either adopts the static cachedAd left by prefetch, re-pointing its MediationManager at
 * this view and listener, or starts a fresh load. showAd then plays the winning ad when isReady
 * holds, and otherwise falls back to startMainContent. Readiness needs a winner name and an
 * unexpired ad, where expiry is an absolute time that resetExpiry sets one hour ahead.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Building blocks for PREROLL AD view
 */
public class PreRollVideoAd extends RelativeLayout implements MediatorMarker {

    public final static String TAG = "PreRollVideoAd";

    private Context context;
    private String videoPath;
    private MediaController mediaController;
    private boolean mainContentFullscreen;
    private PrerollAdListener listener;
    private LVDOAdSize adSize;
    private LVDOAdRequest adRequest;
    private MediationManager mediationManager;
    private String adUnitId;
    /**
     * Absolute time in milliseconds; 0 means no expiry applies.
     */
    private long expireDate; // Client honored expiration Date

    public PreRollVideoAd(final Context context) {
        super(context);
        Chocolate.setAppContext(context);
        this.context = context;

        setupLayout();
    }

    private void setupLayout() {
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.addRule(CENTER_IN_PARENT, TRUE);
        setLayoutParams(layout);
    }

    /**
     * An expired ad is discarded first, so isReady fails and the main content plays instead of
     * the ad. The same happens if showing throws. This call never shows an ad that was
     * not ready.
     */
    public void showAd() {

        // Is the ad still good?
        if (isExpired() && mediationManager != null) {
            // The expired attempt is counted here, and isReady below then fails for the same
            // reason.
            mediationManager.trackExpiredAdAttempt();
        }

        if (!isReady()) {
            ElmeliaLogger.e(TAG, "Ad not ready. winner: [" + getWinningPartnerName() + "]" +
                            "  isExpired? " + isExpired() +
                            " manager: " + mediationManager +
                            " this: " + this +
                            " expireDate: " + new Date(expireDate)

            );

            startMainContent();
            return;
        }

        try {
            mediationManager.showAd();
        } catch (Exception exception) {
            ElmeliaLogger.e(TAG, "PreRoll not good", exception);
            startMainContent();
        }
    }


    /**
     * A manager is created only if none exists. It then receives the current size, path,
     * controller and listener each time before playback starts, so values set after loading are
     * still used.
     */
    private void startMainContent() {
        if (mediationManager == null) {
            mediationManager = new MediationManager(context, this, mainContentFullscreen);
        }
        mediationManager.setPrerollContent(context, adSize, videoPath, mediaController, listener);
        mediationManager.startMainContent();
    }

    public boolean isReady() {
        // An empty or null winner name counts as not ready, as does an expired ad.
        if (mediationManager != null && !TextUtils.isEmpty(mediationManager.getWinnerName()) && !isExpired()) {
            return true;
        }
        return false;
    }


    /**
     * Set the video path and media controller before this call, because a fresh load passes them
     * to the manager here.
     */
    public void loadAd(final LVDOAdRequest adRequest,
                       final String adunitID, final LVDOAdSize adSize,
                       final PrerollAdListener listener, boolean fullscreen) {

        this.adRequest = adRequest;
        this.adSize = adSize;
        this.adUnitId = adunitID;
        this.mainContentFullscreen = fullscreen;
        this.listener = listener;

        // Check Cache for async prefetch record
        if (cachedAd != null && cachedAd.isReady() && this.listener != null) {
            ElmeliaLogger.i(TAG, "loadAd() found cached ad: " + cachedAd.getWinningPartnerName());
            mediationManager = cachedAd.mediationManager;
            mediationManager.setPrerollAdListener(this.listener);
            mediationManager.setPrerollView(this);
            mediationManager.mainContentFullscreen = fullscreen;
            expireDate = cachedAd.expireDate;
            cachedAd = null;

            this.listener.onPrerollAdLoaded(this);
            return;
        }

        // A fresh load clears any old expiry, so the ad never expires unless resetExpiry is called
        // later.
        expireDate = 0;
        mediationManager = new MediationManager(context, this, mainContentFullscreen);
        mediationManager.loadPrerollAd(context, this.adRequest, this.adUnitId, this.adSize, this.videoPath,
                this.mediaController, this.listener);
    }

    /**
     * Holds at most one prefetched ad, shared by all instances. It is set only by prefetch's load
     * callback and cleared when loadAd adopts it.
     */
    static PreRollVideoAd cachedAd;

    /**
     * Does nothing while a ready ad is cached, but an expired or winnerless cached ad gets
     * replaced. The load runs on a separate instance in prefetch mode with no video path or
     * controller. A failure only logs and leaves the cache as it was.
     */
    public static void prefetch(Context context, String adUnitId, LVDOAdRequest request,
                                LVDOAdSize size, boolean fullscreen) {
        if (cachedAd != null && cachedAd.isReady()) {
            ElmeliaLogger.i(TAG, "prefetch() preroll ad already in cache: " + cachedAd.getWinningPartnerName());
            return;
        }
        PrerollAdListener adListener = new PrerollAdListener() {
            @Override
            public void onPrerollAdLoaded(View view) {
                // The loaded view is cast to PreRollVideoAd, so the manager must report the
                // instance that owns it.
                PreRollVideoAd adOnCache = (PreRollVideoAd)view;
                ElmeliaLogger.i(TAG, "prefetch() preroll ad success. saved " + adOnCache.getWinningPartnerName());
                cachedAd = adOnCache;
            }

            @Override
            public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode error) {
                ElmeliaLogger.i(TAG, "prefetch() preroll ad failed: " + error);
            }

            @Override
            public void onPrerollAdShown(View view) {
                // nothing to do
            }

            @Override
            public void onPrerollAdClicked(View view) {
                // nothing to do
            }

            @Override
            public void onPrerollAdCompleted(View view) {
                // nothing to do
            }

            @Override
            public void onPrepareMainContent(MediaPlayer mediaPlayer) {
                // nothing to do
            }

            @Override
            public void onErrorMainContent(MediaPlayer mediaPlayer, int errorCode) {
                // nothing to do
            }

            @Override
            public void onCompleteMainContent(MediaPlayer mediaPlayer) {
                // nothing to do
            }
        };

        PreRollVideoAd videoAd = new PreRollVideoAd(context);
        videoAd.mediationManager = new MediationManager(context, videoAd, fullscreen);
        videoAd.mediationManager.setPrefetch(true);
        videoAd.mediationManager.loadPrerollAd(context, request, adUnitId, size, null, null, adListener);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;

        if (mediationManager != null) {
            mediationManager.setPrerollContent(context, this.adSize, this.videoPath,
                    this.mediaController, this.listener);
        }
    }

    public void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;

        if (mediationManager != null) {
            mediationManager.setMediaController(this.mediaController);
        }
    }

    /*package*/ void resetExpiry() {
        // For example, calling this at 1,000,000 ms sets the expiry to 4,600,000 ms, and isExpired
        // becomes true only once the clock passes that.
        expireDate = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60); // good 1st hour
    }

    public boolean isExpired() {
        return expireDate != 0 && System.currentTimeMillis() > expireDate;
    }

    public String getWinningPartnerName() {
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    /**
     * Runs on the UI thread; if clear fails, the failure is logged and the views are still
     * removed.
     */
    public void destroyView() {
        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (PreRollVideoAd.this.mediationManager != null) {
                    try {
                        PreRollVideoAd.this.mediationManager.clear();
                    }
                    catch (Exception e) {
                        ElmeliaLogger.e(TAG, "mediationManager.clear() failed", e);
                    }
                }
                PreRollVideoAd.this.removeAllViews();
            }
        });
    }

    /*package*/ Mediator getWinningMediator() {
        // Null when nothing has been loaded or no winner was chosen.
        if (mediationManager != null && mediationManager.winner != null) {
            return mediationManager.winner;
        }
        return null;
    }

    /*package*/ MediationManager getMediationManager() {
        return  mediationManager;
    }

}
