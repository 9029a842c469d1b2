/*
 * Wraps an ExoMedia VideoView in a RelativeLayout that plays one content URL. It forwards prepare,
 * completion and error events to a PrerollAdListener, always with null arguments. The constructor
 * builds the player at once, and the caller then calls startPlayback and later releasePlayer.
 * Window focus changes pause and resume playback. The controls' fullscreen button toggles
 * landscape orientation and swaps the video's layout params.
 */
package com.elmelia.ads.lightweight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.devbrackets.android.exomedia.ui.widget.VideoControlsMobile;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

@SuppressLint("ViewConstructor")
class MainContentVideoPlayer extends RelativeLayout implements View.OnClickListener {

	private PrerollAdListener listener;
	private VideoView videoView;

	/**
	 * Set only when a focus loss paused a playing video, so regaining focus resumes only playback
	 * this class paused itself.
	 */
	private boolean pausedByFocus = false;

	private String contentUrl;

	private Activity activity;

	/**
	 * Flipped on each fullscreen-button click; it decides whether onClick enters or leaves
	 * fullscreen.
	 */
	private boolean fullscreen = false;
	private ImageButton fullscreenButton;
	// The video's params from before fullscreen, restored when fullscreen is left.
	private LayoutParams paramsBeforeFullscreen;

	public MainContentVideoPlayer(Context context,
			PrerollAdListener listener,
			String contentUrl) {
		super(context);
		this.contentUrl = contentUrl;
		this.fullscreen = false;
		this.listener = listener;

		// The cast throws ClassCastException unless the context is an Activity, and the fullscreen
		// toggle needs it to request orientation.
		this.activity = (Activity)context;

		setupPlayer(this.activity);
	}

	private void setupPlayer(Activity activity) {
		videoView = new VideoView(activity.getApplicationContext());
		LayoutParams lpp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lpp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(lpp);

		// A null or empty URL leaves the view with no source and no controls, and fullscreenButton
		// stays null. The view is still added and the listeners are still attached below.
		if (contentUrl == null || contentUrl.isEmpty()) {
			ElmeliaLogger.e("MainContentVideoPlayer",
					"Media file not found to play main content...");

		} else {
			final MediaController mediaCtr = new MediaController(activity);
			try {
				mediaCtr.setAnchorView(videoView);
			} catch (IllegalArgumentException e) {
				// A failed anchor is only logged; playback goes on without it.
				ElmeliaLogger.w("MainContentVideoPlayer","mediaController.setAnchorView() failed: " + e);
			}

			VideoControls c = new VideoControlsMobile(activity);
			// The button is looked up inside ExoMedia's control layout. If it is absent, onClick
			// is never wired and fullscreen cannot be toggled.
			fullscreenButton = (ImageButton)c.findViewById(R.id.exomedia_controls_full_screen_btn);

			if (fullscreenButton != null) {
				fullscreenButton.setOnClickListener(this);
			}

			videoView.setControls(c);

			videoView.setVideoURI(Uri.parse(contentUrl));
		}

		addView(videoView);

		videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared() {
				ElmeliaLogger.d("MainContentVideoPlayer", "ON PREPARED");

				if(listener!=null){
					listener.onPrepareMainContent(null);
				}
			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion() {
				ElmeliaLogger.d("MainContentVideoPlayer", "ON COMPLETED");
				
				if (listener != null) {
					listener.onCompleteMainContent(null);
				}
			}
		});

		videoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(Exception e) {
				ElmeliaLogger.d("MainContentVideoPlayer", "ON ERROR : ");

				if (listener != null) {
					// Every exception is reported with code 0. Returning true tells the VideoView
					// that the error was handled.
					listener.onErrorMainContent(null, 0);
				}
				return true;
			}
		});

	}

	public void startPlayback(){
		if(videoView!=null){
			videoView.start();
		}
	}
	
	/**
	 * Focus loss pauses only a video that is playing. Regaining focus restarts it only if that
	 * pause happened here.
	 */
	public void onWindowFocusChanged (boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        ElmeliaLogger.v("MainContentVideoPlayer","onWindowFocusChanged..." + hasWindowFocus);

        if (hasWindowFocus) {
        	if (videoView != null && pausedByFocus) {
        		videoView.requestFocus();
        		videoView.start();
        		pausedByFocus = false;
        	}
        } else {
        	if (videoView != null && videoView.isPlaying()) {
        		videoView.pause();
        		pausedByFocus = true;
        	}
        }
    }

	public void releasePlayer(){
		if (videoView !=null) {
			videoView.stopPlayback();
			videoView.release();
		}
	}

	@Override
	public void onClick(View v) {
		ElmeliaLogger.d("MainContentVideoPlayer", "Fullscreen Toggle clicked...");

		// Save config for later
		final int currentOrientation = this.getResources().getConfiguration().orientation;
		// The current params are read on every click but saved only when entering fullscreen.
		// Leaving fullscreen therefore restores the params from before fullscreen.
		final LayoutParams originalParams = (LayoutParams)this.videoView.getLayoutParams();

		if (!fullscreen) {
			fullscreen = true;
			paramsBeforeFullscreen = originalParams;
			// The layout change and icon swap run 700 ms after the landscape request, on the video
			// view's message queue.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			videoView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					LayoutParams params =
			                new LayoutParams(LayoutParams.MATCH_PARENT,
			                		LayoutParams.MATCH_PARENT);
			        videoView.setLayoutParams(params);
			
			        fullscreenButton.setImageResource(R.drawable.elmelia_ic_exit_fullscreen_white);
				}
			}, 700);
		} else {
			fullscreen = false;
			activity.setRequestedOrientation(currentOrientation);
			// This second request replaces the first at once, leaving the orientation unspecified.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			videoView.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					// Puts back the params saved on entry and restores the enter-fullscreen icon.
					videoView.setLayoutParams(paramsBeforeFullscreen);
					fullscreenButton.setImageResource(R.drawable.elmelia_ic_fullscreen_white);
				}
			}, 700);
		}
	}
}
