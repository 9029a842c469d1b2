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
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.List;

import com.elmelia.ads.mediation.VolumeChangeListener;

/**
 * The lightweight SDK's own VAST preroll player: fetches the VAST document with AdFetcherTask2,
 * reports the bid values and the load, then plays the media file, sending the VAST trackers
 * through TrackerTask.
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
        new AdFetcherTask2(activity, this).execute(adUrl);
    }

    /**
     * A missing document or media file fails the load with the given code, or NO_FILL.
     */
    void doAfterFetchAd(MVDOVastXmlParser vast, LVDOConstants.LVDOErrorCode errorCode) {
        parser = vast;
        if (vast == null || TextUtils.isEmpty(vast.getMediaFileUrl())) {
            listener.onPrerollAdFailed(this, errorCode != null ? errorCode : LVDOConstants.LVDOErrorCode.NO_FILL);
            return;
        }
        if (bidderListener != null) {
            bidderListener.onPriorityReceived(vast.getPriorityLevel());
            bidderListener.onCpmReceived(vast.getPrice());
        }
        listener.onPrerollAdLoaded(this);
    }

    private void track(int event) {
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
                List<String> impressions = parser.getImpressionUrls();
                trackerTask.track(impressions.toArray(new String[impressions.size()]));
                track(2); // start
                listener.onPrerollAdShown(MVDOMediaPlayer.this);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                track(6); // complete
                stopObservingVolume();
                listener.onPrerollAdCompleted(MVDOMediaPlayer.this);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopObservingVolume();
                listener.onPrerollAdFailed(MVDOMediaPlayer.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                return true;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> clicks = parser.getClickTrackingUrls();
                trackerTask.track(clicks.toArray(new String[clicks.size()]));
                String clickThrough = parser.getClickThroughUrl();
                if (!TextUtils.isEmpty(clickThrough)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)));
                }
                listener.onPrerollAdClicked(MVDOMediaPlayer.this);
            }
        });
        volumeObserver = new VolumeContentObserver(activity, new Handler(Looper.getMainLooper()), this);
        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        videoView.setVideoURI(Uri.parse(parser.getMediaFileUrl()));
        videoView.start();
    }

    private void stopObservingVolume() {
        if (volumeObserver != null) {
            activity.getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }

    @Override
    public void onVolumeChange(int volume) {
        if ((volume == 0) != (lastVolume == 0)) {
            track(volume == 0 ? 7 : 8); // mute / unmute
        }
        lastVolume = volume;
    }

    @Override
    public void onPrepared(int volume) {
        lastVolume = volume;
    }
}
