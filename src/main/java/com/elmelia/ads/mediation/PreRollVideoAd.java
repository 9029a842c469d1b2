/*
 * Shows a pre-roll video ad before the main content, working as a RelativeLayout that hands
 * loading, playback and fallback to a PrerollMediationManager. loadAd throttles requests across
 * all instances, then either reports this view's own ready ad, takes over the manager of the
 * statically cached prefetched view, or starts a fresh mediation load. Its wrapper listener passes
 * each callback on to the caller's listener with this view as the source. prefetch loads into a
 * hidden new instance and keeps it in the static slot. showAd plays a ready, unexpired, unshown ad
 * once; otherwise it starts the main content instead.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PreRollVideoAd extends RelativeLayout implements EmptyMarker {

    public static final String TAG = "PreRollVideoAd";
    private Context mContext;
    private PrerollMediationManager mediationManager;
    private LVDOAdRequest mAdRequest;
    private LVDOAdSize mAdSize;
    private String mAdUnitId;
    private String mVideoUri;
    private MediaController mMediaPlayerController;
    private PrerollAdListener mPrerollAdListener;
    private boolean mFullscreen;

    /**
     * Zero means no expiry has been set; otherwise it holds an epoch time in milliseconds written
     * by setAdExpiry.
     */
    private long mAdExpiry = 0;
    /**
     * Once true, isReady returns false, so a shown ad is neither replayed nor handed to another
     * view.
     */
    private boolean isAlreadyShown;

    //ad prefetching state
    private static boolean previousRequestWasPrefetch;
    /**
     * Holds a loaded but unshown view; loadAd moves its manager onto the calling view and clears
     * the slot.
     */
    static PreRollVideoAd sPrefetchedPrerollVideoAd;
    /**
     * Time of the last accepted loadAd on any instance; rejected calls do not update it.
     */
    private static long sRequestTimestamp = 0;

    public PreRollVideoAd(Context context) {
        super(context);
        // capture appropriate context
        Chocolate.captureContext(context);
        mContext = context;
        setViewLayoutParams();
    }

    private void setViewLayoutParams() {
        //setting this view to center
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        //** Align the view at the center
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        this.setLayoutParams(lp);
    }

    private void playContentVideo() {
        if (mediationManager == null) {
            mediationManager = new PrerollMediationManager(mContext, this, mFullscreen);
        }
        mediationManager.setup(mContext, mAdSize, mVideoUri, mMediaPlayerController, mPrerollAdListener);
        mediationManager.startMainContent();
    }

    public static void prefetch(final Context context, final String adUnitId, final LVDOAdRequest adRequest, final LVDOAdSize adSize, final boolean fullscreen) {
        // Read by loadAd when it takes over a cached ad: a RECYCLED event is fired only if no
        // prefetch happened since the last fresh load.
        previousRequestWasPrefetch = true;
        if (sPrefetchedPrerollVideoAd != null && sPrefetchedPrerollVideoAd.isReady()) {
            ElmeliaLogger.i(TAG, "prefetch() preroll ad already in cache: " + sPrefetchedPrerollVideoAd.getWinningPartnerName());
            return;
        }
        // Only the load and failure callbacks do anything; a failure leaves the static slot as it
        // was.
        PrerollAdListener listener = new PrerollAdListener() {
            @Override
            public void onPrerollAdLoaded(View view) {
                PreRollVideoAd adView = (PreRollVideoAd) view;
                ElmeliaLogger.i(TAG, "prefetch() preroll ad success. saved " + adView.getWinningPartnerName());
                PreRollVideoAd.sPrefetchedPrerollVideoAd = adView;
            }

            @Override
            public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode lvdoErrorCode) {
                ElmeliaLogger.i(TAG, "prefetch() preroll ad failed: " + lvdoErrorCode);
            }

            @Override
            public void onPrerollAdShown(View view) {

            }

            @Override
            public void onPrerollAdClicked(View view) {

            }

            @Override
            public void onPrerollAdCompleted(View view) {

            }

            @Override
            public void onPrepareMainContent(MediaPlayer mediaPlayer) {

            }

            @Override
            public void onErrorMainContent(MediaPlayer mediaPlayer, int errorCode) {

            }

            @Override
            public void onCompleteMainContent(MediaPlayer mediaPlayer) {

            }
        };
        // The load gets a null video URI and media controller because no content is known yet;
        // loadAd supplies them through setup when it takes over this manager.
        final PreRollVideoAd prefetchAd = new PreRollVideoAd(context);
        prefetchAd.mediationManager = new PrerollMediationManager(context, prefetchAd, fullscreen);
        prefetchAd.mediationManager.setPrefetch(true);
        prefetchAd.mediationManager.load(context, adRequest, adUnitId, adSize, null, null, listener);
    }

    private boolean isExpired() {
        // With no expiry set, the ad never expires; for example, setAdExpiry at time T makes this
        // true only once the clock passes T + 3,600,000 ms.
        return mAdExpiry != 0 &&
                System.currentTimeMillis() > mAdExpiry;
    }

    public boolean isReady() {
        // Ready means a manager exists, it has a non-empty winner name, the ad has not expired,
        // and it has not been shown.
        return mediationManager != null
                && !TextUtils.isEmpty(mediationManager.getWinnerName())
                && !isExpired()
                && !isAlreadyShown;
    }

    public void loadAd(final LVDOAdRequest adRequest, final String adUnitId, final LVDOAdSize adSize, final PrerollAdListener adListener, boolean fullscreen) {
        // If less than SPAM_CONTROL ms have passed since the last accepted call, the call fails
        // with TOO_MANY_MEDIATION_REQUESTS. Because the timestamp is unchanged then, rapid retries
        // keep failing until the interval passes since the last accepted call.
        if (System.currentTimeMillis() - sRequestTimestamp > LVDOConstants.SPAM_CONTROL) {
            sRequestTimestamp = System.currentTimeMillis();
        } else {
            ElmeliaLogger.w(TAG, "loadAd called too quickly from previous loadAd");
            if (adListener != null) {
                adListener.onPrerollAdFailed(this, LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            }
            return;
        }

        // These are stored before the readiness check, so later setup and playContentVideo calls
        // use the latest request values.
        mAdRequest = adRequest;
        mAdSize = adSize;
        mAdUnitId = adUnitId;
        mFullscreen = fullscreen;

        // In this path mPrerollAdListener is not replaced, so the manager keeps the wrapper from
        // the earlier load. Both the RECYCLED event and the callback fire only when a listener was
        // given.
        if (isReady()) {
            if (adListener != null) {
                LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.TrackingEvent.RECYCLED.getLabel());
                adListener.onPrerollAdLoaded(PreRollVideoAd.this);
            }
            return;
        }

        mPrerollAdListener = new PrerollAdListener() {

            @Override
            public void onPrerollAdLoaded(View view) {
                // A ready ad already in the static slot is kept; otherwise this view becomes the
                // cached ad that a later loadAd can take over.
                if (sPrefetchedPrerollVideoAd == null || !sPrefetchedPrerollVideoAd.isReady()) {
                    sPrefetchedPrerollVideoAd = PreRollVideoAd.this;
                }

                if (adListener != null) {
                    adListener.onPrerollAdLoaded(PreRollVideoAd.this);
                }
            }

            @Override
            public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode lvdoErrorCode) {
                if (adListener != null) {
                    adListener.onPrerollAdFailed(PreRollVideoAd.this, lvdoErrorCode);
                }
            }

            @Override
            public void onPrerollAdShown(View view) {
                if (adListener != null) {
                    adListener.onPrerollAdShown(PreRollVideoAd.this);
                }
            }

            @Override
            public void onPrerollAdClicked(View view) {
                if (adListener != null) {
                    adListener.onPrerollAdClicked(PreRollVideoAd.this);
                }
            }

            @Override
            public void onPrerollAdCompleted(View view) {
                if (adListener != null) {
                    adListener.onPrerollAdCompleted(PreRollVideoAd.this);
                }
            }

            @Override
            public void onPrepareMainContent(MediaPlayer mediaPlayer) {
                if (adListener != null) {
                    adListener.onPrepareMainContent(mediaPlayer);
                }
            }

            @Override
            public void onErrorMainContent(MediaPlayer mediaPlayer, int errorCode) {
                if (adListener != null) {
                    adListener.onErrorMainContent(mediaPlayer, errorCode);
                }
            }

            @Override
            public void onCompleteMainContent(MediaPlayer mediaPlayer) {
                if (adListener != null) {
                    adListener.onCompleteMainContent(mediaPlayer);
                }
            }
        };

        //if there is a preRollVideoAd waiting for us in a prefetch, use that
        if (sPrefetchedPrerollVideoAd != null && sPrefetchedPrerollVideoAd.isReady() && mPrerollAdListener != null) {
            ElmeliaLogger.i(TAG, "loadAd() found cached ad: " + sPrefetchedPrerollVideoAd.getWinningPartnerName());
            // The manager is moved onto this view with its listener, URI, fullscreen flag and
            // expiry. The slot is then cleared so no other view can take over the same manager.
            mediationManager = sPrefetchedPrerollVideoAd.mediationManager;
            // Set the listener to be vdoLVDOAdView listener to the mediation manager, with this view's video uri
            mediationManager.setup(mContext, mAdSize, mVideoUri, mMediaPlayerController, mPrerollAdListener);
            // Recycle the VPAIDAD
            mediationManager.setPreRollAd(this);
            mediationManager.fullscreen = mFullscreen;
            mAdExpiry = sPrefetchedPrerollVideoAd.mAdExpiry;
            isAlreadyShown = false;
            sPrefetchedPrerollVideoAd = null;
            // A RECYCLED event fires only when the cached ad came from an earlier regular load
            // rather than from prefetch.
            if (!previousRequestWasPrefetch) {
                LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.TrackingEvent.RECYCLED.getLabel());
            }
            // Because the slot was just cleared, the wrapper's load handler stores this view back
            // into the static slot.
            mPrerollAdListener.onPrerollAdLoaded(PreRollVideoAd.this);
        } else {
            // A fresh load resets the shown flag and expiry and always builds a new manager; the
            // previous one is dropped without clear.
            previousRequestWasPrefetch = false;
            isAlreadyShown = false;
            mAdExpiry = 0;
            mediationManager = new PrerollMediationManager(this.mContext, this, mFullscreen);
            mediationManager.load(this.mContext, this.mAdRequest, mAdUnitId, mAdSize,
                    this.mVideoUri, this.mMediaPlayerController, this.mPrerollAdListener);
        }

    }

    public void showAd() {
        // The manager is told about expiry first; isReady then returns false, so the code below
        // falls back to the main content.
        if (isExpired() && mediationManager != null) {
            mediationManager.expireAd();
        }

        if (!isReady()) {
            ElmeliaLogger.e(TAG, "Ad not ready. winner: [" + getWinningPartnerName()
                    + "]  isExpired? " + isExpired()
                    + " manager: " + mediationManager
                    + " this: " + this
                    + " expireDate: " + new Date(mAdExpiry)
                    + " isAlreadyShown: " + isAlreadyShown);
            // The viewer still gets the content video; playContentVideo creates a manager if none
            // exists and sets it up with the stored values.
            playContentVideo();
            return;
        }

        try {
            // The flag is set before showAd, so the ad is never reused, even if that call
            // throws.
            isAlreadyShown = true;
            mediationManager.showAd();
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "PreRoll not good", e);
            playContentVideo();
        }

    }

    /**
     * The URI is pushed through setup even after loading, so a path set late still reaches the
     * manager.
     */
    public void setVideoPath(String videoUri) {
        mVideoUri=videoUri;
        if(mediationManager!=null) {
            mediationManager.setup(mContext, mAdSize, mVideoUri, mMediaPlayerController, mPrerollAdListener);
        }
    }

    public void setMediaController(MediaController mMediaPlayerController) {
        this.mMediaPlayerController=mMediaPlayerController;
        if(mediationManager!=null) {
            mediationManager.setMediaController(mMediaPlayerController);
        }
    }

    void setAdExpiry() {
        // For example, a call at time T sets the expiry to T + 60 × 60,000 = T + 3,600,000 ms.
        mAdExpiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60);
    }

    public String getWinningPartnerName() {
        if (mediationManager != null) {
            return mediationManager.getWinnerName();
        } else {
            return "";
        }
    }

    public void destroyView() {

        // Runs on the UI thread because removeAllViews changes the view hierarchy.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // call clear() in case it hasn't been called yet;
                // failures here are only logged
                if (!isReady() && mediationManager != null) {
                    try {
                        mediationManager.clear();
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "destroyView failed", e);
                    }
                }

                try {
                    removeAllViews();
                } catch (Throwable e) {

                    ElmeliaLogger.e(TAG, "destroyView, removeAllViews failed", e);
                }
            }

        });
    }

    //returns null if there is no winner
    Mediator getWinningMediator(){
        if(mediationManager != null && mediationManager.winner != null){
            return mediationManager.winner;
        } else {
            return null;
        }
    }

    PrerollMediationManager getMediationManager(){
        return mediationManager;
    }

}
