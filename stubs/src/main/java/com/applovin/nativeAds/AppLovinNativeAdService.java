// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinNativeAdService {
    /**
     * Answers from memory on the next main looper turn; AppLovin fetches native ads over the
     * network.
     */
    public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
        final boolean fail = AppLovinSdk.failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onNativeAdsFailedToLoad(204);
                    return;
                }
                List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
                for (int i = 0; i < count; i++) {
                    ads.add(new AppLovinNativeAd());
                }
                listener.onNativeAdsLoaded(ads);
            }
        });
    }

    /** Nothing to fetch: images and video count as precached at once. */
    public void precacheResources(final AppLovinNativeAd ad, final AppLovinNativeAdPrecacheListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ad.setVideoPrecached();
                listener.onNativeAdImagesPrecached(ad);
                listener.onNativeAdVideoPreceached(ad);
            }
        });
    }
}
