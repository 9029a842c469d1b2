package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.Chartboost;
import com.elmelia.ads.mediation.LVDOInterstitialAd;
import com.elmelia.ads.mediation.LVDORewardedAd;
import com.elmelia.ads.mediation.PartnerRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A2: Chartboost interstitial and rewarded ads through the mediation SDK (config names ChartboostMediator). */
@RunWith(RobolectricTestRunner.class)
public class ChartboostAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        PartnerRun run = new PartnerRun();
        LVDOInterstitialAd ad = new LVDOInterstitialAd(run.activity, "chartboost", run);
        ad.loadAd(null);
        run.await("loaded");
        assertEquals("chartboost", ad.getWinningPartnerName());
        ad.show();
        run.await("shown");
        Chartboost.clickShowing();
        run.watch("dismissed");
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), run.events);
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        PartnerRun run = new PartnerRun();
        LVDORewardedAd ad = new LVDORewardedAd(run.activity, "chartboost", run);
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
        Chartboost.failLoads = true;
        new LVDORewardedAd(run.activity, "chartboost", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        Chartboost.failLoads = false;
    }
}
