/*
 * Adapter for preroll players that know only the view: each one-argument callback adds mMediator,
 * held by BaseAdListener, and calls the matching two-argument method.
 */
package com.elmelia.ads.mediation;

import android.view.View;

/**
 * Maps a preroll player's view-based callbacks onto BaseAdListener's preroll methods, with the
 * mediator given at construction.
 */
public class ElmeliaPrerollAdListener extends BaseAdListener {

    public ElmeliaPrerollAdListener(Mediator mediator, Partner partner, MediationPrerollVideoListener listener) {
        super(mediator, partner, listener);
    }

    public void onPrerollAdLoaded(View view) {
        onPrerollAdLoaded(mMediator, view);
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

    /**
     * The error code passes through unchanged, so the mediator sees the player's own code.
     */
    public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
        onPrerollAdFailed(mMediator, view, errorCode);
    }
}
