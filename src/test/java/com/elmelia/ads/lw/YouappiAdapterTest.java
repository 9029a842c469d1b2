package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;

import com.elmelia.ads.mediation.LVDOInterstitialAd;
import com.elmelia.ads.mediation.LVDORewardedAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.youappi.sdk.YouAPPi;
import com.youappi.sdk.ads.YAInterstitialVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A7: YouAppi interstitial and rewarded video through the mediation SDK (config names YouappiMediator). */
@RunWith(RobolectricTestRunner.class)
public class YouappiAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        PartnerRun run = new PartnerRun();
        LVDOInterstitialAd ad = new LVDOInterstitialAd(run.activity, "youappi", run);
        ad.loadAd(null);
        run.await("loaded");
        assertEquals("youappi", ad.getWinningPartnerName());
        ad.show();
        run.await("shown");
        YAInterstitialVideoAd.clickShowing();
        run.watch("dismissed");
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), run.events);
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        PartnerRun run = new PartnerRun();
        LVDORewardedAd ad = new LVDORewardedAd(run.activity, "youappi", run);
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
        YouAPPi.failLoads = true;
        new LVDORewardedAd(run.activity, "youappi", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        YouAPPi.failLoads = false;
    }
}
