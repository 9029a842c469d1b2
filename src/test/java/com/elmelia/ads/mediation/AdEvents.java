/*
 * Implements four SDK listener interfaces in one object, so the same recorder can serve
 * interstitial, rewarded, banner and preroll ads. Every callback appends a short word to events.
 * Failures carry the error code's name, and onBannerAdLoaded also keeps the loaded view. Several
 * callbacks share a word, e.g. "loaded" is used for all four ad kinds, so a test can tell which ad
 * spoke only from which ad it loaded.
 */
package com.elmelia.ads.mediation;

import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Test helper: an app's ad listeners that record what they hear, in order ("loaded", "shown", "failed NO_FILL", "content completed", …). */
public class AdEvents implements LVDOInterstitialListener, RewardedAdListener, LVDOBannerAdListener, PrerollAdListener {

    /**
     * An unsynchronized ArrayList that is never cleared. A test that reuses one instance across
     * several loads sees every earlier event too, which is what lets a count such as "[loaded,
     * loaded]" work.
     */
    public final List<String> events = new ArrayList<String>();
    /**
     * Holds the latest view from onBannerAdLoaded. It stays set after a later failure and is null
     * until a banner loads.
     */
    public View view;

    private void add(String event) {
        events.add(event);
    }

    @Override
    public void onInterstitialLoaded(LVDOInterstitialAd ad) {
        add("loaded");
    }

    @Override
    public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode code) {
        // For example, error code NO_FILL is recorded as "failed NO_FILL".
        add("failed " + code.name());
    }

    @Override
    public void onInterstitialShown(LVDOInterstitialAd ad) {
        add("shown");
    }

    @Override
    public void onInterstitialClicked(LVDOInterstitialAd ad) {
        add("clicked");
    }

    @Override
    public void onInterstitialDismissed(LVDOInterstitialAd ad) {
        add("dismissed");
    }

    @Override
    public void onRewardedVideoLoaded(LVDORewardedAd ad) {
        add("loaded");
    }

    @Override
    public void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode code) {
        add("failed " + code.name());
    }

    @Override
    public void onRewardedVideoShown(LVDORewardedAd ad) {
        add("shown");
    }

    @Override
    public void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode code) {
        // This string is kept distinct from the load failure, so a show error cannot satisfy a
        // wait for "failed NO_FILL".
        add("shown error " + code.name());
    }

    @Override
    public void onRewardedVideoDismissed(LVDORewardedAd ad) {
        add("dismissed");
    }

    @Override
    public void onRewardedVideoCompleted(LVDORewardedAd ad) {
        add("completed");
    }

    @Override
    public void onBannerAdLoaded(View view) {
        this.view = view;
        add("loaded");
    }

    @Override
    public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode code) {
        add("failed " + code.name());
    }

    @Override
    public void onBannerAdClicked(View view) {
        add("clicked");
    }

    @Override
    public void onBannerAdClosed(View view) {
        add("closed");
    }

    @Override
    public void onPrerollAdLoaded(View view) {
        // Unlike onBannerAdLoaded, this does not keep the view.
        add("loaded");
    }

    @Override
    public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode code) {
        add("failed " + code.name());
    }

    @Override
    public void onPrerollAdShown(View view) {
        add("shown");
    }

    @Override
    public void onPrerollAdClicked(View view) {
        add("clicked");
    }

    @Override
    public void onPrerollAdCompleted(View view) {
        add("completed");
    }

    @Override
    public void onPrepareMainContent(MediaPlayer mediaPlayer) {
        add("content prepared");
    }

    @Override
    public void onErrorMainContent(MediaPlayer mediaPlayer, int i) {
        // The int argument is dropped; only the fact that an error happened is recorded.
        add("content error");
    }

    @Override
    public void onCompleteMainContent(MediaPlayer mediaPlayer) {
        add("content completed");
    }
}
