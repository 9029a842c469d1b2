// Stand-in for the Google Mobile Ads SDK (outside code, not served here): only what the Google adapter calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A banner view; a click on it is the ad's click. */
public class AdView extends FrameLayout {
    private final VideoController mVideoController = new VideoController();
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
        // A tap anywhere on the view fires click, open and leave-application at once; in Google's
        // SDK clicks come from the ad's own content.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClicked();
                    mListener.onAdOpened();
                    mListener.onAdLeftApplication();
                }
            }
        });
    }

    /**
     * Both setters are ignored here; Google's view needs size and unit id before loadAd.
     */
    public void setAdSize(AdSize adSize) {}
    public void setAdUnitId(String adUnitId) {}

    public VideoController getVideoController() {
        return mVideoController;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(new MobileAds.LoadAnswer() {
            @Override
            public void answer(boolean filled) {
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

    public void pause() {}
    public void resume() {}
}
