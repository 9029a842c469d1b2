package com.elmelia.ads.lightweight;

import android.view.View;

/**
 * Listener interface for object which initiate request for Banner Ad and listen callback
 */
public interface MediationBannerListener {

    /**
     * Invoke when request is succeeded
     *
     * @param mediator
     * @param view
     */
    public void onBannerAdLoaded(Mediator mediator, View view);

    /**
     * Invoke when request is faild
     *
     * @param mediator
     * @param view
     * @param lvdoErrorCode
     */
    public void onBannerAdFailed(Mediator mediator, View view, LVDOConstants.LVDOErrorCode lvdoErrorCode);

    /**
     * Invoke when user click on Ad
     *
     * @param mediator
     */
    public void onBannerAdClicked(Mediator mediator, View view);

    /**
     * Invoke when user click Ad close button
     *
     * @param mediator
     */
    public void onBannerAdClosed(Mediator mediator, View view);


}
