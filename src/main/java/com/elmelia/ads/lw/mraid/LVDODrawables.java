/*
 * Each constant holds one drawable resource ID. decodeImage resolves it through the caller's
 * context resources at the time of the call.
 */
package com.elmelia.ads.lw.mraid;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elmelia.ads.mediation.R;

/**
 * Images of the interstitial close button. Each constant hands back a plain placeholder image
 * from res/drawable (the word CLOSE on a solid square, the pressed state in another colour).
 */
public enum LVDODrawables {
    INTERSTITIAL_CLOSE_BUTTON_NORMAL(R.drawable.lw_close_normal),
    INTERSTITIAL_CLOSE_BUTTON_PRESSED(R.drawable.lw_close_pressed);

    private final int mResId;

    LVDODrawables(int resId) {
        mResId = resId;
    }

    @SuppressWarnings("deprecation")
    public Drawable decodeImage(Context context) {
        return context.getResources().getDrawable(mResId);
    }
}
