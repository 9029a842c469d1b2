// Stand-in for the YouAppi SDK (outside code, not served here): only what the YouAppi adapter calls.
package com.youappi.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.youappi.sdk.YAErrorCode;
import com.youappi.sdk.YouAPPi;

/**
 * The video ad both formats share. A show starts the video at once; after one second on screen (main looper time)
 * the video ends (with the reward for a rewarded ad) and the ad closes. {@link YAInterstitialVideoAd#clickShowing()}
 * is the user's click while it plays.
 */
abstract class YAVideoAd {
    static YAVideoAd sShowing;

    final String mAdUnitId;
    YAInterstitialVideoAd.InterstitialVideoAdListener mListener;
    private boolean mAvailable;

    YAVideoAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd() {
        final boolean fail = YouAPPi.failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAvailable = !fail;
                if (mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onLoadFailure(mAdUnitId, YAErrorCode.NO_FILL, null);
                } else {
                    mListener.onLoadSuccess(mAdUnitId);
                }
            }
        });
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void show() {
        if (!mAvailable) {
            return;
        }
        mAvailable = false;
        sShowing = this;
        final YAInterstitialVideoAd.InterstitialVideoAdListener listener = mListener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdStarted(mAdUnitId);
                listener.onVideoStart(mAdUnitId);
            }
        });
        // No end card, skip or leave-application callback is ever sent by this stub.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sShowing = null;
                listener.onVideoEnd(mAdUnitId);
                if (listener instanceof YARewardedVideoAd.RewardedVideoAdListener) {
                    ((YARewardedVideoAd.RewardedVideoAdListener) listener).onRewarded(mAdUnitId);
                }
                listener.onAdEnded(mAdUnitId);
            }
        }, 1000);
    }
}
