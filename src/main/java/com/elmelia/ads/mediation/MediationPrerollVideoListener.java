package com.elmelia.ads.mediation;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Listener interface for objects which initiate request for Preroll Ad and listen callbacks.
 */
public interface MediationPrerollVideoListener {

    /**
     * Invoke when MediaPlayer is prepared for the media source <b>Original context: mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
     * public void onPrepared(MediaPlayer mp)</b>
     *
     * @param mediaPlayer
     */
    public void onMainContentPrepared(Mediator mediator, MediaPlayer mediaPlayer);

    /**
     * Invoke when MediaPlayer is completed playing the media source. <b>Original context: mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
     * public void onCompletion(MediaPlayer mp)</b>
     *
     * @param mediaPlayer
     */
    public void onMainContentCompleted(Mediator mediator, MediaPlayer mediaPlayer);

    /**
     * Invoke when There was an error trying to play MainContent Video.
     *
     * @param mediaPlayer
     */
    public void onMainContentFailed(Mediator mediator, MediaPlayer mediaPlayer, int errorCode);

    /**
     * Invoke when Preroll video prefetched and ready to play
     *
     * @param mediator
     * @param view
     */
    public void onPrerollAdLoaded(Mediator mediator, View view);

    /**
     * Invoke when Preroll Ad shown on screen
     *
     * @param mediator
     * @param view
     */
    public void onPrerollAdShown(Mediator mediator, View view);

    /**
     * Invoke when user click on Ad
     *
     * @param mediator
     * @param view
     */
    public void onPrerollAdClicked(Mediator mediator, View view);

    /**
     * Invoke when Prefetch Preroll video filed
     *
     * @param mediator
     * @param view
     * @param lvdoErrorCode
     */
    public void onPrerollAdFailed(Mediator mediator, View view, LVDOConstants.LVDOErrorCode lvdoErrorCode);

    /**
     * Invoke when Preroll video played completely
     *
     * @param mediator
     * @param view
     */
    public void onPrerollAdCompleted(Mediator mediator, View view);
}
