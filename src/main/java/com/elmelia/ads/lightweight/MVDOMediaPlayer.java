/*
 * Plays a VAST preroll in a full-size layout and reports each stage to the preroll listener.
 * Callers set the listener, the optional bidder listener and the ad URL, then call loadAd.
 * doAfterFetchAd receives the parsed document, and startToPlay must follow a successful load
 * because every tracking and playback step reads the stored parser. Once the video is prepared,
 * the progress runnable reposts itself every 500 ms on the main-thread handler, and uses the
 * VideoView position to fire quartile, progress and skip-offset actions. Completion, error and
 * skip each go through stopPlaying, which ends that loop and unregisters the volume observer.
 */
package com.elmelia.ads.lightweight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;
import com.elmelia.ads.mediation.VolumeChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The lightweight SDK's own VAST preroll player: fetches the VAST document with MVDOAdFetcherTask,
 * reports the bid values and the load, then plays the media file, sending the VAST trackers
 * through TrackerTask: impression and start when playing begins, the quartiles and progress
 * offsets while it plays, complete, mute/unmute, click (the click-through opens in the in-app
 * browser), and close/skip from the skip button shown after the VAST skip offset.
 */
@SuppressLint("ViewConstructor")
class MVDOMediaPlayer extends RelativeLayout implements VolumeChangeListener {

    private final Activity activity;
    private final TrackerTask trackerTask;
    private ElmeliaPrerollAdListener listener;
    private BidderListener bidderListener;
    private String adUrl;
    private MVDOVastXmlParser parser;
    private VideoView videoView;
    private VolumeContentObserver volumeObserver;
    private int lastVolume;
    /**
     * Indexed by quartile number 1 to 3, and slot 0 is never used. Each flag lets its tracker fire
     * once per player.
     */
    private final boolean[] quartileFired = new boolean[4];
    /**
     * Progress trackings already sent. contains compares the same Tracking objects that
     * getTrackings returns, so each one fires once.
     */
    private final List<MVDOVastXmlParser.Tracking> progressFired = new ArrayList<MVDOVastXmlParser.Tracking>();
    private Button skipButton;
    /**
     * Cleared by stopPlaying, so a progress run that is already posted returns without
     * rescheduling.
     */
    private boolean playing;
    /**
     * The main looper keeps progress runs, which read the VideoView, on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    MVDOMediaPlayer(Activity activity) {
        super(activity);
        this.activity = activity;
        this.trackerTask = new TrackerTask(activity);
    }

    void setAdListener(ElmeliaPrerollAdListener listener) {
        this.listener = listener;
    }

    void setBidderListener(BidderListener bidderListener) {
        this.bidderListener = bidderListener;
    }

    void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    void loadAd(LVDOAdRequest adRequest) {
        // The request is not used. Only adUrl and this player are passed to the fetch task.
        new MVDOAdFetcherTask(activity, this).execute(adUrl);
    }

    /**
     * A missing document or media file fails the load with the given code, or NO_FILL.
     */
    void doAfterFetchAd(MVDOVastXmlParser vast, LVDOConstants.LVDOErrorCode errorCode) {
        // Stored even on failure. The listener must already be set, because both outcomes call it.
        parser = vast;
        if (vast == null || TextUtils.isEmpty(vast.getMediaFileUrl())) {
            listener.onPrerollAdFailed(this, errorCode != null ? errorCode : LVDOConstants.LVDOErrorCode.NO_FILL);
            return;
        }
        // Bid values go out before onPrerollAdLoaded. The parser reports -1 for a missing
        // PriorityLevel or Price.
        if (bidderListener != null) {
            bidderListener.onPriorityReceived(vast.getPriorityLevel());
            bidderListener.onCpmReceived(vast.getPrice());
        }
        listener.onPrerollAdLoaded(this);
    }

    private void track(int event) {
        // event is an index into the parser's Tracking event names: 6 is complete, 12 is close and
        // 13 is skip.
        List<String> urls = parser.getTrackingUrls(event);
        trackerTask.track(urls.toArray(new String[urls.size()]));
    }

