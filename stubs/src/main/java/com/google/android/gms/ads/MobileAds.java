// Stand-in for the Google Mobile Ads SDK (outside code, not served here): only what the Google adapter calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Loads answer on the main looper with a fill; while a test sets {@link #failLoads}, loads
 * answer no fill (code 3) instead. A show opens at once and closes after one second on screen (main looper time).
 */
public class MobileAds {
    public static boolean failLoads;

    private static RewardedVideoAd sRewardedVideoAd;

    /**
     * Does nothing here; Google's call starts the SDK.
     */
    public static void initialize(Context context, String applicationCode) {}

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (sRewardedVideoAd == null) {
            sRewardedVideoAd = new SharedRewardedVideoAd();
        }
        return sRewardedVideoAd;
    }

    /** Answers a load on the main looper: true for a fill, false for no fill. */
    static void answerLoad(final LoadAnswer answer) {
        final boolean fail = failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.answer(!fail);
            }
        });
    }

    interface LoadAnswer {
        void answer(boolean filled);
    }

    private static class SharedRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener mListener;
        private boolean mLoaded;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            answerLoad(new LoadAnswer() {
                @Override
                public void answer(boolean filled) {
                    mLoaded = filled;
                    if (mListener == null) {
                        return;
                    }
                    if (filled) {
                        mListener.onRewardedVideoAdLoaded();
                    } else {
                        mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return mLoaded;
        }

        @Override
        public void show() {
            if (!mLoaded) {
                return;
            }
            mLoaded = false;
            final RewardedVideoAdListener listener = mListener;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoCompleted();
                    // The reward is fixed here at type coins and amount 1, whatever the ad unit
                    // would give.
                    listener.onRewarded(new RewardItem() {
                        @Override
                        public String getType() {
                            return "coins";
                        }

                        @Override
                        public int getAmount() {
                            return 1;
                        }
                    });
                    listener.onRewardedVideoAdClosed();
                }
            }, 1000);
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
        }

        @Override
        public void setUserId(String userId) {}

        /**
         * Pause and resume do nothing here.
         */
        @Override
        public void pause(Context context) {}

        @Override
        public void resume(Context context) {}

        @Override
        public void destroy(Context context) {
            mListener = null;
            mLoaded = false;
        }
    }
}
