// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A show reports displayed at once and dismissed after one second on screen (main looper time); while it is on
 * screen, {@link #clickShowing()} is the user's click.
 */
public class InterstitialAd implements Ad {
    private static InterstitialAd sShowing;

    private InterstitialAdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {}

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        AdSettings.answerLoad(this, mListener, new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean show() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;
        sShowing = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialDisplayed(InterstitialAd.this);
                mListener.onLoggingImpression(InterstitialAd.this);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sShowing = null;
                mListener.onInterstitialDismissed(InterstitialAd.this);
            }
        }, 1000);
        return true;
    }

    public void destroy() {
        mLoaded = false;
    }

    public static void clickShowing() {
        InterstitialAd ad = sShowing;
        if (ad != null) {
            ad.mListener.onAdClicked(ad);
        }
    }
}
