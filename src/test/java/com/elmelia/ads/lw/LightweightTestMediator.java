package com.elmelia.ads.lw;

import android.content.Context;

import com.elmelia.ads.lightweight.Mediator;
import com.elmelia.ads.lightweight.Partner;

import java.util.List;

/**
 * Test partner adapter that the lightweight MediatorFactory finds by reflection (stub scenario
 * "lwprefetch"): counts the background prefetches it is asked for.
 */
public class LightweightTestMediator extends Mediator {

    public static int prefetches;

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
    @Override protected void loadInterstitialAd() { }
    @Override protected void showInterstitialAd() { }
    @Override protected void showPushdownAd() { }
}
