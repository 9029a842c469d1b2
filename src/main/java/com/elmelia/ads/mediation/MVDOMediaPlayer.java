/*
 * Plays a VAST video ad inside a frame layout, reports its progress through tracking URLs, and
 * notifies any preroll, mediation or native listener. playMedia or playInline loads the parser's
 * media URL into a video view and registers for volume changes. The video view then calls back
 * into onPrepared, which adds the skip and mute controls and starts a poll timer. Once playback
 * has passed half a second, that poll fires the impression and starts a half-second countdown that
 * drives the skip button and the quartile and progress trackers. Completion, error, skip/close and
 * window focus changes all share one set of once-only flags and the two timers, which cancelTimers
 * stops and resets.
 */
package com.elmelia.ads.mediation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MVDOMediaPlayer extends FrameLayout
        implements VolumeChangeListener, AbstractVideoAdsView.AbstractVideoViewPreparedListener,
        AbstractVideoAdsView.AbstractVideoViewClickListener, AbstractVideoAdsView.AbstractVideoViewCompletionListener,
        AbstractVideoAdsView.AbstractVideoViewErrorListener {

    private static final String TAG = "MVDOMediaPlayer";

    /**
     * Last system volume as a fraction rounded to one decimal, set by onVolumeChange and
     * onPrepared(int); it is only logged here.
     */
    private double volume;
    private VolumeContentObserver volumeObserver;

    /**
     * Created fresh by playMedia or playInline; every method that touches it is only meaningful
     * after one of those has run.
     */
    AbstractVideoAdsView videoView;
    /**
     * Highest playback position seen by the countdown timer, in the video view's position units;
     * it only ever moves forward.
     */
    int stopPosition;
    private boolean skipped = false;
    private boolean paused = false;
    /**
     * The flags from here to errored make each tracker or end state happen at most once per
     * player. Only clickFired is reset, on regaining window focus.
     */
    private boolean impressionFired = false;
    private boolean startFired = false;
    private boolean firstQuartileFired = false;
    private boolean midpointFired = false;
    private boolean thirdQuartileFired = false;
    private boolean completed = false;
    private boolean clickFired = false;
    private boolean errored = false;
    private MVDOVastXmlParser vastParser;
    TextView skipButton;
    /**
     * Polls until playback really starts; cancelTimers stops it and sets it back to null.
     */
    Timer progressTimer;
    /**
     * Half-second tick that drives the skip text and the trackers; cancelTimers stops it and sets
     * it back to null.
     */
    private Timer countdownTimer;
    ElmeliaPrerollAdListener prerollListener;
    private MediationAdListener mediationAdListener;

    private VisibilityListener visibilityListener;
    private VastBannerView vastBannerView;
    private NativeAdListener nativeAdListener;

    private ImageView muteButton;
    /**
     * Doubles as the mute state: the volume-up icon means unmuted, the volume-off icon means
     * muted. The mute button toggles by comparing against it.
     */
    private int volumeIconRes = R.drawable.choc_volume_up_large_white_18dp;
    /**
     * Placement string compared against "inview", "rewardvideo" and "interstitial" to choose size,
     * skip rule and initial mute.
     */
    private String placementType;

    public interface WrapperClickListener {
        void onWrapperClick();
    }

    public interface CloseAdListener {
        void onCloseAd();
    }

    public interface SkipListener {
        void onSkipAd();
    }

    public interface PlayAdListener {
        void onPlayAd(final String vastVideo, final String waterfallTagUrl);
    }

    public interface AutoCloseAdListener {
        void onAutoCloseAd(final boolean isAnimated);
    }

    /**
     * An "inview" placement gets a fixed medium-rectangle box from createLayoutParams. Any other
     * placement spans the parent's width, wraps its height and is centred. pType must not be null,
     * because equals is called on it.
     */
    public MVDOMediaPlayer(Context context, String pType) {
        super(context);
        if (pType.equals("inview")) {
            setLayoutParams(createLayoutParams());
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            setLayoutParams(params);
        }

        placementType = pType;
    }

    /**
     * Converts the medium-rectangle size from dp to pixels using the screen density, then
     * truncates to int. For example, a width of w dp at density 2.0 becomes 2w pixels.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        final float scale = getResources().getDisplayMetrics().density;
        final float width = LVDOAdSize.IAB_MRECT.getWidth() * scale;
        final float height = LVDOAdSize.IAB_MRECT.getHeight() * scale;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        return params;
    }

    /**
     * Close ad.
     */
    final void closeAd() {
        // Timers go first, so no queued tick updates the skip button or fires quartiles after the
        // views are removed below.
        cancelTimers();
        // Setting skipped makes onWindowFocusChanged ignore later focus changes, so a closed ad is
        // never resumed.
        skipped = true;
        // Fires the trackers logged as close and then skip, in that order.
        fireEventTracker(12, "close");
        fireEventTracker(13, "skip");

        if (null != skipButton) {
            removeView(skipButton);
        }

        if (null != videoView && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // Clears the video view and the controls. Listeners are told only after the view tree is
        // empty.
        removeAllViews();

        if (null != prerollListener) {
            prerollListener.onPrerollAdCompleted(MVDOMediaPlayer.this);
        }

        if (mediationAdListener != null) {
            mediationAdListener.onAdClosed(null);
        }

        if (nativeAdListener != null) {
            nativeAdListener.onClosed(vastBannerView);
        }
    }

    // Runs the skip countdown and the quartile/progress tracking while the video plays.
    private void startSkipCountdown(final int duration) {
        // The offset is resolved against the full duration in seconds. An empty offset is passed
        // through as-is, and its result only shapes the skip text when a skip button exists.
        final int skipSecsOffset = vastParser.progressOffsetToSeconds((int) videoView.getDuration() / 1000, vastParser.getSkipOffset());

        if (duration > 0 && countdownTimer == null) {
            if (!startFired) {
                startFired = true;
                fireEventTracker(2, "start");
            }

            countdownTimer = new Timer();
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Runs on the Timer thread. Only the position read and the stopPosition
                        // update happen here; all view work is posted to the UI thread below.
                        int position = (int) videoView.getCurrentPosition();
                        // Integer division floors the position. For example, 6,900 ms gives 6
                        // seconds.
                        final int elapsedSecs = position / 1000;
                        if (position > stopPosition) {
                            stopPosition = position;
                        }

                        LVDOAdUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (null != skipButton) {
                                        skipButton.bringToFront();
                                        // With a 7-second offset and 3 seconds elapsed, the text
                                        // reads "Skip Ad in 4 Sec". From second 7 on, it reads
                                        // "Skip" and a tap closes the ad. The click listener is
                                        // set again on every later tick.
                                        if (elapsedSecs < skipSecsOffset) {
                                            skipButton.setText("Skip Ad in " + (skipSecsOffset - elapsedSecs) + " Sec");
                                        } else {
                                            skipButton.setText("Skip");
                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    closeAd();
                                                }
                                            });
                                        }
                                        skipButton.setVisibility(View.VISIBLE);
                                    }

                                    // Quartiles are evaluated on the UI thread with whole seconds,
                                    // twice a second, so each threshold is checked against every
                                    // elapsed second.
                                    trackQuartiles(elapsedSecs, duration);
                                } catch (Exception e) {
                                    ElmeliaLogger.e(TAG, "skipCountdown failed: ", e);
                                }
                            }
                        });

                        ElmeliaLogger.d(TAG, "Inside video ad countdown. Playing? " + videoView.isPlaying() + "  curr pos: " + videoView.getCurrentPosition());
                        // Stops both timers once the second before the last is reached. With a
                        // 30-second video, ticking ends when elapsedSecs reaches 29.
                        if (elapsedSecs >= (duration - 1)) {
                            cancelTimers();
                        }
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "startSkipCountDown() failed", e);
                    }
                }
            }, 0, 500);
        }
    }

    /**
     * Thresholds use integer division. For a 30-second video, the first quartile fires at 7
     * seconds, the midpoint at 15 and the third quartile at 22. The flags ensure each fires once,
     * even if several thresholds are crossed in one tick. Progress trackers are then checked on
     * every call.
     */
    final void trackQuartiles(int elapsed, int duration) {
        if (elapsed >= duration / 4 && !firstQuartileFired) {
            ElmeliaLogger.d(TAG, "executeQuartileTracker start first q");
            firstQuartileFired = true;
            fireEventTracker(3, "First Quartile");
        }

        if (elapsed >= duration / 2 && !midpointFired) {
            ElmeliaLogger.d(TAG, "executeQuartileTracker start midpoint");
            midpointFired = true;
            fireEventTracker(4, "mid point");
        }

        if (elapsed >= (duration * 3 / 4) && !thirdQuartileFired) {
            ElmeliaLogger.d(TAG, "executeQuartileTracker start third q");
            thirdQuartileFired = true;
            fireEventTracker(5, "Third Quartile");
        }

        fireProgressTrackers(elapsed, duration);
    }

    /**
     * Runs the parser's script tag, if present, in a new JavaScript-enabled WebView that is never
     * attached to the layout. Any failure is logged and playback continues.
     */
    private void executeBluekaiScript() {
        if (null != vastParser) {
            final String bluekaiScript = vastParser.getBluekaiTag();
            if (!TextUtils.isEmpty(bluekaiScript)) {
                try {
                    WebView wv = new WebView(getContext());
                    WebSettings settings = wv.getSettings();
                    settings.setJavaScriptEnabled(true);
                    wv.loadDataWithBaseURL(null, bluekaiScript, "text/html", "UTF-8", null);
                } catch (Throwable e) {
                    ElmeliaLogger.e(TAG, "executeBluekaiScript failed", e);
                }
            }
        }
    }

    /**
     * Shared teardown used on detach and completion. Each step has its own try block, so a failure
     * to unregister the observer still lets playback stop.
     */
    private void releaseVideo() {
        cancelTimers();

        if (volumeObserver != null) {
            try {
                // Uses the application context's resolver, matching the registration in playMedia
                // and playInline.
                getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            } catch (Throwable e) {
                ElmeliaLogger.e(TAG, "", e);
            }
        }

        if (null != videoView) {
            try {
                videoView.stopPlayback();
            } catch (Throwable e) {
                ElmeliaLogger.e(TAG, "", e);
            }
        }
    }

    /**
     * Nulling the fields lets startSkipCountdown's null check schedule a new countdown. It also
     * makes a second call harmless.
     */
    final void cancelTimers() {
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        } catch (Throwable e) {
            ElmeliaLogger.e(TAG, "", e);
        }
    }

    /**
     * Fires once: the flag is set before any URL is requested, so a second call does nothing even
     * if the parser is null. Each impression URL gets an HTTP GET, and a mediation listener is
     * then told the ad was shown.
     */
    final void fireImpressionTracker() {
        LVDOAdUtil.log(TAG, "Start calling impression tracker");

        if (!impressionFired) {
            impressionFired = true;

            if (vastParser != null) {
                List<String> list = vastParser.getImpressions();
                if (list != null) {
                    LVDOAdUtil.log(TAG, "list size: " + list.size());
                    String[] s = new String[list.size()];
                    list.toArray(s);
                    for (int i = 0; i < s.length; i++) {
                        LVDOAdUtil.executeHttpGet(s[i], "chocolate", null);
                    }
                }
            }

            if (mediationAdListener != null) {
                mediationAdListener.onAdShown(null);
            }
        }
    }

    /**
     * Fires each tracking entry with event id 14 whose offset, converted against the duration,
     * equals the current elapsed second exactly. Assumes getTrackings returns a non-null list when
     * a parser is set.
     */
    private void fireProgressTrackers(int elapsedSeconds, int durationSeconds) {
        if (vastParser != null) {
            List<Tracking> trackingList = vastParser.getTrackings();
            for (Tracking prog : trackingList) {
                if (prog.getEventId() == 14 && elapsedSeconds == vastParser.progressOffsetToSeconds(durationSeconds, prog.getOffset())) {
                    LVDOAdUtil.log(TAG, "Progress Tracker : " + prog.getUrl());

                    TrackerTask tt = new TrackerTask(getContext());
                    tt.fireTrackers(prog.getUrl());
                }
            }
        }
    }

    /**
     * trackerType is only used for the log line; the event id alone selects the URLs. Any
     * exception while collecting or firing the URLs is logged at debug level and swallowed.
     */
    private void fireEventTracker(int event, String trackerType) {
        LVDOAdUtil.log(TAG, "Start Calling Event Tracker = = = " + trackerType);

        if (vastParser != null) {
            try {
                List<String> trackingUrls = vastParser.getTrackingUrls(event);
                String[] trackersArray = new String[trackingUrls.size()];
                trackingUrls.toArray(trackersArray);

                TrackerTask tt = new TrackerTask(getContext());
                tt.fireTrackers(trackersArray);
            } catch (Exception e) {
                ElmeliaLogger.d(TAG, "Exception : " + e);
            }
        }
    }

    /**
     * The clickFired guard blocks repeat click tracking until onWindowFocusChanged clears it on
     * regaining focus, which typically happens after returning from the browser.
     */
    private void fireClickTracker() {
        if (!clickFired) {
            clickFired = true;
            LVDOAdUtil.log(TAG, "Start calling click tracker");
            if (vastParser != null) {
                List<String> trackingUrls = vastParser.getClickTrackingUrls();
                String[] trackersArray = new String[trackingUrls.size()];
                trackingUrls.toArray(trackersArray);

                TrackerTask tt = new TrackerTask(getContext());
                tt.fireTrackers(trackersArray);
            }
        }
    }

    /**
     * Rounds to one decimal, half up. For example, 0.4666… becomes 0.5 and 0.25 becomes 0.3.
     */
    private double roundVolume(double volume) {
        BigDecimal bd = BigDecimal.valueOf(volume);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Polls every 250 ms on a Timer thread. The first poll that sees a position past 500 ms
     * cancels the timer and hands the rest of the work to the UI thread. This happens once, so the
     * impression is tied to real playback rather than to preparation.
     */
    private void startProgressTimer() {

        progressTimer = new Timer();

        // Waits until playback has really started, then fires the impression and starts the countdown
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (videoView != null && videoView.getCurrentPosition() > 500) {
                    // The timer is cancelled but the field keeps its value until cancelTimers
                    // runs.
                    progressTimer.cancel();

                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // fire impression
                            fireImpressionTracker();

                            if(prerollListener != null) {
                                prerollListener.onPrerollAdShown(MVDOMediaPlayer.this);
                            }

                            if (null != skipButton) {
                                skipButton.bringToFront();
                            }

                            // Duration in whole seconds. A video shorter than one second yields 0,
                            // so startSkipCountdown does nothing and no quartiles fire.
                            final int duration = (int) videoView.getDuration() / 1000;
                            ElmeliaLogger.d(TAG, "Video ad playing? " + videoView.isPlaying() + "  curr pos: " + videoView.getCurrentPosition());

                            // Start skip countdown
                            startSkipCountdown(duration);
                        }
                    });
                }
            }
        }, 0, 250);

    }

    /**
     * Inflates the mute icon into the top-left corner and wires it to toggle. Must run after
     * videoView exists, because setMuted uses it. Only "inview" placements start muted.
     */
    private void setupMuteButton() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        muteButton = (ImageView) inflater.inflate(R.layout.choc_mute_button, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        muteButton.setLayoutParams(params);
        this.addView(muteButton);

        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMuted(volumeIconRes == R.drawable.choc_volume_up_large_white_18dp ? true : false);
            }
        });

        setMuted(placementType.equals("inview") ? true : false);
    }

    /**
     * Changes the player's audio state and the icon together, so volumeIconRes always matches what
     * the button shows.
     */
    private void setMuted(boolean muted) {
        if (muted) {
            videoView.mute();
            volumeIconRes = R.drawable.choc_volume_off_large_white_18dp;
        } else {
            videoView.unmute();
            volumeIconRes = R.drawable.choc_volume_up_large_white_18dp;
        }
        muteButton.setImageResource(volumeIconRes);
    }

    public void setPrerollListener(ElmeliaPrerollAdListener pListener) {
        prerollListener = pListener;
    }

    void setMediationAdListener(final MediationAdListener mediationAdListener) {
        this.mediationAdListener = mediationAdListener;
    }

    void setNativeAdListener(final NativeAdListener nativeAdListener){
        this.nativeAdListener = nativeAdListener;
    }

    /**
     * Sets up and immediately starts playback inside rootView. "inview" and "rewardvideo" clear
     * the skip offset, so onPrepared adds no skip button. "interstitial" defaults an empty offset
     * to a hh:mm:ss value of seven seconds.
     */
    void playInline(ViewGroup rootView, MVDOVastXmlParser vastParser, int startAt, Bitmap previewImage) {
        this.vastParser = vastParser;
        if(placementType.equals("inview") ||
                placementType.equals("rewardvideo")){
            this.vastParser.setSkipOffset(null);
        } else if(placementType.equals("interstitial")){
            if(TextUtils.isEmpty(this.vastParser.getSkipOffset()))
                this.vastParser.setSkipOffset("00:00:07");
        }

        // Dereferences the parser here and below, so vastParser must not be null.
        LVDOAdUtil.log(TAG, "mVastXmlParser: " + this.vastParser + " mediaFile: " + vastParser.getMediaUrl());

        executeBluekaiScript();

        final String mediaFile = vastParser.getMediaUrl();

        // The observer is registered on the system settings URI with descendants included.
        // releaseVideo unregisters it, and focus changes unregister and re-register it.
        volumeObserver = new VolumeContentObserver(getContext(), new Handler(), this);
        getContext().getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        videoView = AbstractVideoAdsView.newInstance(getContext());
        // set preview image
        if(previewImage != null && videoView.getPreviewImageView() != null) {
            videoView.getPreviewImageView().setScaleType(ImageView.ScaleType.CENTER);
            videoView.setPreviewImage(previewImage);
        }

        videoView.getView().setLayoutParams(params);
        videoView.setVideoPath(mediaFile);
        addView(videoView.getView());

        // The player itself receives click, prepared, completion and error callbacks. These must
        // be set before start so onPrepared is not missed.
        videoView.setOnClickListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        videoView.setOnErrorListener(this);

        // The player is attached to rootView before start, so onAttachedToWindow runs first.
        rootView.addView(this);

        videoView.start();

        // seek to proper timestamp
        if(startAt > 0) {
            videoView.seekTo(startAt);
        }
    }

    /**
     * Prepares the video view without starting it; startPlayback must be called to begin playback.
     * Unlike playInline, it leaves the skip offset as parsed and does not attach itself to any
     * parent. It also reports the parser's priority level and price to a visibility listener if
     * one has been set.
     */
    public void playMedia(MVDOVastXmlParser vastParser) {
        this.vastParser = vastParser;

        LVDOAdUtil.log(TAG, "URL for media file: " + vastParser.getMediaUrl() + " TemplatesData: " + vastParser.getTemplates());

        executeBluekaiScript();

        ElmeliaLogger.i(TAG, "Media AD URL : " + vastParser.getMediaUrl());

        volumeObserver = new VolumeContentObserver(getContext(), new Handler(), this);
        getContext().getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        videoView = AbstractVideoAdsView.newInstance(getContext());
        videoView.getView().setLayoutParams(params);

        int priorityLevel =  vastParser.getPriorityLevel();
        float price = vastParser.getPrice();
        Log.v(TAG, "Player priorityLevel ..." + priorityLevel + "..and CPM Price ..." + price );
        if(visibilityListener != null)
        {
            visibilityListener.onPriorityLevel(priorityLevel);
            visibilityListener.onPrice(price);
        }

        videoView.setVideoPath(vastParser.getMediaUrl());
        addView(videoView.getView());

        videoView.setOnClickListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

    }

    /**
     * Safe to call before playMedia; it only starts playback once a video view exists.
     */
    public void startPlayback(){

        // Start media.
        if (null != videoView) {
            ElmeliaLogger.d(TAG, "Chocolate Ad Started... mAdVideoView.startVASTAd()   playing: " + videoView.isPlaying() + "  curr pos: " + videoView.getCurrentPosition());
            videoView.start();
        }
    }

    public void setVisibilityListener(VisibilityListener visibilityListener)
    {
        this.visibilityListener = visibilityListener;
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (skipped) {
            ElmeliaLogger.d(TAG, "Video has been skipped...");
        } else {
            if (hasWindowFocus) {
                if (null != videoView && paused && !completed && !errored) {
                    LVDOAdUtil.log(TAG, "Resume stopPosition : " + stopPosition);
                    paused = false;

                    if (!videoView.isPlaying()) {
                        // Playback restarts from where the video view paused; stopPosition is only
                        // logged here.
                        videoView.start();
                        videoView.getView().requestFocus();
                    }

                    if (volumeObserver != null) {
                        getContext().getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
                    }

                    fireEventTracker(10, "resume");
                }
            } else {
                // Losing focus pauses the video, fires the pause tracker and unregisters the volume
                // observer. The field is kept, so regaining focus registers it again.
                if (null != videoView && !completed && !errored) {
                    LVDOAdUtil.log(TAG, "Pause stopPosition : " + stopPosition);
                    paused = true;
                    fireEventTracker(9, "pause");

                    if (videoView.isPlaying()) {
                        try {
                            videoView.pause();
                        } catch (Throwable e) {
                            ElmeliaLogger.e(TAG, "mAdVideoView.pause: " + e);
                        }
                    }

                    if (volumeObserver != null) {
                        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
                    }
                }
            }
        }

        if (hasWindowFocus) {
            // Clearing clickFired when focus returns lets the next tap on the video fire click
            // trackers again.
            clickFired = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ElmeliaLogger.d(TAG, "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        ElmeliaLogger.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        releaseVideo();
    }

    @Override
    public void onVolumeChange(int volumeLevel) {
        double maxVolume = 15;
        float avidVolume = (float) volumeLevel / (float) maxVolume;

        volume = roundVolume(avidVolume);
        ElmeliaLogger.d(TAG, "moat volume on change..." + volume);
        ElmeliaLogger.d(TAG, "avid volume..." + volumeLevel);

    }

    @Override
    public void onPrepared(int volumeLevel) {
        double maxVolume = 15;
        float avidVolume = (float) volumeLevel / (float) maxVolume;
        volume = roundVolume(avidVolume);
        ElmeliaLogger.d(TAG, "Moat volume on Prepared..." + volume);
    }

    @Override
    public void onPrepared() {
        ElmeliaLogger.d(TAG, "setOnPreparedListener...");

        /**
         * Show skip button if the skip timer is set.
         */
        if (!TextUtils.isEmpty(vastParser.getSkipOffset()) && skipButton == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            skipButton = (TextView) inflater.inflate(R.layout.choc_skip_button, null, false);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

            skipButton.setLayoutParams(params);
            addView(skipButton);
        }

        // Called on every prepare, so each call inflates and adds another mute button.
        setupMuteButton();

        ElmeliaLogger.d(TAG, " mAdVideoView onPrepared()  playing: " + videoView.isPlaying() + "  curr pos: " + videoView.getCurrentPosition());

        // Starting the poll here means the impression and countdown are keyed to real playback,
        // not to the start call.
        startProgressTimer();
    }


    @Override
    public void onClick(View v) {
        if (LVDOAdUtil.startsWithHttp(vastParser.getClickThroughUrl())) {
            fireClickTracker();

            if (null != prerollListener) {
                prerollListener.onPrerollAdClicked(MVDOMediaPlayer.this);
            }

            if (mediationAdListener != null) {
                mediationAdListener.onAdClicked(null);
            }

            // The native listener is notified when a banner view has been set.
            if (vastBannerView != null) {
                nativeAdListener.onClicked(vastBannerView);
            }

            try {
                // Open the click-through URL in the in-app browser
                ElmeliaLogger.d(TAG, "LVDOConstants.URL_EXTRA: " + vastParser.getClickThroughUrl());
                // In test mode the in-app browser receives a fixed test URL instead of the ad's
                // click-through.
                Intent intent = new Intent(getContext(), VDOBrowserActivity.class);
                if (Chocolate.isTestModeEnabled()) {
                    intent.putExtra(LVDOConstants.URL_EXTRA, "https://foxnews.com/");
                } else {
                    intent.putExtra(LVDOConstants.URL_EXTRA, "" + vastParser.getClickThroughUrl());
                }
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ElmeliaLogger.e(TAG, "BrowserActivity must be define in Manifest file" + e);

                // fall back to the default browser
                Uri uriUrl = Uri.parse(vastParser.getClickThroughUrl());
                Intent directBrowserIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                getContext().startActivity(directBrowserIntent);
            }
        }
    }

    @Override
    public void onCompletion() {
        ElmeliaLogger.d(TAG, "Completed...");

        if (!completed) {
            completed = true;
            fireEventTracker(6, "complete");
        }

        if (null != skipButton) {
            removeView(skipButton);
        }

        removeAllViews();

        if (null != prerollListener) {
            prerollListener.onPrerollAdCompleted(MVDOMediaPlayer.this);
        }

        // Stops playback and timers after listeners hear about completion, so the quartile ticks
        // end here.
        releaseVideo();

        if (mediationAdListener != null) {
            mediationAdListener.onAdClosed(null);
        }

        if (nativeAdListener != null) {
            nativeAdListener.onClosed(vastBannerView);
        }
    }

    @Override
    public boolean onError(final Exception ex) {
        ElmeliaLogger.e(TAG, "Playback failed for Ad: error..");

        cancelTimers();

        errored = true;

        if (null != videoView) {
            videoView.stopPlayback();
        }

        removeAllViews();

        if (null != prerollListener) {
            prerollListener.onPrerollAdFailed(MVDOMediaPlayer.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }

        if (mediationAdListener != null) {
            mediationAdListener.onAdFailed(null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }

        return true;
    }

    void setVastBannerView(VastBannerView vastBannerView) {
        this.vastBannerView = vastBannerView;
    }

    /**
     * Returns the furthest position recorded by the countdown timer, or 0 if it never ran.
     */
    int getStopPosition() {
        return this.stopPosition;
    }

    /**
     * Pauses without firing the pause tracker or setting paused, unlike the window-focus path.
     */
    void pauseActiveVideo() {
        if (videoView != null && videoView.isPlaying()) {
            ElmeliaLogger.d("ElmeliaBanner", "pauseActiveVideo");
            videoView.pause();
        }
    }

    /**
     * Restarts playback without firing the resume tracker; it does nothing if the video is already
     * playing or was never created.
     */
    void resumeActiveVideo() {
        if (videoView != null && !videoView.isPlaying()) {
            ElmeliaLogger.d("ElmeliaBanner", "resumeActiveVideo");
            videoView.start();
        }
    }

    boolean isVideoPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    /**
     * Returns the video view's current frame, or null before playMedia or playInline has created
     * one.
     */
    Bitmap getBitmap() {
        return videoView != null ? videoView.getBitmap() : null;
    }

}
