// Stand-in for the YouAppi SDK (outside code, not served here): only what the YouAppi adapter calls.
package com.youappi.sdk.ads;

public class YARewardedVideoAd extends YAVideoAd {

    public interface RewardedVideoAdListener extends YAInterstitialVideoAd.InterstitialVideoAdListener {
        void onRewarded(String adUnitId);
    }

    public YARewardedVideoAd(String adUnitId) {
        super(adUnitId);
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }
}
