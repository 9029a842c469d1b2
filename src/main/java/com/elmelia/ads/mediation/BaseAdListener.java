/*
 * Base for partner listener adapters. It holds the mediator and partner the events belong to, plus
 * one typed mediation listener. Each callback method forwards its event unchanged to the matching
 * method of that listener. Banner and native events take their mediator from mMediator, while
 * interstitial, preroll and rewarded events take it from the caller. The banner listener alone
 * serves both banner and native events.
 */
package com.elmelia.ads.mediation;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Each constructor sets only one of the four listeners. Calling a callback for a different ad type
 * dereferences a null listener and throws NullPointerException.
 */
public class BaseAdListener {
    /**
     * Private with no setters, so the listener chosen by the constructor stays fixed for the
     * object's life.
     */
    private MediationBannerListener bannerListener;
    private MediationInterstitialListener interstitialListener;
    private MediationPrerollVideoListener prerollVideoListener;
    private MediationRewardVideoListener rewardVideoListener;
    /**
     * Protected, so subclasses can read it, for instance to pass as the mediator argument of the
     * interstitial, preroll and rewarded callbacks.
     */
    protected Mediator mMediator;
    /**
     * Stored for subclasses; none of the forwarding methods here passes it on.
     */
    protected Partner mPartner;

    public BaseAdListener(Mediator mediator, Partner partner, MediationBannerListener listener) {
        mMediator = mediator;
        mPartner = partner;
        bannerListener = listener;
    }

    public BaseAdListener(Mediator mediator, Partner partner, MediationInterstitialListener listener) {
        mMediator = mediator;
        mPartner = partner;
        interstitialListener = listener;
    }

    public BaseAdListener(Mediator mediator, Partner partner, MediationPrerollVideoListener listener) {
        mMediator = mediator;
        mPartner = partner;
        prerollVideoListener = listener;
    }

    public BaseAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener listener) {
        mMediator = mediator;
        mPartner = partner;
        rewardVideoListener = listener;
    }

    /**
     * Banner callbacks pass the mediator given at construction. The interstitial, preroll and
     * rewarded callbacks instead forward the mediator passed in as an argument.
     */
    protected void onBannerAdLoaded(View banner) {
        bannerListener.onBannerAdLoaded(mMediator, banner);
    }

    protected void onBannerAdFailed(View banner, LVDOConstants.LVDOErrorCode error) {
        bannerListener.onBannerAdFailed(mMediator, banner, error);
    }

    protected void onBannerAdClicked(View banner) {
        bannerListener.onBannerAdClicked(mMediator, banner);
    }

    protected void onBannerAdClosed(View banner) {
        bannerListener.onBannerAdClosed(mMediator, banner);
    }

    /**
     * The interstitial callbacks are public, so any class can call them, while every other
     * callback here is limited to subclasses and this package.
     */
    public void onInterstitialLoaded(Mediator mediator, Object ad) {
        interstitialListener.onInterstitialLoaded(mediator, ad);
    }

    /**
     * The error code is forwarded as given; this class adds no default.
     */
    public void onInterstitialFailed(Mediator mediator, Object ad, LVDOConstants.LVDOErrorCode error) {
        interstitialListener.onInterstitialFailed(mediator, ad, error);
    }

    public void onInterstitialShown(Mediator mediator, Object ad) {
        interstitialListener.onInterstitialShown(mediator, ad);
    }

    public void onInterstitialClicked(Mediator mediator, Object ad) {
        interstitialListener.onInterstitialClicked(mediator, ad);
    }

    public void onInterstitialDismissed(Mediator mediator, Object ad) {
        interstitialListener.onInterstitialDismissed(mediator, ad);
    }

    /**
     * Native callbacks are routed to the banner listener, so native ads must be built with the
     * banner constructor.
     */
    protected void onNativeLoaded(View banner) {
        // The banner listener gets onBannerAdLoaded here, so it cannot tell a native load from a
        // banner load by the method called.
        bannerListener.onBannerAdLoaded(mMediator, banner);
    }

    protected void onNativeAdFailed(View banner, LVDOConstants.LVDOErrorCode error) {
        bannerListener.onBannerAdFailed(mMediator, banner, error);
    }

    protected void onNativeAdClicked(View banner) {
        bannerListener.onBannerAdClicked(mMediator, banner);
    }

    protected void onNativeAdClosed(View banner) {
        bannerListener.onBannerAdClosed(mMediator, banner);
    }

    /**
     * Preroll ad events carry the view as given, and the mediator argument may differ from
     * mMediator.
     */
    protected void onPrerollAdLoaded(Mediator mediator, View view) {
        prerollVideoListener.onPrerollAdLoaded(mediator, view);
    }

    protected void onPrerollAdClicked(Mediator mediator, View view) {
        prerollVideoListener.onPrerollAdClicked(mediator, view);
    }

    protected void onPrerollAdFailed(Mediator mediator, View view, LVDOConstants.LVDOErrorCode lvdoErrorCode) {
        prerollVideoListener.onPrerollAdFailed(mediator, view, lvdoErrorCode);
    }

    protected void onPrerollAdShown(Mediator mediator, View view) {
        prerollVideoListener.onPrerollAdShown(mediator, view);
    }

    protected void onPrerollAdCompleted(Mediator mediator, View view) {
        prerollVideoListener.onPrerollAdCompleted(mediator, view);
    }

    /**
     * Events about the publisher's main content pass its MediaPlayer through unchanged; final only
     * stops reassignment inside this method.
     */
    protected void onMainContentPrepared(Mediator mediator, final MediaPlayer mainContentPlayer) {
        prerollVideoListener.onMainContentPrepared(mediator, mainContentPlayer);
    }

    protected void onMainContentCompleted(Mediator mediator, final MediaPlayer mainContentPlayer) {
        prerollVideoListener.onMainContentCompleted(mediator, mainContentPlayer);
    }

    /**
     * requestCode is forwarded as given, with no check or mapping.
     */
    protected void onMainContentFailed(Mediator mediator, final MediaPlayer mainContentPlayer, int requestCode) {
        prerollVideoListener.onMainContentFailed(mediator, mainContentPlayer, requestCode);
    }

    protected void onRewardedVideoLoaded(Mediator mediator, Object ad) {
        rewardVideoListener.onRewardedVideoLoaded(mediator, ad);
    }

    /**
     * Here the caller's error code is passed on, unlike in onRewardedVideoShownError below.
     */
    protected void onRewardedVideoFailed(Mediator mediator, Object ad, LVDOConstants.LVDOErrorCode errorCode) {
        rewardVideoListener.onRewardedVideoFailed(mediator, ad, errorCode);
    }

    protected void onRewardedVideoShown(Mediator mediator, Object ad) {
        rewardVideoListener.onRewardedVideoShown(mediator, ad);
    }

    /**
     * Always reports INTERNAL_ERROR. The caller cannot supply a more specific error code.
     */
    protected void onRewardedVideoShownError(Mediator mediator, Object ad) {
        rewardVideoListener.onRewardedVideoShownError(mediator, ad, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
    }

    protected void onRewardedVideoDismissed(Mediator mediator, Object ad) {
        rewardVideoListener.onRewardedVideoDismissed(mediator, ad);
    }

    protected void onRewardedVideoCompleted(Mediator mediator, Object ad) {
        rewardVideoListener.onRewardedVideoCompleted(mediator, ad);
    }
}
