/*
 * Runs Facebook native, interstitial and rewarded video ads for the mediation framework. The
 * constructor picks one id from the partner configuration. Each load method checks that id and
 * reports INVALID_REQUEST to its listener when the id is missing. Otherwise it builds the Facebook
 * ad object, attaches the matching Facebook listener that translates callbacks, applies
 * test-device and child-directed settings, and starts the load. The show methods call show on the
 * object a load created, so a load must come first. clear destroys whichever ad objects exist and
 * removes the test devices.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.RewardedVideoAd;

import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

public class FacebookMediator extends Mediator{

    private static final String TAG = "FacebookMediator";

    private NativeAd mNativeAd;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    private String adUnitOrPlacementId;
    private Activity mActivity;

    public FacebookMediator(Partner partner, Context context) {
        super(partner, context);

        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        mActivity = (Activity) context;

        // The placement id wins over the ad unit id. If both are empty the id stays null, and
        // every load then reports INVALID_REQUEST.
        if(!TextUtils.isEmpty(mPartner.getAdPlacement())) {
            adUnitOrPlacementId = mPartner.getAdPlacement();
        } else if (!TextUtils.isEmpty(mPartner.getAdUnitId())) {
            adUnitOrPlacementId = mPartner.getAdUnitId();
        }
    }

    protected void clear() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }

        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }

        // setAdSettings adds test devices to the global AdSettings, so clearing them here keeps
        // them from reaching later requests.
        AdSettings.clearTestDevices();
    }

    protected void resume() {

    }

    protected void pause() {

    }

    protected void showBannerAd() {

    }

    protected void showNativeAd(){
        if(adUnitOrPlacementId == null){
            if(mBannerListener != null) {
                // Native ads report through the banner listener, with a null ad because none was
                // created.
                mBannerListener.onBannerAdFailed(this, null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
            }
            return;
        }
        ElmeliaLogger.d(TAG,"showNativeAd() adUnitOrPlacementId : " + adUnitOrPlacementId);
        mNativeAd = new NativeAd(mActivity, adUnitOrPlacementId);
        FacebookNativeAdListener facebookNativeAdListener = new FacebookNativeAdListener(
                this, mPartner, mBannerListener, mNativeAd);
        mNativeAd.setAdListener(facebookNativeAdListener);

        setAdSettings();
        mNativeAd.loadAd();
    }

    protected void loadInterstitialAd() {

        if(adUnitOrPlacementId == null){
            if(mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
            }
            return;
        }

        ElmeliaLogger.d(TAG,"Interstitial adUnitOrPlacementId : " + adUnitOrPlacementId);

        FacebookInterstitialListener facebookInterstitialListener
                = new FacebookInterstitialListener(this, mPartner, mInterstitialListener);

        // The previous interstitial is destroyed before its reference is replaced, so repeated
        // loads do not leave the older ad alive.
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        mInterstitialAd = new InterstitialAd(mActivity, adUnitOrPlacementId);

        mInterstitialAd.setAdListener(facebookInterstitialListener);

        setAdSettings();
        mInterstitialAd.loadAd();
    }

    protected void showInterstitialAd() {
        mInterstitialAd.show();
    }

    protected void showPushdownAd() {

    }

    protected void loadRewardedAd() {

        if(adUnitOrPlacementId == null){
            if(mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
            }
            return;
        }
        ElmeliaLogger.d(TAG,"Reward adUnitOrPlacementId : " + adUnitOrPlacementId);

        FacebookRewardedListener facebookRewardedListener
                = new FacebookRewardedListener(this, mPartner, mMediationRewardVideoListener);

        // Unlike the other ad types, the rewarded ad is built from the stored context and not from
        // the Activity.
        mRewardedVideoAd = new RewardedVideoAd(mContext, adUnitOrPlacementId);

        mRewardedVideoAd.setAdListener(facebookRewardedListener);

        setAdSettings();
        mRewardedVideoAd.loadAd();
    }

    protected void showRewardedAd() {
        mRewardedVideoAd.show();
    }

    void setAdSettings(){

        // Test devices are added only when the request lists at least one.
        if(mLvdoAdRequest != null
                && mLvdoAdRequest.getTestDevices() != null
                && !mLvdoAdRequest.getTestDevices().isEmpty()){
            AdSettings.addTestDevices(mLvdoAdRequest.getTestDevices());
        }

        if(mLvdoAdRequest != null && mLvdoAdRequest.getCOPPAConfig() != null ){

            // Any COPPA value other than "false", in any letter case, marks requests
            // child-directed: "False" gives false, while "true" or "yes" gives true. A null value
            // leaves the setting as it was.
            if(mLvdoAdRequest.getCOPPAConfig().equalsIgnoreCase("False")) {
                AdSettings.setIsChildDirected(false);
            } else {
                AdSettings.setIsChildDirected(true);
            }
        }
    }
}
