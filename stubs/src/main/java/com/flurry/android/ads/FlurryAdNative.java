// Stand-in for the Flurry (Yahoo) SDK (outside code, not served here): only what the Yahoo adapter calls.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A fetch answers on the main looper with an image ad of placeholder text, unless a test sets
 * {@link #failLoads}: then it answers no fill (code 20). While a test sets {@link #withoutLogo}, the
 * ad has no branding logo. A click on the tracking view is the ad's click.
 */
public class FlurryAdNative {
    /**
     * Exists only in this stub: while true, fetches answer FETCH errors, and it is read when the
     * fetch starts.
     */
    public static boolean failLoads;
    public static boolean withoutLogo;

    private FlurryAdNativeListener mListener;
    private boolean mFetched;

    public FlurryAdNative(Context context, String adSpace) {}

    public void setListener(FlurryAdNativeListener listener) {
        mListener = listener;
    }

    /**
     * Targeting is ignored here.
     */
    public void setTargeting(FlurryAdTargeting targeting) {}

    public void fetchAd() {
        final boolean fail = failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 20);
                } else {
                    mFetched = true;
                    mListener.onFetched(FlurryAdNative.this);
                }
            }
        });
    }

    public FlurryAdNativeAsset getAsset(String name) {
        if (!mFetched) {
            return null;
        }
        if ("headline".equals(name)) {
            return new FlurryAdNativeAsset("Yahoo native ad");
        } else if ("source".equals(name)) {
            return new FlurryAdNativeAsset("Stand-in ad");
        } else if ("secHqImage".equals(name) || ("secHqBrandingLogo".equals(name) && !withoutLogo)) {
            return new FlurryAdNativeAsset(null);
        }
        return null;
    }

    public boolean isVideoAd() {
        return false;
    }

    /**
     * Tracks clicks only; unlike the SDK, no impression callback ever fires.
     */
    public void setTrackingView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClicked(FlurryAdNative.this);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
        mFetched = false;
    }
}
