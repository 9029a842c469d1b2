// Stand-in for the YouAppi SDK (outside code, not served here): only what the YouAppi adapter calls.
package com.youappi.sdk.ads;

import com.youappi.sdk.YAErrorCode;

public class YAInterstitialVideoAd extends YAVideoAd {

    public interface InterstitialVideoAdListener {
        void onLoadSuccess(String adUnitId);
        void onLoadFailure(String adUnitId, YAErrorCode errorCode, Exception e);
        void onShowFailure(String adUnitId, YAErrorCode errorCode, Exception e);
        void onAdStarted(String adUnitId);
        void onAdEnded(String adUnitId);
        void onAdClick(String adUnitId);
        void onAdLeftApplication(String adUnitId);
        void onCardShow(String adUnitId);
        void onCardClose(String adUnitId);
        void onVideoStart(String adUnitId);
        void onVideoEnd(String adUnitId);
        void onVideoSkipped(String adUnitId, int position);
    }

    public YAInterstitialVideoAd(String adUnitId) {
        super(adUnitId);
    }

    public void setInterstitialVideoAdListener(InterstitialVideoAdListener listener) {
        mListener = listener;
    }

    public static void clickShowing() {
        YAVideoAd ad = sShowing;
        if (ad != null && ad.mListener != null) {
            ad.mListener.onAdClick(ad.mAdUnitId);
        }
    }
}
