// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/**
 * Shows an interstitial: displayed at once, hidden after one second on screen (main looper time). While it is on
 * screen, {@link #clickShowing()} is the user's click.
 */
public class AppLovinInterstitialAdDialog {
    private static AppLovinInterstitialAdDialog sShowing;

    private AppLovinAdDisplayListener mDisplayListener;
    private AppLovinAdClickListener mClickListener;
    private AppLovinAdVideoPlaybackListener mVideoListener;
    private AppLovinAd mAd;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        mVideoListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        showAndRender(ad, null);
    }

    public void showAndRender(final AppLovinAd ad, String placement) {
        mAd = ad;
        sShowing = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisplayListener != null) mDisplayListener.adDisplayed(ad);
                if (mVideoListener != null) mVideoListener.videoPlaybackBegan(ad);
            }
        });
        // Here the ad hides itself after a fixed second and reports full playback; in AppLovin it
        // stays on screen until the user closes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sShowing = null;
                if (mVideoListener != null) mVideoListener.videoPlaybackEnded(ad, 100, true);
                if (mDisplayListener != null) mDisplayListener.adHidden(ad);
            }
        }, 1000);
    }

    public static void clickShowing() {
        AppLovinInterstitialAdDialog dialog = sShowing;
        if (dialog != null && dialog.mClickListener != null) {
            dialog.mClickListener.adClicked(dialog.mAd);
        }
    }
}
