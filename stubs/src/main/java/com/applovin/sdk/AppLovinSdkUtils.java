// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

public class AppLovinSdkUtils {
    /** Fetches nothing: a remote image is left out. */
    public static void safePopulateImageView(ImageView imageView, Uri uri, int maxSizePx) {}

    public static void safePopulateImageView(Context context, ImageView imageView, int drawableResId, int maxSizeDp) {
        imageView.setImageResource(drawableResId);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isValidString(String s) {
        return !TextUtils.isEmpty(s);
    }
}
