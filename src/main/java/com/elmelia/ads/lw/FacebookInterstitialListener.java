/*
 * Adapts Facebook interstitial callbacks to the mediation layer. Each Facebook event is forwarded
 * to the matching BaseAdListener method together with the owning Mediator, and Facebook error
 * codes are folded into the smaller set of LVDO error codes. FacebookMediator creates one of these
 * listeners for each interstitial load and registers it on the InterstitialAd, so the Facebook SDK
 * makes every call here.
 */
package com.elmelia.ads.lw;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationInterstitialListener;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

class FacebookInterstitialListener extends BaseAdListener implements InterstitialAdListener {
    private static final String TAG = "FacebookNativeAd";

    FacebookInterstitialListener(Mediator mediator,
                                 Partner partner,
                                 MediationInterstitialListener interstitialListener) {
        super(mediator,partner,interstitialListener);
    }

    /**
     * Facebook's "displayed" event is reported to mediation as "shown".
     */
    public void onInterstitialDisplayed(Ad ad) {
        super.onInterstitialShown(mMediator,ad);
    }

    public void onInterstitialDismissed(Ad ad) {
        super.onInterstitialDismissed(mMediator,ad);
    }

    /**
     * Maps the Facebook error code to an LVDO error code.
     * @param ad
     * @param adError
     */
    public void onError(Ad ad, AdError adError) {
        Log.d(TAG, "Facebook Interstitial Ad Error : " + adError.getErrorMessage() + " " + adError.getErrorCode() );

        // Two Facebook codes collapse into NO_FILL, and any code not listed, internal errors
        // included, ends in INTERNAL_ERROR; for example LOAD_TOO_FREQUENTLY_ERROR_CODE reports
        // NO_FILL.
        switch (adError.getErrorCode()){
            case AdError.NETWORK_ERROR_CODE:
                super.onInterstitialFailed(mMediator,this,LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
                break;
            case AdError.NO_FILL_ERROR_CODE:
            case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                super.onInterstitialFailed(mMediator,this,LVDOConstants.LVDOErrorCode.NO_FILL);
                break;
            case AdError.SERVER_ERROR_CODE:
                super.onInterstitialFailed(mMediator,this,LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
                break;
            case AdError.INTERNAL_ERROR_CODE:
            default:
                super.onInterstitialFailed(mMediator,this,LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                break;
        }
    }
    public void onAdLoaded(Ad ad) {
        super.onInterstitialLoaded(mMediator,ad);
    }

    public void onAdClicked(Ad ad) {
        super.onInterstitialClicked(mMediator,ad);
    }

    /**
     * Impressions are only logged and are not forwarded to mediation.
     */
    public void onLoggingImpression(Ad ad) {
        Log.d(TAG, "Facebook Interstitial Ad Logging Impression");
    }
}
