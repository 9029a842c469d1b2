package com.elmelia.ads.mediation;

/**
 * An ad size in DIPs, as the app passes it to the banner and preroll ads. The full-screen sizes
 * print as "320x480", which UrlBuilder reads as full screen.
 */
public class LVDOAdSize {

    public static final LVDOAdSize IAB_MRECT = new LVDOAdSize(320, 250);

    public static final LVDOAdSize INVIEW_LEADERBOARD = new LVDOAdSize(728, 90);

    public static final LVDOAdSize INTERSTITIAL = new LVDOAdSize(320, 480);

    public static final LVDOAdSize REWARDED = new LVDOAdSize(320, 480);

    private final int mWidth;

    private final int mHeight;

    private LVDOAdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