    void startToPlay() {
        videoView = new VideoView(activity);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(videoView, params);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Impressions are sent before start, and the polling loop begins half a second
                // later.
                List<String> impressions = parser.getImpressionUrls();
                trackerTask.track(impressions.toArray(new String[impressions.size()]));
                track(2); // start
                playing = true;
                handler.postDelayed(progress, 500);
                listener.onPrerollAdShown(MVDOMediaPlayer.this);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                track(6); // complete
                stopPlaying();
                listener.onPrerollAdCompleted(MVDOMediaPlayer.this);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlaying();
                listener.onPrerollAdFailed(MVDOMediaPlayer.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // The whole layout is clickable. Click trackers go out first, the click-through opens only
        // when it is non-empty, and the listener is told in either case.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> clicks = parser.getClickTrackingUrls();
                trackerTask.track(clicks.toArray(new String[clicks.size()]));
                String clickThrough = parser.getClickThroughUrl();
                if (!TextUtils.isEmpty(clickThrough)) {
                    activity.startActivity(new Intent(activity, VDOBrowserActivity.class).putExtra(LVDOConstants.URL_EXTRA, clickThrough));
                }
                listener.onPrerollAdClicked(MVDOMediaPlayer.this);
            }
        });
        volumeObserver = new VolumeContentObserver(activity, handler, this);
        // Watches every system setting and its descendants until stopPlaying unregisters the
        // observer.
        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        videoView.setVideoURI(Uri.parse(parser.getMediaFileUrl()));
        videoView.start();
    }

    /**
     * While playing, every half second: the quartiles and progress offsets reached, and the skip
     * button once the skip offset has passed.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            // Both values are in milliseconds. With a duration of 20000, quartile 2 fires once the
            // position reaches 20000*2/4 = 10000. A non-positive duration skips every quartile.
            int duration = videoView.getDuration();
            int position = videoView.getCurrentPosition();
            for (int quartile = 1; duration > 0 && quartile <= 3; quartile++) {
                if (!quartileFired[quartile] && position >= duration * quartile / 4) {
                    quartileFired[quartile] = true;
                    track(2 + quartile); // firstQuartile, midpoint, thirdQuartile
                }
            }
            for (MVDOVastXmlParser.Tracking tracking : parser.getTrackings()) {
                // Offsets resolve against whole seconds. For a 30000 ms video, "25%" gives 7, so
                // the tracker fires at 7000 ms. A null offset resolves to 0 and fires on the first
                // run.
                if (tracking.getEvent() == 14 && !progressFired.contains(tracking)
                        && position / 1000 >= parser.convertProgressOffsetToSeconds(duration / 1000, tracking.getOffset())) {
                    progressFired.add(tracking);
                    trackerTask.track(tracking.getUrl());
                }
            }
            String skipAfter = parser.getSkipAfterSeconds();
            // A null or empty value never shows the button. "00:00:05" shows it once the position
            // reaches 5000 ms, and the null check keeps it to one button.
            if (skipButton == null && !TextUtils.isEmpty(skipAfter)
                    && position / 1000 >= parser.convertProgressOffsetToSeconds(duration / 1000, skipAfter)) {
                showSkipButton();
            }
            handler.postDelayed(this, 500);
        }
    };

    private void showSkipButton() {
        skipButton = new Button(activity);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both close and skip are sent, and the listener hears completion rather than a
                // separate skip. removeAllViews drops the video and the button.
                track(12); // close
                track(13); // skip
                videoView.stopPlayback();
                stopPlaying();
                removeAllViews();
                listener.onPrerollAdCompleted(MVDOMediaPlayer.this);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(skipButton, params);
    }

    private void stopPlaying() {
        playing = false;
        handler.removeCallbacks(progress);
        if (volumeObserver != null) {
            activity.getContentResolver().unregisterContentObserver(volumeObserver);
            // Nulled so that repeated calls skip the unregister.
            volumeObserver = null;
        }
    }

    @Override
    public void onVolumeChange(int volume) {
        // Only crossings between zero and non-zero are tracked. 5 to 0 sends mute (7), 0 to 3
        // sends unmute (8), and 3 to 6 sends nothing.
        if ((volume == 0) != (lastVolume == 0)) {
            track(volume == 0 ? 7 : 8); // mute / unmute
        }
        lastVolume = volume;
    }

    @Override
    public void onPrepared(int volume) {
        // Seeds the baseline, so the first change is compared with the real starting volume
        // instead of 0.
        lastVolume = volume;
    }
}
