// Stand-in for the Google Mobile Ads SDK (outside code, not served here): only what the Google adapter calls.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest request);
    boolean isLoaded();
    void show();
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);
    void setUserId(String userId);
    void pause(Context context);
    void resume(Context context);
    void destroy(Context context);
}
