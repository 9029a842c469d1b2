package com.elmelia.ads.lightweight;

/**
 * An ad size in DIPs. A full-width size (the full-screen formats) has no fixed width and prints
 * as "320x480".
 */
public class LVDOAdSize {
    private static final int FULL_WIDTH = -1;

    public static final LVDOAdSize IAB_MRECT = new LVDOAdSize(320, 250);

    public static final LVDOAdSize INVIEW_LEADERBOARD = new LVDOAdSize(728, 90);

    public static final LVDOAdSize INTERSTITIAL = new LVDOAdSize(FULL_WIDTH, 480);

    public static final LVDOAdSize REWARDED = new LVDOAdSize(FULL_WIDTH, 480);

    private final int mWidth;

    private final int mHeight;

    private LVDOAdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Specifies whether the width for this size is the full width of the screen.
     */
    boolean isFullWidth() {
        return mWidth == FULL_WIDTH;
    }

    @Override
    public String toString() {
        if (!isFullWidth())
            return mWidth + "x" + mHeight;
        else
            return 320 + "x" + 480;
    }
}
