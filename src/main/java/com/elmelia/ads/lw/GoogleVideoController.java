/*
 * A FrameLayout that becomes the parent of the VAST player once the ad tag parses. setAdListener
 * must be called first because it starts the fetch; startToPlayAd is meant to follow the
 * listener's onPrerollAdLoaded. Shown, clicked and completed events go from the player straight to
 * the same listener.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.widget.FrameLayout;

import com.elmelia.ads.mediation.ElmeliaPrerollAdListener;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MVDOMediaPlayer;
import com.elmelia.ads.mediation.MVDOVastXmlParser;
import com.elmelia.ads.mediation.VastAdFetcherTask;

/**
 * Plays the Google preroll: fetches the VAST ad tag with the mediation SDK's fetcher and plays it in the mediation
 * SDK's VAST player. Loading starts once the listener is set; the listener hears loaded (or failed), then the
 * player's shown, clicked and completed.
 */
class GoogleVideoController extends FrameLayout {

    private final String mVastAdTagUrl;
    private ElmeliaPrerollAdListener mAdListener;
    private MVDOMediaPlayer mPlayer;

    GoogleVideoController(Context context, String vastAdTagUrl) {
        super(context);
        mVastAdTagUrl = vastAdTagUrl;
    }

    void setAdListener(final ElmeliaPrerollAdListener adListener) {
        mAdListener = adListener;
        // Each call starts a new fetch. The listener is also kept in a field for the failure path
        // of startToPlayAd.
        new VastAdFetcherTask(getContext(), new VastAdFetcherTask.FetchCallback() {
            @Override
            public void onAdParsed(MVDOVastXmlParser vastParser) {
                // The player is created, given the parsed VAST and added as a child before loaded
                // is reported, so the host receives a view that already holds it.
                mPlayer = new MVDOMediaPlayer(getContext(), "preroll");
                mPlayer.setPrerollListener(adListener);
                mPlayer.playMedia(vastParser);
                addView(mPlayer);
                adListener.onPrerollAdLoaded(GoogleVideoController.this);
            }

            @Override
            public void onError(LVDOConstants.LVDOErrorCode errorCode) {
                adListener.onPrerollAdFailed(GoogleVideoController.this, errorCode);
            }
        }).execute(mVastAdTagUrl);
    }

    void startToPlayAd() {
        // Called before parsing has finished, it reports INTERNAL_ERROR instead of playing; with
        // no listener set, it does nothing.
        if (mPlayer != null) {
            mPlayer.startPlayback();
        } else if (mAdListener != null) {
            mAdListener.onPrerollAdFailed(this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }
}
