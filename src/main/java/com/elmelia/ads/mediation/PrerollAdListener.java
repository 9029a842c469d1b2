/*
 * Callbacks a pre-roll host receives: five for the ad's lifecycle, each given the ad view, and
 * three for the main content's MediaPlayer, covering preparation, an error with its code, and
 * completion.
 */
package com.elmelia.ads.mediation;

import android.media.MediaPlayer;
import android.view.View;

public interface PrerollAdListener {

    public void onPrerollAdLoaded(View adView);

    public void onPrerollAdFailed(View adView, LVDOConstants.LVDOErrorCode errorCode);

    public void onPrerollAdShown(View adView);

    public void onPrerollAdClicked(View adView);

    public void onPrerollAdCompleted(View adView);

    void onPrepareMainContent(MediaPlayer mediaPlayer);

    void onErrorMainContent(MediaPlayer mediaPlayer, int errorCode);

    void onCompleteMainContent(MediaPlayer mediaPlayer);
}
