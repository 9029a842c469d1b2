// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/** A rewarded ad: shown at once, then after one second on screen (main looper time) rewarded, watched and hidden. */
public class AppLovinIncentivizedInterstitial {
    private AppLovinAd mAd;

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        final boolean fail = AppLovinSdk.failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.failedToReceiveAd(204);
                    return;
                }
                mAd = new AppLovinAd() {
                    @Override
                    public AppLovinAdType getType() {
                        return AppLovinAdType.INCENTIVIZED;
                    }
                };
                listener.adReceived(mAd);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return mAd != null;
    }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        show(activity, null, rewardListener, videoListener, displayListener, clickListener);
    }

    public void show(Activity activity, String placement, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener videoListener, final AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = mAd;
        mAd = null;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
                videoListener.videoPlaybackBegan(ad);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every show here ends fully watched at 100 percent with the same verified reward;
                // AppLovin reports the real viewing and its server's reward validation, which may
                // end in userOverQuota, userRewardRejected or validationRequestFailed instead.
                Map<String, String> reward = new HashMap<String, String>();
                reward.put("currency", "coins");
                reward.put("amount", "1");
                rewardListener.userRewardVerified(ad, reward);
                videoListener.videoPlaybackEnded(ad, 100, true);
                displayListener.adHidden(ad);
            }
        }, 1000);
    }
}
