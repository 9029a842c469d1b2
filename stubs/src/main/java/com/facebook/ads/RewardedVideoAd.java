// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A show logs its impression at once, then after one second on screen (main looper time) completes and closes. */
public class RewardedVideoAd implements Ad {
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public RewardedVideoAd(Context context, String placementId) {}

    public void setAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        AdSettings.answerLoad(this, mListener, new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    public boolean show() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onLoggingImpression(RewardedVideoAd.this);
            }
        });
        // Unlike the SDK, which closes only when the user dismisses the ad, this stub completes
        // and closes by itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onRewardedVideoCompleted();
                mListener.onRewardedVideoClosed();
            }
        }, 1000);
        return true;
    }

    public void destroy() {
        mLoaded = false;
    }
}
