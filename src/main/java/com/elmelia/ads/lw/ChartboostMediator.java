package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import com.elmelia.ads.mediation.Chocolate;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

/**
 * Adapts the Chartboost SDK to the Mediator lifecycle. Every SDK call casts mContext to Activity,
 * so this mediator must be built with an Activity context or those calls throw ClassCastException.
 */
public class ChartboostMediator extends Mediator {

    private static final String TAG = "ChartboostMediator";
    /**
     * One placement is used for both caching and showing, so the show calls look up the same
     * placement the cache calls filled.
     */
    private String location = "Default";

    public ChartboostMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    protected void clear() {
        Chartboost.onDestroy((Activity) mContext);
    }

    @Override
    protected void resume() {
        Chartboost.onStart((Activity) mContext);
        Chartboost.onResume((Activity)mContext);
    }

    @Override
    protected void pause() {
        Chartboost.onPause((Activity) mContext);
        Chartboost.onStop((Activity) mContext);
    }

    @Override
    protected void loadRewardedAd() {

        ElmeliaLogger.d(TAG, "loadRewardedAd : " + mPartner.getAdUnitId() + " SK : " + mPartner.getSdkKey());

        // Runs before startWithAppId, so the data-collection restriction is already set when the
        // SDK starts.
        Chartboost.restrictDataCollection(mContext, Chocolate.isSubjectToGDPR(mContext));
        Chartboost.startWithAppId((Activity) mContext, mPartner.getAdUnitId(), mPartner.getSdkKey());
        // setDelegate is static, so a later interstitial load replaces this reward listener, and a
        // later reward load replaces the interstitial delegate.
        Chartboost.setDelegate(new ChartboostRewardAdListener(this, mPartner, mMediationRewardVideoListener).rewardListener);

        // The SDK lifecycle is driven by hand here; resume() and pause() later pair these calls
        // with onResume, onPause and onStop.
        Chartboost.onCreate((Activity) mContext);
        Chartboost.onStart((Activity) mContext);

        ElmeliaLogger.d(TAG, "Start Loading Chartboost Reward...");
        Chartboost.cacheRewardedVideo(location);
    }

    @Override
    protected void loadInterstitialAd() {

        ElmeliaLogger.d(TAG, "loadInterstitialAd : " + mPartner.getAdUnitId() + " SK : " + mPartner.getSdkKey());

        Chartboost.restrictDataCollection(mContext, Chocolate.isSubjectToGDPR(mContext));
        Chartboost.startWithAppId((Activity) mContext, mPartner.getAdUnitId(), mPartner.getSdkKey());

        Chartboost.onCreate((Activity) mContext);
        Chartboost.onStart((Activity) mContext);

        ElmeliaLogger.d(TAG, "Start Loading Chartboost interstitial...");

        // Set after startWithAppId and before cacheInterstitial, so the cache callbacks reach this
        // delegate.
        Chartboost.setDelegate(new ChartboostDelegate() {
            /**
             * Called after an interstitial has been displayed on the screen.
             * @param location The location for the Chartboost impression type.
             */
            @Override
            public void didDisplayInterstitial(String location) {
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialShown(ChartboostMediator.this, location);
            }

            /**
             * Called after an interstitial has been cached.
             * @param location The location for the Chartboost impression type.
             */
            @Override
            public void didCacheInterstitial(String location) {
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialLoaded(ChartboostMediator.this, null);
            }

            /**
             * Called after a load attempt for interstitial has failed.
             * @param location The location for the Chartboost impression type.
             * @param error The reason for the error defined via a CBImpressionError.
             */
            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialFailed(ChartboostMediator.this, null, errorCodeFrom(error));
            }

            /**
             * Called after an interstitial has been dismissed.
             * @param location The location for the Chartboost impression type.
             */
            @Override
            public void didDismissInterstitial(String location) {
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialDismissed(ChartboostMediator.this, null);
            }

            /**
             * Called after a click on an interstitial has been registered.
             * @param location The location for the Chartboost impression type.
             */
            @Override
            public void didClickInterstitial(String location) {
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialClicked(ChartboostMediator.this, null);
            }

            /**
             * Called after a load attempt for an in-play ad has failed.
             * @param location The location for the Chartboost impression type.
             * @param error The reason for the error defined via a CBImpressionError.
             */
            @Override
            public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialFailed(ChartboostMediator.this, location, errorCodeFrom(error));
            }
        });

        Chartboost.cacheInterstitial(location);
    }

    @Override
    protected void showBannerAd() {
    }

    @Override
    protected void showInterstitialAd() {
        // Shows the interstitial cached by loadInterstitialAd for the same placement.
        Chartboost.showInterstitial(location);
    }

    @Override
    protected void showPushdownAd() {
    }

    @Override
    protected void showNativeAd() {
    }

    @Override
    protected void showRewardedAd() {
        ElmeliaLogger.d(TAG, "Start Showing Chartboost Reward...");
        Chartboost.showRewardedVideo(location);
    }

    @Override
    protected int minSDKIntVersion() {
        return Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * Maps Chartboost impression errors to Elmelia codes. Any value not listed, such as
     * NO_HOST_ACTIVITY, stays INTERNAL_ERROR. A null error throws NullPointerException at the enum
     * switch.
     */
    static LVDOConstants.LVDOErrorCode errorCodeFrom(CBError.CBImpressionError error) {
        LVDOConstants.LVDOErrorCode elmeliaCode = LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
        switch (error) {
            case INVALID_LOCATION:
                elmeliaCode = LVDOConstants.LVDOErrorCode.INVALID_REQUEST;
                break;
            // An empty local video list and no ad found both count as no fill, e.g. NO_AD_FOUND
            // becomes NO_FILL.
            case EMPTY_LOCAL_VIDEO_LIST:
            case NO_AD_FOUND:
                elmeliaCode = LVDOConstants.LVDOErrorCode.NO_FILL;
                break;
            case NETWORK_FAILURE:
            case INTERNET_UNAVAILABLE:
            // A connection loss at show time also maps to NETWORK_ERROR.
            case INTERNET_UNAVAILABLE_AT_SHOW:
                elmeliaCode = LVDOConstants.LVDOErrorCode.NETWORK_ERROR;
                break;
            default:
                break;
        }
        return elmeliaCode;
    }
}
