/*
 * Shows an inline video ad in a full-width white layout: loadVast fetches and parses the ad in a
 * VastAdFetcherTask, which reports price and priority to a VisibilityListener and success or
 * failure to the caller's NativeAdListener. Nothing plays on load; playback is built in
 * onAttachedToWindow, through VpaidPlayerView for VPAID ads or MVDOMediaPlayer for plain VAST.
 * Losing window focus or scrolling out of view pauses the ad, and it resumes when more than half
 * of it is displayed inside its parent. Player events come back through internalListener, which
 * forwards them and clears adLoaded on failure or close, while detaching cancels a pending fetch
 * and destroys the VPAID view.
 */
package com.elmelia.ads.mediation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

@SuppressLint({"NewApi", "ViewConstructor"})
class VastBannerView extends RelativeLayout implements EmptyMarker, ViewTreeObserver.OnScrollChangedListener, VpaidPlayerView.VpaidStateListener {

    private static final String VDO_LOG_COMPONENT_TAG = "VastBanner";

    // Raw VAST text, set only for VPAID ads and handed to a new VPAID view on each attach.
    private String vastXml;

    // Separates the first attach after load, which plays from 0, from later attaches, which resume
    // from the player's stop position; nothing here sets it back to false.
    private boolean vastStarted;
    private MVDOMediaPlayer mediaPlayer;
    private VpaidPlayerView vpaidAdView;
    // True from a successful parse until a failure, close or destroyView; gates VAST playback on
    // attach and the pause and resume done on scroll.
    private boolean adLoaded;
    private VastAdFetcherTask loadTask;
    // Keeps this view from being registered as a scroll listener more than once, since every
    // layout change tries to attach it.
    private boolean scrollListenerAdded;
    private boolean isVpaid;
    private MVDOVastXmlParser vastParser;
    private NativeAdListener listener;
    // Frame taken when a playing VAST video is paused and handed to the next playInline; null
    // until the first such pause.
    private Bitmap lastFrame;
    // Stands between the players and the caller's listener: a failure first removes this view's
    // children, logging any error, then forwards, and both failure and close clear adLoaded, so a
    // later attach does not replay VAST and scrolling no longer pauses or resumes the ad.
    private NativeAdListener internalListener = new NativeAdListener() {
        @Override
        public void onLoaded(View view) {
            if (listener != null) {
                listener.onLoaded(view);
            }
        }

        @Override
        public void onFailed(View view, LVDOConstants.LVDOErrorCode code) {
            try {
                removeAllViews();
            } catch (Throwable e2) {
                ElmeliaLogger.e(VDO_LOG_COMPONENT_TAG, "onBannerLoadAdFailed", e2);
            }

            if (listener != null) {
                listener.onFailed(view, code);
            }

            adLoaded = false;
        }

        @Override
        public void onClicked(View view) {
            if (listener != null) {
                listener.onClicked(view);
            }
        }

        @Override
        public void onClosed(View view) {
            if (listener != null) {
                listener.onClosed(view);
            }

            adLoaded = false;
        }
    };

