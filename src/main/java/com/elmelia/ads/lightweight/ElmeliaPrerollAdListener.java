/*
 * Adapts the player's view-only callbacks to calls that also carry the mediator. Each public
 * method calls the inherited overload of the same name with mMediator placed first and its other
 * arguments unchanged. The main-content callbacks get no such adapter here.
 */
package com.elmelia.ads.lightweight;

import android.view.View;

/**
 * Listener for the preroll player: forwards its events, with this listener's mediator, to the
 * preroll manager.
 */
public class ElmeliaPrerollAdListener extends BaseAdListener {

    public ElmeliaPrerollAdListener(Mediator mediator, Partner partner, MediationPrerollVideoListener listener) {
        super(mediator, partner, listener);
    }

    public void onPrerollAdLoaded(View view) {
        onPrerollAdLoaded(mMediator, view);
    }

    public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
        onPrerollAdFailed(mMediator, view, errorCode);
    }

    public void onPrerollAdShown(View view) {
        onPrerollAdShown(mMediator, view);
    }

    public void onPrerollAdClicked(View view) {
        onPrerollAdClicked(mMediator, view);
    }

    public void onPrerollAdCompleted(View view) {
        onPrerollAdCompleted(mMediator, view);
    }
}
