// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A native ad with a plain placeholder headline; a click on the registered view is the ad's click. */
public class NativeAd implements Ad {
    private NativeAdListener mListener;

    /**
     * Ignores both arguments; the SDK requests its ad for this placement.
     */
    public NativeAd(Context context, String placementId) {}

    public void setAdListener(NativeAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        AdSettings.answerLoad(this, mListener, new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoaded(NativeAd.this);
                mListener.onMediaDownloaded(NativeAd.this);
            }
        });
    }

    String getAdHeadline() {
        return "Facebook native ad";
    }

    /**
     * Wires clicks only; unlike the SDK, onLoggingImpression never fires.
     */
    public void registerViewForInteraction(View view, MediaView mediaView) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
