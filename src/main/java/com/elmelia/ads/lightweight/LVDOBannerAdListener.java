package com.elmelia.ads.lightweight;

import android.view.View;

/**
 * This class provides the callbacks so as to track the lifecycle events of the Ad. 
 */
public interface LVDOBannerAdListener  {

    /**
     * Called when an ad is loaded.
     */
    public void onBannerAdLoaded(View view);

    /**
     * Called when an ad request failed.
     */
    public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode);

    /**
     * Called upon clicking the ad by user.
     */
    public void onBannerAdClicked(View view);

    /**
     * Called when the ad is closed.
     */
    public void onBannerAdClosed(View view);
}
