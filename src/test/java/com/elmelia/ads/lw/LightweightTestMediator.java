/*
 * A Mediator subclass for tests whose hooks do nothing except count. nativePrefetch adds one to
 * prefetches. loadInterstitialAd adds one to interstitialLoads and at once reports the ad loaded
 * to mInterstitialListener, so a test can see how many prefetches and loads the lightweight SDK
 * asked of the partner.
 */
package com.elmelia.ads.lw;

import android.content.Context;

import com.elmelia.ads.lightweight.Mediator;
import com.elmelia.ads.lightweight.Partner;

import java.util.List;

/**
 * Test partner adapter that the lightweight MediatorFactory finds by reflection (stub scenarios
 * "lwprefetch" and "lwtest"): counts the background prefetches and the interstitial loads it is
 * asked for; an interstitial loads at once, also while another of its loads is still in progress.
 */
public class LightweightTestMediator extends Mediator {

    /**
     * These counters are static, so they add up across every instance and every test. Nothing in
     * this class resets them, so a caller must zero them before counting.
     */
    public static int prefetches;
    public static int interstitialLoads;

    public LightweightTestMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    protected void nativePrefetch(Context context, List<Partner> partners) {
        prefetches++;
    }

    @Override protected void clear() { }
    @Override protected void resume() { }
    @Override protected void pause() { }
    @Override protected void showBannerAd() { }
    @Override protected void showNativeAd() { }
    @Override
    protected void loadInterstitialAd() {
        interstitialLoads++;
        // Reports success synchronously, inside the load call itself, with null as the second
        // argument. mInterstitialListener is inherited from Mediator and must already be set when
        // a load starts.
        mInterstitialListener.onInterstitialLoaded(this, null);
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String adType) {
        // Returns true for every ad type, which is why a second interstitial load proceeds while
        // one is still in progress.
        return true;
    }

    @Override protected void showInterstitialAd() { }
    @Override protected void showPushdownAd() { }
}
