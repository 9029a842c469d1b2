/*
 * Adapts the BaseAdListener to native ads. Each public callback (loaded, failed, clicked or
 * closed) forwards its view, and the error code on failure, to the matching native handler
 * inherited from BaseAdListener.
 */
package com.elmelia.ads.mediation;

import android.view.View;

class NativeAdListener extends BaseAdListener {

    NativeAdListener(Mediator mediator, Partner partner,
            MediationBannerListener listener) {
        super(mediator, partner, listener);
    }

    /**
     * Placeholder listener without mediator, partner or listener.
     */
    NativeAdListener() {
        // The cast makes the call resolve to the BaseAdListener constructor that takes a
        // MediationBannerListener.
        super(null, null, (MediationBannerListener) null);
    }

    public void onLoaded(View view) {
        onNativeLoaded(view);
    }

    public void onFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
        onNativeAdFailed(view, errorCode);
    }

    public void onClicked(View view) {
        onNativeAdClicked(view);
    }

    public void onClosed(View view) {
        onNativeAdClosed(view);
    }
}
