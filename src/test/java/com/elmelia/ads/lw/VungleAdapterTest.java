package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;

import com.elmelia.ads.mediation.LVDOInterstitialAd;
import com.elmelia.ads.mediation.LVDORewardedAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A5: Vungle interstitial and rewarded ads through the mediation SDK, which initialises Vungle. */
@RunWith(RobolectricTestRunner.class)
public class VungleAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        PartnerRun run = new PartnerRun();
        LVDOInterstitialAd ad = new LVDOInterstitialAd(run.activity, "vungle", run);
        ad.loadAd(null);
        run.await("loaded");
        assertEquals("vungle", ad.getWinningPartnerName());
        ad.show();
        run.await("shown");
        Vungle.clickShowing();
        run.watch("dismissed");
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), run.events);
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        PartnerRun run = new PartnerRun();
        LVDORewardedAd ad = new LVDORewardedAd(run.activity, "vungle", run);
        ad.loadAd(null);
        run.await("loaded");
        ad.showRewardAd("secret", "user", "coins", "1");
        run.await("shown");
        run.watch("dismissed");
        assertEquals(Arrays.asList("loaded", "shown", "completed", "dismissed"), run.events);
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        Vungle.failLoads = true;
        new LVDOInterstitialAd(run.activity, "vungle", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        Vungle.failLoads = false;
    }
}
