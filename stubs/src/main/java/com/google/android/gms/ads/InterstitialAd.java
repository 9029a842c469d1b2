// Stand-in for the Google Mobile Ads SDK (outside code, not served here): only what the Google adapter calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A show opens at once and closes after one second on screen (main looper time); while it is on screen,
 * {@link #clickShowing()} is the user's click.
 */
public class InterstitialAd {
    private static InterstitialAd sShowing;

    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {}
    public void setAdUnitId(String adUnitId) {}
    public void setImmersiveMode(boolean immersive) {}

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(new MobileAds.LoadAnswer() {
            @Override
            public void answer(boolean filled) {
                mLoaded = filled;
                if (mListener == null) {
                    return;
                }
                if (filled) {
                    mListener.onAdLoaded();
                } else {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        sShowing = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdOpened();
                mListener.onAdImpression();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sShowing = null;
                mListener.onAdClosed();
            }
        }, 1000);
    }

    public static void clickShowing() {
        InterstitialAd ad = sShowing;
        if (ad != null && ad.mListener != null) {
            ad.mListener.onAdClicked();
            ad.mListener.onAdLeftApplication();
        }
    }
}
