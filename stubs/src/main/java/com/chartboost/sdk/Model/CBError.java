// Stand-in for the Chartboost SDK (outside code, not served here): only what the Chartboost adapter calls.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * A subset of Chartboost's values; this code reports only NO_AD_FOUND.
     */
    public enum CBImpressionError {
        INTERNAL, INVALID_LOCATION, EMPTY_LOCAL_VIDEO_LIST, NO_AD_FOUND, NETWORK_FAILURE, INTERNET_UNAVAILABLE,
        INTERNET_UNAVAILABLE_AT_SHOW, NO_HOST_ACTIVITY
    }
}
