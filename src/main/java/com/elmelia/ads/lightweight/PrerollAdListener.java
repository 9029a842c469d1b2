/*
 * Callbacks for a preroll ad played before main video content: five report the ad view's
 * lifecycle, and three report on the main content's MediaPlayer.
 */
package com.elmelia.ads.lightweight;

import android.media.MediaPlayer;
import android.view.View;

public interface PrerollAdListener {

    public void onPrerollAdLoaded(View vpaidAdView);

    public void onPrerollAdFailed(View vpaidAdView,LVDOConstants.LVDOErrorCode e);

    public void onPrerollAdShown(View vpaidAdView);

    public void onPrerollAdClicked(View vpaidAdView);

    public void onPrerollAdCompleted(View vpaidAdView);

    void onPrepareMainContent(MediaPlayer mediaPlayer);

    /**
     * The main content's error carries a plain int code, not an LVDOErrorCode.
     */
    void onErrorMainContent(MediaPlayer mediaPlayer, int errorCode);

    void onCompleteMainContent(MediaPlayer mediaPlayer);
}
