// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.nativeAds;

public interface AppLovinNativeAdPrecacheListener {
    void onNativeAdImagesPrecached(AppLovinNativeAd ad);
    void onNativeAdVideoPreceached(AppLovinNativeAd ad);
    void onNativeAdImagePrecachingFailed(AppLovinNativeAd ad, int errorCode);
    void onNativeAdVideoPrecachingFailed(AppLovinNativeAd ad, int errorCode);
}
