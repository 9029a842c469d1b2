/*
 * Four callbacks: loaded, closed and clicked carry the view, while a failed load carries only a
 * message.
 */
package com.elmelia.ads.lw.mraid;

/**
 * Events of an MRAID ad view, as MraidDataHandler reports them to its host.
 */
public interface MraidAdListner {

    void onAdLoaded(ELMELIAMraidView view);

    void onAdFailedToLoad(String error);

    void onAdClosed(ELMELIAMraidView view);

    void onAdClicked(ELMELIAMraidView view);
}
