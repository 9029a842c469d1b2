/*
 * A plain mutable holder of getters and setters with no logic. It keeps only what callers store in
 * it, and nothing here checks how the flags combine.
 */
package com.elmelia.ads.lw;

/**
 * Playback state of one AppLovin native media view, kept apart from the view so that it outlives the player the
 * view tears down and rebuilds: replay overlay, last position, mute state and the first-play and started flags of
 * the video trackers.
 */
class ApplovinCustomViewState {

    /**
     * UNSPECIFIED is the starting value, distinct from both choices, until a caller picks one.
     */
    enum MuteState {
        UNSPECIFIED, MUTED, UNMUTED
    }

    private boolean mReplayOverlayVisible;
    /**
     * Stored as the caller gives it; 0 until set.
     */
    private int mLastMediaPlayerPosition;
    private MuteState mMuteState = MuteState.UNSPECIFIED;
    private boolean mVideoStarted;
    /**
     * Starts true; every other flag starts false.
     */
    private boolean mFirstPlay = true;
    private boolean mOrientationChanged;
    private boolean mVideoCompleted;
    private boolean mCurrentlyActive;

    boolean isReplayOverlayVisible() {
        return mReplayOverlayVisible;
    }

    void setReplayOverlayVisible(boolean replayOverlayVisible) {
        mReplayOverlayVisible = replayOverlayVisible;
    }

    int getLastMediaPlayerPosition() {
        return mLastMediaPlayerPosition;
    }

    void setLastMediaPlayerPosition(int lastMediaPlayerPosition) {
        mLastMediaPlayerPosition = lastMediaPlayerPosition;
    }

    MuteState getMuteState() {
        return mMuteState;
    }

    void setMuteState(MuteState muteState) {
        mMuteState = muteState;
    }

    boolean isVideoStarted() {
        return mVideoStarted;
    }

    void setVideoStarted(boolean videoStarted) {
        mVideoStarted = videoStarted;
    }

    boolean isFirstPlay() {
        return mFirstPlay;
    }

    void setFirstPlay(boolean firstPlay) {
        mFirstPlay = firstPlay;
    }

    boolean getOrientationChanged() {
        return mOrientationChanged;
    }

    void setOrientationChanged(boolean orientationChanged) {
        mOrientationChanged = orientationChanged;
    }

    void setVideoCompleted(boolean videoCompleted) {
        mVideoCompleted = videoCompleted;
    }

    boolean isCurrentlyActive() {
        return mCurrentlyActive;
    }
}
