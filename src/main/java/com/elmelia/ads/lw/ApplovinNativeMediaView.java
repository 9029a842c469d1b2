/*
 * Shows an AppLovin native ad's media inside a FrameLayout: a thumbnail image, a MediaPlayer video
 * drawn on a TextureView, a mute toggle and a replay overlay. Callers set the SDK, ad, UI handler
 * and ApplovinCustomViewState, then call setUpView, which inflates the layout and builds the
 * thumbnail, mute control and overlay. Window focus, layout and scroll events measure how much of
 * the view is displayed. Above 50 percent, autoplay creates the texture, whose surface builds a
 * player that starts once prepared; otherwise deactivation pauses, records the position, grabs a
 * frame and tears the player down. The shared state object keeps mute, position, postback and
 * replay flags across these teardowns.
 */
package com.elmelia.ads.lw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.elmelia.ads.lw.applovin.R;

import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOAdUtil;

public class ApplovinNativeMediaView extends FrameLayout
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener {
    private static final String TAG = "VideoAdView";
    /**
     * View last reported by the layout-change or detach listener; both are registered on this
     * view, so it is this view once set. It stays null until the first layout, and until then
     * onWindowFocusChanged can only deactivate.
     */
    private View mTrackedView;
    /**
     * Last known result of the "more than 50 percent displayed" test. actUponViewState acts only
     * when this flips, so each crossing of the threshold activates or deactivates once rather than
     * on every scroll event.
     */
    private boolean isAdsGreaterThan50;
    // Services
    private AppLovinSdk sdk;
    /**
     * Must be set before setUpView, because initializeView and almost every playback method
     * dereference it.
     */
    private AppLovinNativeAd ad;
    /**
     * Activation, deactivation and the volume fade all post to this handler, so it must be set
     * before any of them run.
     */
    private Handler uiHandler;
    // Media player
    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared and cleared on deactivation; autoplayVideo and togglePlayback start the
     * existing player only while it is true.
     */
    private boolean mediaPlayerPrepared;

    // Flags
    private boolean videoCreated;
    /**
     * Read in onPrepared: when set, a freshly prepared player with no saved position starts at
     * once instead of waiting for another activation.
     */
    private boolean autoplayRequested;
    /**
     * Activity passed to setUpView; used for theme lookup, dp conversion, the audio control and
     * both video data sources.
     */
    private Activity mContext;
    /**
     * Guards initializeView. Deactivation clears it, so a later prepareForReplay runs the whole
     * setup again.
     */
    private boolean initialized;
    private View view;
    /**
     * Created by createVideo; deactivation removes it from this layout but keeps the reference,
     * which is why replay also checks videoCreated.
     */
    private VideoAspectRatioView textureView;
    private ImageView mThumbnailView;
    private ImageView mAudioControl;
    /**
     * Shared state that outlives the player: mute state, last position, start and first-play
     * flags, replay overlay visibility and orientation change.
     */
    private ApplovinCustomViewState mCustomViewState;
    private ApplovinCustomViewReplayOverlay mReplayOverlay;
    /**
     * Listener currently registered on the scroll parent's tree observer, kept so the next layout
     * pass can remove it before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    /**
     * The constructors only call super; nothing is built until setUpView.
     */
    public ApplovinNativeMediaView(Context context) {
        super(context);
    }

    public ApplovinNativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ApplovinNativeMediaView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ApplovinNativeMediaView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AppLovinSdk getSdk() {
        return sdk;
    }

    public void setSdk(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public AppLovinNativeAd getAd() {
        return ad;
    }

    public void setAd(AppLovinNativeAd ad) {
        this.ad = ad;
    }

    public void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public void setCustomViewState(ApplovinCustomViewState customViewState) {
        this.mCustomViewState = customViewState;
    }

    /**
     * setAd and setCustomViewState must be called first, because initializeView dereferences
     * both the ad and the state.
     */
    public void setUpView(Activity activity) {
        // Stored first because initializeView uses it for the theme, dp sizes and the audio
        // control.
        this.mContext = activity;

        // view load
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, so view refers to this FrameLayout
        // itself; actUponViewState relies on it for isShown.
        view = inflater.inflate(R.layout.applovin_native_media_view, this, true);

        // Image View
        mThumbnailView = (ImageView) view.findViewById(R.id.applovin_media_image);

        // Replay Overlay
        mReplayOverlay = (ApplovinCustomViewReplayOverlay) view.findViewById(R.id.applovin_media_replay_overlay);

        // Runs only after the thumbnail and overlay are found, since it populates both and wires
        // their click listeners.
        initializeView();

        // Every layout pass re-measures visibility against the scroll parent and re-registers the
        // scroll listener.
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                ElmeliaLogger.d(TAG, "onLayoutChange...");
                mTrackedView = v;
                setViewListener(v);
            }
        });
        // Detaching only records the view; it does not pause playback by itself.
        this.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View v) {
                ElmeliaLogger.d(TAG, "onViewDetachedFromWindow...");
                mTrackedView = v;
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                ElmeliaLogger.d(TAG, "onViewAttachedFromWindow...");

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        ElmeliaLogger.d(TAG, "onWindowFocusChanged..." + hasWindowFocus + " == viewIsGreaterThan50 ..." + (mTrackedView == null ? "null" : "not null"));
        // Activation needs focus, a recorded view, the replay overlay hidden, the view shown and
        // more than 50 percent displayed. With focus but only 40 percent displayed, neither branch
        // acts.
        if (hasWindowFocus && mTrackedView != null) {

            View parent = LVDOAdUtil.getViewParent(mTrackedView);
            if (!mCustomViewState.isReplayOverlayVisible() && mTrackedView.isShown()
                    && LVDOAdUtil.getViewDisplayPercentage(mTrackedView, parent) > 50) {
                onViewActivated();
            }
        } else {
            // Losing focus, or having no recorded view yet, pauses and tears down playback unless
            // the replay overlay is up, which keeps the overlay in place.
            if (!mCustomViewState.isReplayOverlayVisible()) {
                onViewDeactivated();
            } else {
                ElmeliaLogger.v(TAG, "View is in replay state..");
            }
        }

        super.onWindowFocusChanged(hasWindowFocus);

    }

    /**
     * Initializes the view and private members.
     */
    private void initializeView() {
        // Guard so repeated calls don't add listeners or reset the audio control twice; cleared
        // again in onViewDeactivated.
        if (!initialized) {

            ElmeliaLogger.v(TAG, "Replay overlay has been initialized....");
            initialized = true;

            // The theme-aware getColor exists only from API 23; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setBackgroundColor(getResources().getColor(
                        android.R.color.black, mContext.getTheme()));
            } else {
                setBackgroundColor(getResources().getColor(
                        android.R.color.black));
            }

            // For a precached video, tries to show the frame at the saved position in place of the
            // static image.
            if (ad.isVideoPrecached()) {
                updateScreenshot();
            }

            // Always load the image thumbnail in order to keep the prior frame of texture view

            AppLovinSdkUtils.safePopulateImageView(mThumbnailView, Uri.parse(ad.getImageUrl()),
                    AppLovinSdkUtils.dpToPx(mContext, ApplovinNativeSettings.MAIN_IMAGE_MAX_SCALE_SIZE));

            // Audio Control
            mAudioControl = new ImageView(mContext);
            // 20 dp square; its margins are set later from the measured video size in
            // onMeasureCompleted.
            int mutedSize = AppLovinSdkUtils.dpToPx(mContext, 20);
            LayoutParams params = new LayoutParams(mutedSize, mutedSize);
            // Place the audio control at the bottom start of the media view
            params.gravity = Gravity.BOTTOM | Gravity.START;
            mAudioControl.setLayoutParams(params);
            mAudioControl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMuteState();
                }
            });

            // Starts with the muted icon, matching playVideo's default of MUTED while no mute
            // state is set; a failure here is only logged.
            try {
                setAppropriateMuteImage(true);
            } catch (Exception e) {
                ElmeliaLogger.e(TAG, "initializeView() failed: " + e.getMessage());
            }

            // Replay Overlay
            ElmeliaLogger.v(TAG, "Replay overlay is visible.." + mCustomViewState.isReplayOverlayVisible());
            // Restores overlay visibility from the shared state, so a view set up mid-replay shows
            // the overlay again.
            mReplayOverlay.setVisibility(mCustomViewState.isReplayOverlayVisible() ? VISIBLE : GONE);
            mReplayOverlay.setReplayClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    replay();
                }
            });
            mReplayOverlay.setLearnMoreClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.launchClickTarget(mContext);
                }
            });
            // Set contents in presentation mode
            mReplayOverlay.setUpView();
        }
    }

    /**
     * Uses the saved position in milliseconds, with a floor of 200: saved 0 asks for the frame at
     * 200 ms, saved 4500 for 4500 ms. getVideoFrame returns null on failure, and the current image
     * is then kept.
     */
    void updateScreenshot() {
        // Grab a frame at the last playback position, but no earlier than 200.
        final Bitmap frame = getVideoFrame(Math.max(200, mCustomViewState.getLastMediaPlayerPosition()));
        if (frame != null) {
            mThumbnailView.setImageBitmap(frame);
            ElmeliaLogger.v(TAG, "Thumbnail fallbackImage has been replaced..");
        }
    }

    /**
     * Creates the video view and its internal widgets.
     */
    public void createVideo() {
        // Does nothing when the ad has no valid video URL or the video is already created;
        // onViewDeactivated clears videoCreated so a later call builds it again.
        if (AppLovinSdkUtils.isValidString(ad.getVideoUrl())) {
            if (videoCreated) {
                return;
            }

            videoCreated = true;

            // Texture
            textureView = new VideoAspectRatioView(mContext);
            textureView.setLayoutParams(createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            // This view receives the surface callbacks; onSurfaceTextureAvailable is what builds
            // the media player.
            textureView.setSurfaceTextureListener(this);

            // Offsets the mute control from the edges of the letterboxed video, not of this view.
            // Example: view 1080 px wide, texture 960 px, so widthDiff is 120 and leftMargin is 60
            // px plus 5 dp.
            textureView.setOnMeasureCompletionListener(new VideoAspectRatioView.OnMeasureCompletionListener() {
                @Override
                public void onMeasureCompleted(int textureWidth, int textureHeight) {
                    int widthDiff = getWidth() - textureWidth;
                    int heightDiff = getHeight() - textureHeight;

                    LayoutParams muteParams = (LayoutParams) mAudioControl.getLayoutParams();
                    final int margin = AppLovinSdkUtils.dpToPx(mContext, 5);
                    muteParams.leftMargin = widthDiff / 2 + margin;
                    muteParams.bottomMargin = heightDiff / 2 + margin;
                }
            });

            // Set textureview in presentation mode
            textureView.setVisibility(View.VISIBLE);
            mAudioControl.setVisibility(View.VISIBLE);

            this.addView(textureView);
            this.bringChildToFront(textureView);
            // addView fails for a child that already has a parent, so the audio control is
            // detached first; it may still be attached from an earlier createVideo.
            ViewGroup p = (ViewGroup) mAudioControl.getParent();
            if (p != null) {
                p.removeView(mAudioControl);
            }
            // Adding the audio control after the texture and bringing it to the front keeps it
            // drawn above the video, which is above the thumbnail.
            this.addView(mAudioControl);
            this.bringChildToFront(mAudioControl);
            this.invalidate();
            this.requestLayout();

            ElmeliaLogger.v(TAG, "textureView is Available ..." + textureView.isAvailable());
            // When the surface already exists, the callback is called directly so the player is
            // built now rather than waiting for a callback.
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(),
                        textureView.getWidth(),
                        textureView.getHeight());
            }
        }
    }

    private static FrameLayout.LayoutParams createFrameParams(final int width, final int height, final int gravity) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = gravity;

        return params;
    }

    /**
     * Dispatches the video end tracking postback if the video has been started.
     *
     * @param percentViewed The percentage of the video viewed
     */
    private void notifyVideoEndUrl(int percentViewed) {

        // Sends the end postback only after playback has started. The first-play flag is passed
        // and then cleared, so later end postbacks for the same state report a repeat play.
        if (mCustomViewState.isVideoStarted()) {
            sdk.getPostbackService().dispatchPostbackAsync(ad.getVideoEndTrackingUrl(
                    percentViewed,
                    mCustomViewState.isFirstPlay()),
                    null);
            mCustomViewState.setFirstPlay(false);
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ElmeliaLogger.v(TAG, "onSurfaceTextureAvailable...");

        // Create the media player and play the video
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                Surface dataSurface = new Surface(surface);
                mediaPlayer.setSurface(dataSurface);
                ElmeliaLogger.v(TAG, "Ad VideoUrl..." + ad.getVideoUrl());
                mediaPlayer.setDataSource(mContext, Uri.parse(ad.getVideoUrl()));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } catch (Exception e) {
                sdk.getLogger().e(TAG, "Unable to build media player.", e);
            }
        } else {
            ElmeliaLogger.v(TAG, "onSurfaceTextureAvailable Media player is null...");
        }
    }

    /**
     * Init replay for when dismiss and createVideo is called
     */
    private void replayInit() {
        // Clears the replay look before createVideo, so onPrepared's check that the overlay is
        // hidden lets the requested autoplay start.
        setBackgroundColor(getResources().getColor(
                android.R.color.black));
        mReplayOverlay.setVisibility(GONE);
        mCustomViewState.setReplayOverlayVisible(false);
    }

    /**
     * Falls back to the field when player is null. Clears the replay state, applies the mute state
     * without animation, starts playback, sends the start postback once, then fades the mute
     * control in and the thumbnail out.
     */
    public void playVideo(MediaPlayer player) {
        // Clear replay state
        setBackgroundColor(getResources().getColor(
                android.R.color.black));
        mReplayOverlay.setVisibility(GONE);
        mCustomViewState.setReplayOverlayVisible(false);

        MediaPlayer videoPlayer = (player != null) ? player : mediaPlayer;
        sdk.getLogger().d(TAG, "Video play requested...");

        // Play the video
        if (AppLovinSdkUtils.isValidString(ad.getVideoUrl())) {
            // If mutestate is not set
            if (mCustomViewState.getMuteState().equals(ApplovinCustomViewState.MuteState.UNSPECIFIED)) {
                setMuteState(ApplovinCustomViewState.MuteState.MUTED, false);
            } else {
                setMuteState(mCustomViewState.getMuteState(), false);
            }
            videoPlayer.start();
            // The started flag lives in the shared state, so the start postback is sent once even
            // when the player is rebuilt after deactivation.
            if (!mCustomViewState.isVideoStarted()) {
                mCustomViewState.setVideoStarted(true);
                sdk.getPostbackService().dispatchPostbackAsync(ad.getVideoStartTrackingUrl(), null);
            }
            // Fade in the mute control
            final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    mAudioControl.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });
            mAudioControl.startAnimation(fadeIn);

            // Fade out the image
            if (mThumbnailView.getVisibility() == View.VISIBLE) {
                final AlphaAnimation fadeOutImage = new AlphaAnimation(mThumbnailView.getAlpha(), 0.0f);
                fadeOutImage.setDuration(750);
                fadeOutImage.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        mThumbnailView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }
                });
                mThumbnailView.startAnimation(fadeOutImage);

                final AlphaAnimation fadeInTexture = new AlphaAnimation(0.0f, 1.0f);
                fadeInTexture.setDuration(500);
                if (textureView != null) {
                    textureView.startAnimation(fadeInTexture);
                }
            }
        }
    }

    public void onViewActivated() {
        // Autoplay runs through uiHandler rather than inline in the caller.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                autoplayVideo();
            }
        });
    }

    public void autoplayVideo() {

        // Autoplay needs a valid video URL, the replay overlay hidden and the video precached.
        if (AppLovinSdkUtils.isValidString(ad.getVideoUrl())
                && !mCustomViewState.isReplayOverlayVisible()
                && ad.isVideoPrecached()) {
            // An idle prepared player is started at once. Otherwise the request is flagged and
            // createVideo runs; when the video already exists it returns at once, and the player
            // still preparing picks the flag up in onPrepared.
            if (mediaPlayer != null && mediaPlayerPrepared && !mediaPlayer.isPlaying()) {
                playVideo(mediaPlayer);
            } else {
                autoplayRequested = true;
                createVideo();
            }
        }
    }

    public void onViewDeactivated() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Pause the video if it's afoot
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    final int lastPosition = mediaPlayer.getCurrentPosition();
                    mCustomViewState.setLastMediaPlayerPosition(lastPosition);
                    ElmeliaLogger.v(TAG, "On View deactivated Media player has been paused at position.." + lastPosition);
                    int percentViewed = calculatePercentViewed(mediaPlayer);
                    ElmeliaLogger.v(TAG, "On View deactivated percent video viewed..." + percentViewed);
                    // Counts as watched when more than 98 percent was played. Example: duration
                    // 10000 ms, position 9850 ms gives 98.5, ceil 99, so the end postback is sent.
                    if (percentViewed > 98)
                        notifyVideoEndUrl(percentViewed);//update percentage of viewed and compile video end url 
                }

                // Grabbing a new frame from the video and updating the image in order
                // to keep the current frame of the texture view for the next useage.
                updateScreenshot();

                // Teardown happens only once a texture exists, that is, after createVideo has run
                // at least once.
                if (textureView != null) {
                    // Fade in the background image
                    final AlphaAnimation fadeInBackground = new AlphaAnimation(mThumbnailView.getAlpha(), 1.0f);
                    fadeInBackground.setDuration(500);

                    mThumbnailView.setVisibility(View.VISIBLE);
                    mThumbnailView.startAnimation(fadeInBackground);

                    final AlphaAnimation fadeOutTxt = new AlphaAnimation(textureView.getAlpha(), 0.0f);
                    fadeOutTxt.setDuration(500);
                    fadeOutTxt.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The player is stopped, reset and released, and every flag is cleared, so the
                    // next activation rebuilds it through createVideo and
                    // onSurfaceTextureAvailable.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying())
                            mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                    mediaPlayerPrepared = false;
                    videoCreated = false;
                    // Cleared so prepareForReplay will run initializeView again for this view.
                    initialized = false;

                    // Remove the textureview and all data surface; the thumbnail and replay overlay
                    // stay.
                    removeView(textureView);
                    removeView(mAudioControl);
                }
            }
        });
    }

    /**
     * Pauses the video if it is playing.
     * Plays the video if it isn't playing.
     */
    public void togglePlayback() {
        // A playing player is paused and the method returns; a prepared idle one is started.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                return;
            } else if (mediaPlayerPrepared) {
                playVideo(mediaPlayer);

            }
        }

        // If you failed to start, request it.
        if (!mediaPlayerPrepared) {
            autoplayRequested = true;
        }
    }

    /**
     * Resets the saved position to 0, so a rebuilt player starts from the beginning, and marks the
     * overlay visible before initializeView so that a rerun shows it.
     */
    private void prepareForReplay() {
        mCustomViewState.setLastMediaPlayerPosition(0);
        mCustomViewState.setReplayOverlayVisible(true);
        initializeView();
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        mReplayOverlay.setVisibility(VISIBLE);
        // The overlay is detached from any current parent and added to this view again, then
        // brought to the front so it covers the texture.
        ViewGroup p = (ViewGroup) mReplayOverlay.getParent();
        if (p != null) {
            p.removeView(mReplayOverlay);
        }
        this.addView(mReplayOverlay);
        mReplayOverlay.invalidate();
        mReplayOverlay.requestFocus();
        mReplayOverlay.bringToFront();
        mReplayOverlay.startAnimation(fadeIn);

        if (textureView != null) {
            textureView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After completion videoCreated is true and the texture exists, so the existing player is
     * started again. Otherwise the video is rebuilt with autoplay requested.
     */
    private void replay() {
        mReplayOverlay.setVisibility(INVISIBLE);
        mCustomViewState.setReplayOverlayVisible(false);
        ElmeliaLogger.v(TAG, "videoCreated..." + videoCreated);
        if (textureView != null && videoCreated) {
            playVideo(mediaPlayer);
            textureView.setVisibility(VISIBLE);
        } else {
            autoplayRequested = true;
            replayInit();
            createVideo();
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ElmeliaLogger.v(TAG, "onSurfaceTextureSizeChanged...");
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ElmeliaLogger.v(TAG, "onSurfaceTextureDestroyed...");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Autoplays at once when the shared state says the view is active; otherwise only flags the
     * request for when a player is prepared.
     */
    public void onVideoPrecached(final AppLovinNativeAd ad) {
        if (sdk != null) {
            sdk.getLogger().d(TAG, "Video precache complete.");
        }

        // Begin autoplay
        if (mCustomViewState != null && mCustomViewState.isCurrentlyActive()) {
            autoplayVideo();
        } else {
            autoplayRequested = true;
        }
    }

    /**
     * frame is a position in milliseconds. The grabbed frame is scaled to the texture's current
     * size and the original recycled; any exception while reading or scaling is logged and yields
     * null.
     */
    private Bitmap getVideoFrame(int frame) {
        if (ad.getVideoUrl() == null) {
            return null;
        }

        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, Uri.parse(ad.getVideoUrl()));
            // The position is in milliseconds; getFrameAtTime takes microseconds.
            final Bitmap videoImg = retriever.getFrameAtTime(frame * 1000L);
            bitmap = Bitmap.createScaledBitmap(videoImg, textureView.getWidth(), textureView.getHeight(), false);
            videoImg.recycle();
        } catch (Exception ex) {
            sdk.getLogger().d(TAG, "Unable to grab video frame for: " + Uri.parse(ad.getVideoUrl()));
            ElmeliaLogger.e(TAG, "Exception : " + ex);
        } finally {
            // The retriever is released in every case, including after a failure.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                ElmeliaLogger.e(TAG, "Exception : " + e);
            }
        }

        return bitmap;
    }

    /**
     * Calculates the percentage of the video viewed.
     *
     * @param player The media player to calculate the percent viewed
     * @return The percentage of the video viewed.
     */
    private int calculatePercentViewed(MediaPlayer player) {
        // Rounds up to a whole percent. Example: duration 30000 ms, position 14910 ms gives 0.497,
        // ceil(49.7) = 50. With duration and position both 0, the float division gives NaN and the
        // int cast returns 0.
        final float videoDurationMillis = (float) player.getDuration();
        final float percentage = (player.getCurrentPosition()) / videoDurationMillis;
        return (int) Math.ceil(100 * percentage);
    }

    /**
     * Toggles the mute state on and off.
     */
    private void toggleMuteState() {
        // Toggle the mute state
        setMuteState(mCustomViewState.getMuteState().equals(ApplovinCustomViewState.MuteState.UNMUTED) ?
                ApplovinCustomViewState.MuteState.MUTED :
                ApplovinCustomViewState.MuteState.UNMUTED, true);
    }

    /**
     * Mutes or unmutes a live video state with ease in animation.
     */
    private void setMuteState(final ApplovinCustomViewState.MuteState state, boolean animate) {
        // The state is stored before any volume change, so playVideo and later toggles see the new
        // choice even when no player exists yet.
        mCustomViewState.setMuteState(state);

        // Whether the new state is muted
        final boolean isMuting = state.equals(ApplovinCustomViewState.MuteState.MUTED);
        // Set the image
        setAppropriateMuteImage(isMuting);

        // Ten volume steps 20 ms apart: muting sets 1.0, 0.9 … 0.1 at 0 to 180 ms, unmuting sets
        // 0.0, 0.1 … 0.9. A final step at 200 ms forces 0 or 1. Each step checks the player when
        // it runs, since deactivation may have released it.
        if (animate) {
            // Fade the volume
            final float numVolumeUpdates = 10.0f;
            final int delayBetweenUpdatesMillis = 20;
            for (int i = 0; i < numVolumeUpdates; i++) {
                final float v = isMuting ? ((numVolumeUpdates - i) / numVolumeUpdates) : i / numVolumeUpdates;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(v, v);
                        }
                    }
                }, i * delayBetweenUpdatesMillis);
            }

            // Force set the volume in case timing is a bit off
            final long waitTime = (long) (numVolumeUpdates * delayBetweenUpdatesMillis);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        final float vol = isMuting ? 0 : 1;
                        mediaPlayer.setVolume(vol, vol);
                    }
                }
            }, waitTime);

        } else if (mediaPlayer != null) {
            final float vol = isMuting ? 0 : 1;
            mediaPlayer.setVolume(vol, vol);
        }
    }

    /**
     * Changes the current image to the appropriate mute image.
     */
    private void setAppropriateMuteImage(final boolean isMuting) {
        // Set the mute Drawable (or bitmap)
        final int drawableToUse = isMuting ? R.drawable.applovin_card_muted : R.drawable.applovin_card_unmuted;
        final int muteDp = 50;
        AppLovinSdkUtils.safePopulateImageView(mContext, mAudioControl, drawableToUse, muteDp);
    }

    /**
     * Stops and releases the player and removes every child view; any exception, including one
     * from a missing player, is logged.
     */
    public void destroy() {
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            removeAllViews();
        } catch (Exception e) {
            sdk.getLogger().d(TAG, "Encountered exception when destroying:" + e);
        }

    }

    public void setViewListener(View view) {
        if (view != null) {
            // Only ScrollView and ListView parents get a scroll listener; any other parent counts
            // the ad as more than 50 percent displayed.
            final View parent = LVDOAdUtil.getViewParent(view);
            if (parent instanceof ScrollView ||
                    parent instanceof ListView) {

                isAdsGreaterThan50 = LVDOAdUtil.getViewDisplayPercentage(view, parent) > 50;
                // After an orientation change the flag is forced false and visibility re-evaluated
                // at once, so a view still more than half displayed is activated again after the
                // deactivation in onConfigurationChanged.
                if (mCustomViewState.getOrientationChanged()) {
                    mCustomViewState.setOrientationChanged(false);
                    isAdsGreaterThan50 = false;
                    actUponViewState(parent);
                }
                // Each layout pass replaces the listener of the pass before.
                if (mScrollListener != null) {
                    parent.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
                }
                mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        try {
                            // Exceptions are caught here so a failure in one visibility check is
                            // logged instead of escaping the scroll callback.
                            actUponViewState(parent);
                        } catch (Exception ex) {
                            ElmeliaLogger.e(TAG, "Exception in Scrolling for applovin media view : " + ex);
                        }
                    }
                };
                parent.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);

            } else {
                isAdsGreaterThan50 = true;
                ElmeliaLogger.d(TAG, "setViewListener in Applovin Mediaview" + isAdsGreaterThan50);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        ElmeliaLogger.d(TAG, "Orientation changed...");
        // The flag is consumed by the next setViewListener pass, which re-evaluates visibility.
        mCustomViewState.setOrientationChanged(true);
        // Playback is torn down on the change unless the replay overlay is showing.
        if (!mCustomViewState.isReplayOverlayVisible()) {
            onViewDeactivated();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Method to resume when ad is greater than 50 % OR pause in case it goes less than 50 %
     * @param parent
     */
    private void actUponViewState(View parent) {
        // Uses this view's shown state and the tracked view's displayed percentage; only a change
        // against isAdsGreaterThan50 triggers activation or deactivation.
        if (view.isShown() && LVDOAdUtil.getViewDisplayPercentage(mTrackedView, parent) > 50) {
            if (!isAdsGreaterThan50) {
                isAdsGreaterThan50 = true;
                ElmeliaLogger.d(TAG, "resumeCallback is Ad Greater Than 50 === " + isAdsGreaterThan50);
                onViewActivated();
            }

        } else {

            if (isAdsGreaterThan50) {
                isAdsGreaterThan50 = false;
                onViewDeactivated();
                ElmeliaLogger.d(TAG, "pauseCallback is Ad Greater Than 50 === " + isAdsGreaterThan50);
            }

        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            // Marked before any other step, so togglePlayback and autoplayVideo can start this
            // player even if the setup below fails.
            mediaPlayerPrepared = true;

            // Set the video size in order to set the aspect ratio correctly
            final int videoWidth = mediaPlayer.getVideoWidth();
            final int videoHeight = mediaPlayer.getVideoHeight();
            // Passes the video size to the texture so it can keep the video's aspect ratio.
            textureView.setVideoSize(videoWidth, videoHeight);

            // If the playback was stopped (or is starting) from the beginning,
            // seek to the last recorded position.
            final int lastMsec = mCustomViewState.getLastMediaPlayerPosition();
            ElmeliaLogger.v(TAG, "On prepared last position of video..." + lastMsec);
            // If a play request has been requested, do it once loaded
            if (lastMsec > 0) {
                mediaPlayer.seekTo(lastMsec);
                playVideo(mediaPlayer);

            } else if (autoplayRequested && !mCustomViewState.isReplayOverlayVisible()) {
                playVideo(mediaPlayer);
            }
        } catch (Exception e) {
            sdk.getLogger().e(TAG, "Unable to perform post-preparation setup", e);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int percentViewed = calculatePercentViewed(mediaPlayer);
        sdk.getLogger().d(TAG, "OnCompletion invoked at " + percentViewed);

        // A result of 0 at completion, as with a zero duration, is treated as a full view.
        if (percentViewed == 0) {
            percentViewed = 100;
        }

        // Replay overlay
        if (percentViewed >= 98) {
            setBackgroundColor(getResources().getColor(android.R.color.black));
            mCustomViewState.setVideoCompleted(true);
            prepareForReplay();
        }

        // The end postback goes out for any completion once playback has started, not only full
        // views.
        notifyVideoEndUrl(percentViewed);

        // Hide the mute button.
        final AlphaAnimation fadeOutMuteExpansion = new AlphaAnimation(1.0f, 0.0f);
        fadeOutMuteExpansion.setDuration(500);
        fadeOutMuteExpansion.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAudioControl.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAudioControl.startAnimation(fadeOutMuteExpansion);
        // Left true so replay can restart the existing player instead of rebuilding the video.
        videoCreated = true;
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, int what, int extra) {
        sdk.getLogger().w(TAG, "MediaPlayer error: (" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
}
