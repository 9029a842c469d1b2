/*
 * String identifiers for the supported ad formats, one public constant per format, all lowercase
 * except BANNER.
 */
package com.elmelia.ads.lightweight;

public class AdTypes {
    public static final String INTERSTITIAL = "interstitial";
    public static final String INVIEW_INLINE = "inview";
    public static final String INVIEW_PUSHDOWN = "inviewp";
    public static final String REWARDED = "rewardvideo";
    public static final String PREROLL = "preroll";
    public static final String BANNER = "Banner";
}
