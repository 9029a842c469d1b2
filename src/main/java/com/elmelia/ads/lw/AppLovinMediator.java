/*
 * Adapts the AppLovin SDK to the Mediator contract for native, interstitial and rewarded formats.
 * The constructor or init sets up the SDK once per process through a static flag. It then binds an
 * AppLovinSdk for the partner's SDK key, whose ad service the load methods use. Each format loads
 * before it shows: the interstitial listener stores its ad here through setInstance for
 * showInterstitialAd, a preloaded incentivized interstitial serves showRewardedAd, and the native
 * listener calls setNativeAd so fireMediatorImpressionEvent can post that ad's impression URL.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPostbackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

import java.util.List;

public class AppLovinMediator extends Mediator {

    private static final String TAG = "AppLovinMediator";

    /**
     * Native loads request exactly this many ads, and the native listener uses only the first ad
     * of the returned list.
     */
    private static final int NUM_OF_ADS = 1;

    private AppLovinAd mAppLovinAd;

    private AppLovinNativeAd mNativeAd;

    private AppLovinSdk mAppLovinSdk;

    private AppLovinAdService mAppLovinAdService;

    private AppLovinInterstitialAdDialog mInterstitialAdDialog;

    private ApplovinRewardAdListener mApplovinRewardAdListener;

    private AppLovinIncentivizedInterstitial mAppLovinIncentivizedInterstitial;
    /**
     * Static, so it is shared by every AppLovinMediator in the process: the first constructor or
     * init call sets it, and later calls skip initializeSdk.
     */
    private static boolean isInitialized = false;

    public AppLovinMediator(Partner partner, Context context) {

        super(partner, context);

        // Initialize the AppLovin SDK only once per process
        if (!isInitialized) {
            isInitialized = true;
            AppLovinSdk.initializeSdk(context);
        }

        // Default settings; nothing is changed before they are passed to getInstance.
        AppLovinSdkSettings settings = new AppLovinSdkSettings();

        ElmeliaLogger.d(TAG, "ID : " + mPartner.getSdkKey() + " PL : " + mPartner.getAdPlacement());

        // The instance is keyed by the partner's SDK key and uses mContext from the superclass,
        // not the constructor parameter.
        mAppLovinSdk = AppLovinSdk.getInstance(mPartner.getSdkKey(), settings, mContext);

        mAppLovinAdService = mAppLovinSdk.getAdService();

    }

    /**
     * For AppLovin, clear, resume, pause, showBannerAd and showPushdownAd do nothing.
     */
    @Override
    protected void clear() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void showBannerAd() {

    }

    /**
     * This only starts a load. The listener builds and saves the view, and reports onNativeLoaded
     * once the video resources are precached.
     */
    @Override
    protected void showNativeAd() {

        // Create a native ad load listener
        ApplovinNativeAdListener nativeAdListener = new ApplovinNativeAdListener(this, mPartner, mBannerListener, mAppLovinSdk, mContext);

        // Load native ads
        mAppLovinSdk.getNativeAdService().loadNativeAds(NUM_OF_ADS, nativeAdListener);

    }

    /**
     * Casts mContext to Activity, so interstitials need an Activity context. The dialog is created
     * first so the one listener can serve both the load request and the dialog's display, click
     * and video callbacks.
     */
    @Override
    protected void loadInterstitialAd() {

        // Create an Interstitial Ad Dialog
        mInterstitialAdDialog = AppLovinInterstitialAd.create(mAppLovinSdk, (Activity) mContext);

        // Create a Interstitial Ad load listener
        AppLovinInterstitialAdListener appLovinInterstitialAdListener = new AppLovinInterstitialAdListener(this, mPartner, mInterstitialListener);

        // Retrieve the next ad from the SDK
        mAppLovinAdService.loadNextAd(AppLovinAdSize.INTERSTITIAL, appLovinInterstitialAdListener);

        // Bind interstitial dialog to listeners
        mInterstitialAdDialog.setAdDisplayListener(appLovinInterstitialAdListener);

        mInterstitialAdDialog.setAdClickListener(appLovinInterstitialAdListener);

        mInterstitialAdDialog.setAdVideoPlaybackListener(appLovinInterstitialAdListener);
    }

    /**
     * Requires loadInterstitialAd first, since it uses mInterstitialAdDialog and the ad stored by
     * setInstance. A null or empty placement uses the plain overload; otherwise a placement such
     * as "menu" is passed through to showAndRender.
     */
    @Override
    protected void showInterstitialAd() {

        // Show with placement only if one is configured
        if (TextUtils.isEmpty(mPartner.getAdPlacement())) {
            mInterstitialAdDialog.showAndRender(mAppLovinAd);
        } else {
            mInterstitialAdDialog.showAndRender(mAppLovinAd, mPartner.getAdPlacement());
        }
    }

    @Override
    protected void showPushdownAd() {

    }

    /**
     * The listener is kept in a field because showRewardedAd passes that same instance as each of
     * its four callback listeners.
     */
    @Override
    protected void loadRewardedAd() {

        mAppLovinIncentivizedInterstitial = AppLovinIncentivizedInterstitial.create(mAppLovinSdk);

        mApplovinRewardAdListener = new ApplovinRewardAdListener(this, mPartner, mMediationRewardVideoListener);

        // Preload the ad
        mAppLovinIncentivizedInterstitial.preload(mApplovinRewardAdListener);
    }

    @Override
    protected void showRewardedAd() {


        // If the preload has not completed, the call returns without showing anything or reporting
        // an event.
        if (mAppLovinIncentivizedInterstitial.isAdReadyToDisplay()) {
            if (TextUtils.isEmpty(mPartner.getAdPlacement())) {
                // The placement overload differs only by inserting the placement string after the
                // Activity.
                mAppLovinIncentivizedInterstitial.show((Activity) mContext, mApplovinRewardAdListener,
                        mApplovinRewardAdListener, mApplovinRewardAdListener, mApplovinRewardAdListener);
            } else {
                mAppLovinIncentivizedInterstitial.show((Activity) mContext, mPartner.getAdPlacement(), mApplovinRewardAdListener,
                        mApplovinRewardAdListener, mApplovinRewardAdListener, mApplovinRewardAdListener);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {

        return super.equals(obj);
    }

    @Override
    public int hashCode() {

        return super.hashCode();
    }

    /**
     * Called from AppLovinInterstitialAdListener.adReceived; each successful load overwrites the
     * previous ad.
     */
    void setInstance(AppLovinAd appLovinAd) {

        mAppLovinAd = appLovinAd;
    }

    /**
     * Only native ads are tracked here. mNativeAd is set by the native listener after rendering,
     * so before that, and for interstitial or rewarded ads, this only logs. The postback result is
     * logged and not reported to any listener.
     */
    @Override
    protected void fireMediatorImpressionEvent() {

        if (mNativeAd != null) {
            ElmeliaLogger.d(TAG, "Fire Ad Not Null");
            // Grab the impression tracking URL
            String impressionTrackingUrl = mNativeAd.getImpressionTrackingUrl();

            mAppLovinSdk.getPostbackService().dispatchPostbackAsync(impressionTrackingUrl, new AppLovinPostbackListener() {
                @Override
                public void onPostbackSuccess(String url) {
                    ElmeliaLogger.d(TAG, "on Post back Success with url : " + url);
                }

                @Override
                public void onPostbackFailure(String url, int errorCode) {
                    ElmeliaLogger.e(TAG, "on Post back Failure with url : " + url);
                    ElmeliaLogger.e(TAG, "on Post back Failure with err : " + errorCode);
                }
            });
        } else {
            ElmeliaLogger.d(TAG, "No Fire Ad Null");
        }
    }

    AppLovinNativeAd getNativeAd() {

        return mNativeAd;
    }

    void setNativeAd(final AppLovinNativeAd ad) {

        mNativeAd = ad;
    }

    /**
     * Returns true without checking any consent state.
     */
    @Override
    protected boolean isGDPRReady() {

        return true;
    }

    /**
     * Repeats the constructor's SDK setup. It returns early when the device API level is below
     * minSDKIntVersion, and in that case leaves mAppLovinSdk and mAppLovinAdService as the
     * constructor set them.
     */
    protected void init(Context context, List<Partner> pList) {
        if (Build.VERSION.SDK_INT < minSDKIntVersion()) {
            ElmeliaLogger.e(TAG, "Skipping init on partner: " + mPartner.getPartnerName() + " min sdk not met: "
                    + minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
            return;
        }
        // Initialize the AppLovin SDK only once per process
        if (!isInitialized) {
            isInitialized = true;
            AppLovinSdk.initializeSdk(context);
        }

        AppLovinSdkSettings settings = new AppLovinSdkSettings();

        ElmeliaLogger.d(TAG, "mediator init. ID : " + mPartner.getSdkKey() + " PL : " + mPartner.getAdPlacement());

        mAppLovinSdk = AppLovinSdk.getInstance(mPartner.getSdkKey(), settings, mContext);

        mAppLovinAdService = mAppLovinSdk.getAdService();
    }

    /**
     * LOLLIPOP is API 21, so a device on API 19, for example, makes init log and skip.
     */
    protected int minSDKIntVersion() {
        return Build.VERSION_CODES.LOLLIPOP;
    }
}
