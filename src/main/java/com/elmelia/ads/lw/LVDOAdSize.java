package com.elmelia.ads.lw;

import android.content.Context;
import android.util.TypedValue;

/**
 * An ad size in DIPs. The negative values FULL_WIDTH and AUTO_HEIGHT are markers, not real
 * dimensions.
 */
public class LVDOAdSize {
    // In case you wish to add a fixed size adaptive to various device sizes.
    protected static final int FULL_WIDTH = -1;
    /**
     * getWidth and getHeight throw rather than return these marker values.
     */
    protected static final int AUTO_HEIGHT = -2;

    protected static final int LANDSCAPE_AD_HEIGHT = 32;
    protected static final int PORTRAIT_AD_HEIGHT = 50;
    protected static final int LARGE_AD_HEIGHT = 90;

    /**
     * Carries both markers, so it is the only predefined size whose isFullWidth and isAutoHeight
     * are true.
     */
    protected static final LVDOAdSize SMART_BANNER = new LVDOAdSize(FULL_WIDTH, AUTO_HEIGHT);

    // This class provides several pre-defined Ad sizes, which should satisfy the most common usage
    // scenarios.
    public static final LVDOAdSize BANNER = new LVDOAdSize(320, PORTRAIT_AD_HEIGHT);

    public static final LVDOAdSize IAB_MRECT = new LVDOAdSize(320, 250);

    protected static final LVDOAdSize IAB_BANNER = new LVDOAdSize(480, 60);

    public static final LVDOAdSize EXPANDABLE_BANNER = new LVDOAdSize(320, PORTRAIT_AD_HEIGHT);
    
    public static final LVDOAdSize IAB_LEADERBOARD = new LVDOAdSize(728, LARGE_AD_HEIGHT);
    

    /*
     * Size values in DIPs. Width and Height are returned by getWidth() and getHeight() methods.
     */
    private final int mWidth;

    private final int mHeight;

    private boolean isFullWidth;

    private boolean isAutoHeight;

    /**
     * Creates a size.
     * 
     * @param width the width for the size in density independent pixels (DIPs).
     * @param height the height for the size in density independent pixels (DIPs).
     */
    private LVDOAdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Both flags are set once, from the marker values, and never change.
        isFullWidth = width == FULL_WIDTH;
        isAutoHeight = height == AUTO_HEIGHT;
    }

   
    /**
     * Returns the width for the fixed size banner in DIPs. {@link LVDOAdSize#isFullWidth()}
     * must return <code>false</code> to use this.
     * 
     * @return an integer that directly translates to the width in DIPs.
     */
    protected int getWidth() {
        // Any negative width counts as unset, which covers the FULL_WIDTH marker.
        if (mWidth < 0) {
            throw new UnsupportedOperationException("Ad size was not set before getWidth() was called.");
        }
        return mWidth;
    }

    /**
     * Returns the height for the fixed size banner in DIPs. {@link LVDOAdSize#isAutoHeight()}
     * must return <code>false</code> to use this.
     * 
     * @return an integer that directly translates to the height in DIPs.
     */
    protected int getHeight() {
        if (mHeight < 0) {
            throw new UnsupportedOperationException("Ad size was not set before getHeight() was called.");
        }
        return mHeight;
    }

    
    /**
     *  Specifies whether the width for this size is the full width of the screen.
     */
    protected boolean isFullWidth() {
        return isFullWidth;
    }
    

    /**
     * Specifies whether the height for this size is a flexible height that varies 
     * depending on the container size.
     */
    protected boolean isAutoHeight() {
        return isAutoHeight;
    }

    /**
     * Converts dp to device pixels according to the density of the screen.
     * 
     * @param context Context - current application context.
     * @return int Width of Ad size in device pixels.
     */
    protected int getWidthInPixels(Context context) {
        // The cast truncates the result. For example, 320 dp at density 1.5 gives 480 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidth, context
                .getResources().getDisplayMetrics());
    }

    /**
     * Converts dp to device pixels according to the density of the screen.
     * 
     * @param context Context - current application context.
     * @return int Height of Ad size in device pixels.
     */
    protected int getHeightInPixels(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeight, context
                .getResources().getDisplayMetrics());
    }


    /**
     * Check if the width and height are within the threshold.
     * 
     * @param width int - Screen Width
     * @param height int - Screen Height 
     * 
     * @return boolean - true if valid
     */
    protected boolean isSizeAppropriate(int width, int height) {
        // Accepts a size within 80% to 125% of this one on both axes. For BANNER (320x50), that
        // means a width from 256 to 400 and a height from 40 to 62.5.
        if ((width <= mWidth * 1.25) && (width >= (mWidth * 0.8)) && (height <= mHeight * 1.25)
                && (height >= mHeight * 0.8)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps an integer size code to a predefined ad size; unknown codes fall back to BANNER.
     * 
     * @param size int - size code
     * 
     * @return the matching ad size.
     */
    protected static LVDOAdSize getAdSize(int size) {
    	// Codes 0 to 3 pick BANNER, IAB_MRECT, IAB_BANNER and IAB_LEADERBOARD. Any other code,
    	// including a negative one, gets BANNER.
    	if(size == 0)
    		return BANNER;
    	else if(size == 1)
    		return IAB_MRECT;
    	else if(size == 2)
    		return IAB_BANNER;
    	else if(size == 3)
    		return IAB_LEADERBOARD;
    	else
    		return BANNER;
    }

    @Override
    public String toString() {
    	// A full-width size has no fixed width, so getWidth would throw. A fixed "320x480" is
    	// reported instead.
    	if(!isFullWidth())
    		return getWidth() + "x" + getHeight();
    	else
    		return 320 + "x" + 480;
    }
}
