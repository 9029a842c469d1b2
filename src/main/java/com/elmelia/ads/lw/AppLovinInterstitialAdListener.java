/*
 * Forwards AppLovin callbacks for one interstitial request to the mediation layer through the
 * BaseAdListener hooks, passing the owning mediator each time. AppLovinMediator registers one
 * instance both as the load listener of loadNextAd and as the display, click and video listener of
 * its dialog. On a successful load, the ad is stored back on the mediator before the loaded hook
 * fires. Load failures are translated from AppLovin integer codes into LVDO error codes.
 */
package com.elmelia.ads.lw;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationInterstitialListener;
import com.elmelia.ads.mediation.Partner;

class AppLovinInterstitialAdListener extends BaseAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener,
        AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener {


    private static final String TAG = "AppLovinAdListener";

    /**
     * A typed reference to the same mediator given to the superclass, kept so adReceived can call
     * the package-private setInstance.
     */
    private final AppLovinMediator mApplovinMediator;

    AppLovinInterstitialAdListener(AppLovinMediator mediator, Partner partner, final MediationInterstitialListener listener) {

        super(mediator, partner, listener);

        mApplovinMediator = mediator;
    }

    @Override
    public void adClicked(AppLovinAd ad) {

        ElmeliaLogger.v(TAG, "AppLovin Ad Clicked..");
        onInterstitialClicked(mMediator, ad);
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {

        ElmeliaLogger.v(TAG, "AppLovin Ad Displayed..");
        onInterstitialShown(mMediator, ad);
    }

    @Override
    public void adHidden(AppLovinAd ad) {

        ElmeliaLogger.v(TAG, "AppLovin Ad  Hidden..");
        onInterstitialDismissed(mMediator, ad);
    }

    @Override
    public void adReceived(AppLovinAd ad) {

        ElmeliaLogger.v(TAG, "AppLovin Ad Received..");
        // Must run before onInterstitialLoaded, because showInterstitialAd renders whatever ad was
        // stored here; a caller that shows on the loaded event would otherwise get the previous ad
        // or none.
        mApplovinMediator.setInstance(ad);
        onInterstitialLoaded(mMediator, ad);


    }

    @Override
    public void failedToReceiveAd(int errorCode) {

        ElmeliaLogger.v(TAG, "AppLovin failed To Receive Ad.." + errorCode);

        // Map AppLovin error codes to LVDO error codes
        switch (errorCode) {

            case -900:
                // A failed load has no ad object, so every branch passes null as the ad.
                onInterstitialFailed(mMediator, null, LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
                break;

            case -103:
                onInterstitialFailed(mMediator, null, LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
                break;

            case 204:
                onInterstitialFailed(mMediator, null, LVDOConstants.LVDOErrorCode.NO_FILL);
                break;

            // Any other code, for example -1, is reported as INTERNAL_ERROR.
            default:
                onInterstitialFailed(mMediator, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                break;
        }
    }

    /**
     * Video progress is only logged, and neither playback start nor end reaches the mediation
     * listener.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {

        ElmeliaLogger.v(TAG, "AppLovin Video Playback Began..");

    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {

        ElmeliaLogger.v(TAG, "AppLovin Video Playback Ended..");
    }
}