    // Layout params and background are set at once, while the scroll listener waits for a layout
    // pass, when there may be a parent to register on.
    public VastBannerView(Activity context, LVDOAdSize size) {
        super(context);

        setupLayout();

        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                attachScrollListener(v);
            }
        });
    }

    // Registers on the observer of the view that LVDOAdUtil.getViewParent returns; when there is
    // none it returns before setting the flag, so the next layout change tries again.
    private void attachScrollListener(View v) {
        if (v == null) {
            return;
        }
        View scrollView = LVDOAdUtil.getViewParent(v);
        if (scrollView == null) {
            return;
        }

        if (!scrollListenerAdded) {
            scrollListenerAdded = true;
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
            ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "added scroll changed wrappedBannerAdListener");
        }
    }

    private void setupLayout() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        this.setBackgroundColor(Color.WHITE);
    }

    // Both the success and the error path report to the listener passed here. With
    // ChocolateInitializer.testAdsEnabled the fixed string "test vast" is fetched in place of the
    // URL. priceListener must be non-null, as the parse callback calls it without a check.
    void loadVast(String vastUrl, final NativeAdListener listener, final VisibilityListener priceListener) {
        this.listener = listener;
        this.loadTask = new VastAdFetcherTask(getContext(), new VastAdFetcherTask.FetchCallback() {
            @Override
            public void onAdParsed(MVDOVastXmlParser vastParser) {
                adLoaded = true;
                isVpaid = vastParser.hasVpaid;
                // VPAID needs only the raw VAST; plain VAST keeps the parser for playback.
                if (isVpaid) {
                    vastXml = vastParser.extraText;
                } else {
                    VastBannerView.this.vastParser = vastParser;
                }

                // Priority level and price are reported before onLoaded, so the caller already has
                // them when the load is signalled.
                priceListener.onPriorityLevel(vastParser.getPriorityLevel());
                priceListener.onPrice(vastParser.getPrice());

                VastBannerView.this.listener.onLoaded(VastBannerView.this);
            }

            @Override
            public void onError(LVDOConstants.LVDOErrorCode error) {
                VastBannerView.this.listener.onFailed(VastBannerView.this, error);
            }
        });
        loadTask.execute((ChocolateInitializer.testAdsEnabled) ? "test vast" : vastUrl);
    }

    // Starts or resumes playback on every attach; any Throwable from that is logged and reported
    // as INTERNAL_ERROR rather than thrown into the view system.
    @Override
    protected void onAttachedToWindow() {
        ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "onAttachedToWindow (top level) this: " + this);
        super.onAttachedToWindow();

        try {
            if (isVpaid) {
                showVpaidAd();
            } else {
                resumeOrStartVast();
            }
        } catch (Throwable e2) {
            ElmeliaLogger.e(VDO_LOG_COMPONENT_TAG, "onAttachedToWindow (top level) FAILED: " + e2);
            if (listener != null) {
                listener.onFailed(VastBannerView.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        }
    }

    // Does nothing until the ad is parsed. The first attach plays from 0; later attaches, once a
    // player exists, rebuild it at getStopPosition(), so a stop position of 12000 becomes the new
    // start position.
    private void resumeOrStartVast() {
        if (adLoaded && !vastStarted) {
            ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "playVASTAd; calling playVastAdFromPosition");
            vastStarted = true;
            playVastFromPosition(0);
        } else if (adLoaded && mediaPlayer != null) {
            ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "playVASTAd; resuming");
            playVastFromPosition(mediaPlayer.getStopPosition());
        }
    }

    // Reached only when isVpaid is false. Each call replaces the player: the old player's children
    // and this view's children are removed, and the new player reports through internalListener
    // and gets the parser, the start position and any frame kept by the last pause.
    private void playVastFromPosition(int startPosition) {

        if (mediaPlayer != null) {
            mediaPlayer.removeAllViews();
        }

        ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "playVastAdFromPosition");

        mediaPlayer = new MVDOMediaPlayer(this.getContext(), "inview");
        mediaPlayer.setVastBannerView(this);
        mediaPlayer.setNativeAdListener(internalListener);

        this.removeAllViews();

        // actually start the player
        mediaPlayer.playInline(this, vastParser, startPosition, lastFrame);
    }

    // Builds a fresh VpaidPlayerView on every attach, inline, not fullscreen and with no close
    // button, loaded with the stored raw VAST. Its clicks are reported as clicks on this view, and
    // its state changes come back to onVPAIDAdStateChanged.
    private void showVpaidAd() {
        vpaidAdView = new VpaidPlayerView(getContext());
        vpaidAdView.setListeners(this, new OnClickListener() {

            @Override
            public void onClick(View v) {
                internalListener.onClicked(VastBannerView.this);
            }
        });
        vpaidAdView.setCloseButtonVisible(false);
        vpaidAdView.setInline(true);
        vpaidAdView.setFullscreen(false);
        vpaidAdView.setAdData(vastXml);
        this.removeAllViews();
        this.addView(vpaidAdView);
        vpaidAdView.start();
    }

    // VPAID is paused only while its session is in progress; VAST only while a video is playing,
    // and then the current frame is kept in lastFrame.
    private void pauseAd() {
        if (isVpaid) {
            if (vpaidAdView != null && vpaidAdView.getSessionState() == SessionStateHolder.SessionState.ad_session_in_progress) {
                vpaidAdView.pauseAd();
            }
        } else {
            if (mediaPlayer != null && mediaPlayer.isVideoPlaying()) {
                mediaPlayer.pauseActiveVideo();
                lastFrame = mediaPlayer.getBitmap();
            }
        }
    }

    // Unlike pauseAd, the VAST branch resumes whenever a player exists, without checking whether a
    // video is playing.
    private void resumeAd() {
        if (isVpaid) {
            if (vpaidAdView != null && vpaidAdView.getSessionState() == SessionStateHolder.SessionState.ad_session_in_progress) {
                vpaidAdView.resumeAd();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.resumeActiveVideo();
            }
        }
    }

    // Gaining focus resumes only when the view is shown and more than 50 percent of it is
    // displayed inside its parent, and this path does not check adLoaded; losing focus always
    // tries to pause.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "onWindowFocusChanged..." + hasWindowFocus);
        if (hasWindowFocus) {
            View parent = LVDOAdUtil.getViewParent(this);
            if (parent != null && this.isShown() && LVDOAdUtil.getViewDisplayPercentage(this, parent) > 50) {
                ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "onWindowFocusChanged more than 50%; should resume");
                resumeAd();
            }
        } else if (!hasWindowFocus) {
            ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "onWindowFocusChanged; lost focus, should pause");
            pauseAd();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    // Exactly 50 percent counts as hidden, so 51 resumes and 50 pauses. Both branches act only
    // when an ad is loaded, and any exception is logged so scroll handling carries on.
    @Override
    public void onScrollChanged() {
        try {
            View scrollView = LVDOAdUtil.getViewParent(this);
            float per = LVDOAdUtil.getViewDisplayPercentage(this, scrollView);

            if (this.isShown() && per > 50) {
                if (adLoaded) {
                    resumeAd();
                }
            } else {
                if (adLoaded) {
                    pauseAd();
                }
            }
        } catch (Exception e) {
            ElmeliaLogger.e(VDO_LOG_COMPONENT_TAG, "Exception in Scrolling : " + e);
        }
    }

    // mediaPlayer is kept here, so the next attach resumes VAST from the player's stop position
    // instead of playing from 0.
    @Override
    protected void onDetachedFromWindow() {
        ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "onDetachedFromWindow");
        // The scroll listener sits on the window's observer; the next attach's layout adds it again.
        if (scrollListenerAdded) {
            scrollListenerAdded = false;
            getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        super.onDetachedFromWindow();
        if (loadTask != null) {
            // Cancels only a fetch that is still pending.
            loadTask.cancel(true);
        }
        // A VAST player stops itself on detach; the VPAID view is destroyed here, and the next
        // attach builds a new one.
        if (vpaidAdView != null) {
            vpaidAdView.destroy();
        }
    }

    // Completion, cancellation and error all end as a close, which forwards onClosed and clears
    // adLoaded; any other state is only logged.
    @Override
    public void onVPAIDAdStateChanged(SessionStateHolder.SessionState adState) {

        Log.d(VDO_LOG_COMPONENT_TAG, "onVPAIDAdStateChanged. adState: " + adState.name());

        switch (adState) {
            case completed:
            case cancelled:
            case error:
                internalListener.onClosed(VastBannerView.this);
                break;
            default:
                break;
        }
    }

    // Only clears adLoaded, which keeps later attaches from starting VAST playback and stops the
    // pause and resume done on scroll; no views or players are released here.
    public void destroyView() {
        ElmeliaLogger.d(VDO_LOG_COMPONENT_TAG, "destroyView");
        adLoaded = false;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

}
