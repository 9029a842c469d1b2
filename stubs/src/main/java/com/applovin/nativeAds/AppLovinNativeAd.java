// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.nativeAds;

import android.content.Context;

/**
 * A native ad with plain placeholder text, no images and no video; its click target opens nothing.
 * Its star rating is {@link #starRating}, 4.5 unless a test sets another.
 */
public class AppLovinNativeAd {
    public static float starRating = 4.5f;

    private boolean mVideoPrecached;

    public String getTitle() {
        return "AppLovin native ad";
    }

    public String getDescriptionText() {
        return "Stand-in ad";
    }

    public String getIconUrl() {
        return "";
    }

    public String getImageUrl() {
        return "";
    }

    public String getVideoUrl() {
        return null;
    }

    public float getStarRating() {
        return starRating;
    }

    public String getImpressionTrackingUrl() {
        return "";
    }

    public String getVideoStartTrackingUrl() {
        return "";
    }

    public String getVideoEndTrackingUrl(int percentViewed, boolean firstPlay) {
        return "";
    }

    public boolean isVideoPrecached() {
        return mVideoPrecached;
    }

    void setVideoPrecached() {
        mVideoPrecached = true;
    }

    public void launchClickTarget(Context context) {}
}
