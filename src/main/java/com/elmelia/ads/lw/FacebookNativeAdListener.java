/*
 * Bridges Facebook native ad callbacks to the banner path of the mediation layer.
 * FacebookMediator.showNativeAd creates one listener for each NativeAd it builds. When the ad
 * loads, this listener renders it into a view and passes that view up as the loaded result. On
 * error it folds Facebook codes into LVDO codes, in the same way as the interstitial and rewarded
 * listeners.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationBannerListener;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

class FacebookNativeAdListener extends BaseAdListener implements NativeAdListener {

    private static final String TAG = "FacebookNativeAd";
    private NativeAd mNativeAd;
    private Activity mActivity;

    FacebookNativeAdListener(Mediator mediator,
                             Partner partner,
                             MediationBannerListener medBannerListener,
                             NativeAd nativeAd) {
        super(mediator, partner, medBannerListener);
        // The context comes from the mediator and is cast to Activity, as FacebookMediator also
        // does.
        mActivity = (Activity) mediator.mContext;
        mNativeAd = nativeAd;
    }

    public void onError(Ad ad, AdError adError) {
        ElmeliaLogger.d(TAG, "Facebook Native Ad Error : "
                + adError.getErrorMessage() + " " + adError.getErrorCode() );

        // Both no-fill and load-too-frequently become NO_FILL, and every unlisted code becomes
        // INTERNAL_ERROR.
        switch (adError.getErrorCode()){
            case AdError.NETWORK_ERROR_CODE:
                super.onNativeAdFailed(null,LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
                break;
            case AdError.NO_FILL_ERROR_CODE:
            case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                super.onNativeAdFailed(null,LVDOConstants.LVDOErrorCode.NO_FILL);
                break;
            case AdError.SERVER_ERROR_CODE:
                super.onNativeAdFailed(null,LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
                break;
            case AdError.INTERNAL_ERROR_CODE:
            default:
                super.onNativeAdFailed(null,LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                break;
        }
    }
    public void onAdLoaded(Ad ad) {
        ElmeliaLogger.d(TAG, "Facebook Native Ad Loaded.");

        // The rendered template is wrapped in a LinearLayout that fills its parent's width and
        // wraps its content's height.
        LinearLayout adView = new LinearLayout(mActivity);
        adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        View adContentView = NativeAdView.render(mActivity, mNativeAd, NativeAdView.Type.HEIGHT_300);
        adView.addView(adContentView);

        // The inner content view, not the wrapper, is registered with the ad for interaction. Only
        // after that is the wrapper handed to mediation.
        mNativeAd.registerViewForInteraction(adContentView, null);
        super.onNativeLoaded(adView);
    }

    public void onAdClicked(Ad ad) {

        ElmeliaLogger.d(TAG, "Facebook Native Ad Clicked.");

        super.onNativeAdClicked(null);
    }

    /**
     * Impressions and media downloads are only logged.
     */
    public void onLoggingImpression(Ad ad) {
        ElmeliaLogger.d(TAG, "Facebook Native Ad Logging Impression.");
    }

    public void onMediaDownloaded(Ad ad) {
        ElmeliaLogger.d(TAG,"onMediaDownloaded: ad: " + ad);
    }
}
