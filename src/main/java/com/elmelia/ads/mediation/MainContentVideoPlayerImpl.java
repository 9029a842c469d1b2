/*
 * Plays the main content video from a URL in a VideoView with a MediaController, added full-size
 * to this layout, and passes its prepared, completion and error events to the PrerollAdListener,
 * always with null instead of the MediaPlayer. The constructor stores the fields and then calls
 * initialize, so the context must be an Activity. Losing window focus pauses playback and
 * regaining it resumes, coordinated through isPaused. onClick flips the Activity's requested
 * orientation between forced landscape and unrestricted.
 */
package com.elmelia.ads.mediation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Child class of AbstractContentVideoPlayer, this class edits main content player for lisitening ready,complete,error events of video player.
 */
@SuppressLint("ViewConstructor")
public class MainContentVideoPlayerImpl extends AbstractContentVideoPlayer implements View.OnClickListener {
    /**
     * TAG
     */
    private static final String TAG = "MainContentVideoPlayerImpl";

    /**
     * Instance of PrerollAdListener
     */
    private PrerollAdListener mElmeliaPrerollAdListener;
    /**
     * Instance of VideoView
     */
    private VideoView mVideoView;
    /**
     * Instance of MediaController
     */
    private MediaController mediaController;
    /**
     * Instance of Activity
     */
    private Activity mActivity;
    /**
     * isFullscreen flag
     */
    private boolean isFullscreen;
    /**
     * Url of Video
     */
    private String mVideoUri;

    /**
     * Set only when losing window focus paused a video that was playing, so regaining focus never
     * starts a video the user had stopped.
     */
    private boolean isPaused;

    /**
     * @param context
     * @param lvdoPrerollAdListener
     * @param url
     */
    public MainContentVideoPlayerImpl(Context context, PrerollAdListener lvdoPrerollAdListener, String url) {

        super(context, lvdoPrerollAdListener, url);
        mVideoUri = url;
        isFullscreen = false;
        mElmeliaPrerollAdListener = lvdoPrerollAdListener;
        // Throws ClassCastException for a non-Activity context; the Activity is kept for
        // setRequestedOrientation in onClick.
        mActivity = (Activity) context;
        // Must run after mVideoUri is assigned, since initialize parses it for the VideoView.
        initialize(mActivity);


    }

    /**
     * Setup Video Player
     *
     * @param context
     */
    private void initialize(Activity context) {


        mVideoView = new VideoView(context);
        mediaController = new MediaController(context);
        mVideoView.setMediaController(mediaController);


        //Set Layout Params
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoView.setLayoutParams(params);

        //initailize mediacontoller
        try {
            // A failed anchor is only logged, so the video view is still set up and added even
            // without a working controller.
            mediaController.setAnchorView(mVideoView);
        } catch (Throwable e) {
            ElmeliaLogger.w(TAG, "mediaController.setAnchorView() failed: " + e);
        }
        mVideoView.setVideoURI(Uri.parse(mVideoUri));
        this.addView(mVideoView);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                ElmeliaLogger.d(TAG, "ON PREPARED");
                if (mElmeliaPrerollAdListener != null) {
                    mElmeliaPrerollAdListener.onPrepareMainContent(null);
                }

            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                ElmeliaLogger.d(TAG, "ON COMPLETED");
                if (mElmeliaPrerollAdListener != null) {
                    mElmeliaPrerollAdListener.onCompleteMainContent(null);
                }
            }
        });


        // All three callbacks check the listener for null because the constructor accepts a null
        // one.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ElmeliaLogger.d(TAG, "ON ERROR : ");
                if (mElmeliaPrerollAdListener != null) {
                    // The what and extra codes are dropped, so the listener always receives 0.
                    // Returning false keeps VideoView's default error handling, which can also
                    // lead to onCompletion.
                    mElmeliaPrerollAdListener.onErrorMainContent(null, 0);
                }
                return false;
            }
        });


    }


    @Override
    public void play() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }


    /* (non-Javadoc)
     * @see android.view.View#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        ElmeliaLogger.v(TAG, "onWindowFocusChanged..." + hasWindowFocus);

        if (hasWindowFocus) {
            // Example: focus lost while playing sets isPaused true; focus returns, so focus is
            // requested, playback restarts and the flag is cleared.
            if (mVideoView != null && isPaused) {
                mVideoView.requestFocus();
                mVideoView.start();
                isPaused = false;
            }
        } else {
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.pause();
                isPaused = true;
            }
        }
    }

    @Override
    public void destroy() {
        if (mVideoView != null) {
            // play calls start on this same VideoView after stopPlayback.
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onClick(View v) {
        // Changing full screen interface
        ElmeliaLogger.d(TAG, "Fullscreen Toggle clicked...");
        // Read before any orientation request, so it reflects the screen as it is when tapped.
        final int currentconfig = getResources().getConfiguration().orientation;
        if (!isFullscreen) {
            isFullscreen = true;
            // First tap: isFullscreen is false, so landscape is forced and the flag becomes true.
            mActivity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            isFullscreen = false;
            // Second tap: the current orientation is requested and then UNSPECIFIED, which lifts
            // the forced orientation so the device may rotate freely again.
            mActivity.setRequestedOrientation(currentconfig == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


}
