// Stand-in for the Google Mobile Ads SDK (outside code, not served here): only what the Google adapter calls.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no width or height, unlike Google's 300x250.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
